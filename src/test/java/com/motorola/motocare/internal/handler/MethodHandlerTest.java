/*
 * Checks MethodHandler.create and the two handlers it builds. create picks a handler by its simple
 * class name and returns null for a name it does not know. Each handler answers handleMethod with
 * a Bundle holding method_version 1 and return_value. It returns null when the method is unknown
 * or its argument is missing. Storage volumes are fed to Robolectric's shadow storage manager
 * through addVolume.
 */
package com.motorola.motocare.internal.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.telephony.SignalStrength;

import com.motorola.AppTestCase;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;

public class MethodHandlerTest extends AppTestCase {

    @Test
    public void createsHandlersBySimpleName() {
        assertTrue(MethodHandler.create(app, "SignalStrengthHandler") instanceof SignalStrengthHandler);
        assertTrue(MethodHandler.create(app, "StorageHandler") instanceof StorageHandler);
        assertNull(MethodHandler.create(app, "BatteryHandler"));
    }

    /** Robolectric's StorageVolumeBuilder names UserHandle, which Android 4.1 lacks. */
    private void addVolume(String path, boolean removable, boolean emulated) throws Exception {
        // Every volume added is mounted, described as "volume" and owned by user 0. The builder
        // and UserHandle are looked up only at run time.
        Class<?> userHandle = Class.forName("android.os.UserHandle");
        Class<?> builderClass = Class.forName("org.robolectric.shadows.StorageVolumeBuilder");
        Object builder = builderClass.getConstructor(String.class, File.class, String.class,
                userHandle, String.class).newInstance(path, new File(path), "volume",
                userHandle.getMethod("of", int.class).invoke(null, 0), Environment.MEDIA_MOUNTED);
        builderClass.getMethod("setIsRemovable", boolean.class).invoke(builder, removable);
        builderClass.getMethod("setIsEmulated", boolean.class).invoke(builder, emulated);
        ShadowStorageManager storage = Shadow.extract(app.getSystemService(Context.STORAGE_SERVICE));
        storage.addStorageVolume((StorageVolume) builderClass.getMethod("build").invoke(builder));
    }

    @Test
    public void storageHandlerFindsRemovableSdCardAndVolumeState() throws Exception {
        MethodHandler storage = MethodHandler.create(app, "StorageHandler");
        // None of these three should count as the SD card. The first is emulated and the third is
        // not removable. The second is removable and not emulated, yet it is refused too.
        addVolume("/storage/emulated/sdcard0", true, true);
        addVolume("/storage/usb0", true, false);
        addVolume("/mnt/sdcard-fixed", false, false);
        assertNull(storage.handleMethod("getSdCardPath", null));

        // Once this volume exists, its path is the answer, wrapped with method_version 1.
        addVolume("/storage/SDCard1", true, false);
        Bundle path = storage.handleMethod("getSdCardPath", null);
        assertEquals(1, path.getInt("method_version"));
        assertEquals("/storage/SDCard1", path.getString("return_value"));

        Bundle query = new Bundle();
        query.putString("volume_path", "/storage/SDCard1");
        Bundle state = storage.handleMethod("getVolumeState", query);
        assertEquals(1, state.getInt("method_version"));
        assertEquals(Environment.MEDIA_MOUNTED, state.getString("return_value"));
        // getVolumeState needs volume_path. Without it, or for a method the handler lacks, the
        // reply is null.
        assertNull(storage.handleMethod("getVolumeState", new Bundle()));
        assertNull(storage.handleMethod("format", query));
    }

    @Test
    public void signalStrengthHandlerGivesLevelOfBundledSignal() {
        MethodHandler signal = MethodHandler.create(app, "SignalStrengthHandler");
        // A default SignalStrength is enough, because the level is compared with the object's own
        // getLevel rather than a fixed number.
        SignalStrength strength = new SignalStrength();
        Bundle b = new Bundle();
        b.putParcelable("signalStrength", strength);

        Bundle level = signal.handleMethod("getLevel", b);
        assertEquals(1, level.getInt("method_version"));
        assertTrue(level.containsKey("return_value"));
        assertEquals(strength.getLevel(), level.getInt("return_value"));
        assertNull(signal.handleMethod("getLevel", new Bundle()));
        assertNull(signal.handleMethod("getLevel", null));
    }
}
