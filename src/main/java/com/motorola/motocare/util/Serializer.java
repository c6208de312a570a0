/*
 * Turns a Serializable object into a Base64 string and back, writing an int version of 1 ahead of
 * the object in the Java object stream. deSerialize reads that int first and only reads the object
 * when it equals 1. Both methods use the same NO_PADDING|NO_WRAP flags, so strings from serialize
 * decode here. Errors are logged and yield null.
 */
package com.motorola.motocare.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.motorola.crashguard.CrashHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {
    public static final String serialize(Object object) {
        String s = null;
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            oos = new ObjectOutputStream(baos);
            // The version goes before the object so a reader can reject other layouts without
            // reading the object bytes.
            int version = 1;
            oos.writeInt(version);
            oos.writeObject(object);
            s = Base64.encodeToString(baos.toByteArray(), Base64.NO_PADDING|Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("MC_Serializer", "serializeObject: " + e.toString());
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    Log.e("MC_Serializer", "serializeObject close: " + e.toString());
                }
            }
        }
        return(s);
    }

    public static final Object deSerialize(Context context, String s) {
        Object o = null;
        // A null string skips decoding and returns null.
        if (s != null) {
            ByteArrayInputStream bais;
            ObjectInputStream ois = null;
            try {
                bais = new ByteArrayInputStream(Base64.decode(s, Base64.NO_PADDING|Base64.NO_WRAP));
                ois = new ObjectInputStream(bais);
                int version = ois.readInt();
                if (version != 1) {
                    Log.e("MC_Serializer", "Version mismatch in deSerialize.  Read version=" + version);
                } else {
                    o = ois.readObject();
                }
            } catch (Throwable t) {
                Log.e("MC_Serializer", "Exception in deSerializeObject s=" + s + " t=" + t);
                // Throwable is caught, so bad Base64, a corrupt stream or a missing class all
                // return null after being reported with the context.
                CrashHandler.checkinException(context, t);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                        Log.e("MC_Serializer", "deSerializeObject close:" + e.toString());
                    }
                }
            }
        }
        return(o);
    }
}
