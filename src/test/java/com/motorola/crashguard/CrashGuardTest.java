/*
 * Tests CrashHandler for the app's registered crash package. It reads the handler's state from the
 * shared preferences named after that package, and its check-ins from the inserts the shadow
 * content resolver records. Crash records are written straight into those preferences to drive
 * isAllowedToRun(). Every test gets its handler through CrashGuard, so AppTestCase's cleanup gives
 * each test a fresh one.
 */
package com.motorola.crashguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Log;

import com.motorola.AppTestCase;
import com.motorola.checkin.CheckinEvent;
import com.motorola.motocare.internal.MotoCareIntApp;
import com.motorola.motocare.internal.UidDataStats;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;

public class CrashGuardTest extends AppTestCase {
    private static final long HOUR = 3600 * 1000L;

    private CrashHandler handler() {
        return CrashGuard.getCrashHandler(app, MotoCareIntApp.CRASH_PACKAGE_NAME);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(MotoCareIntApp.CRASH_PACKAGE_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void crashInRegisteredPackageIsRecordedCheckedInAndEndsProcess() throws Exception {
        // Reading UidDataStats from a parcel holding only one int is expected to throw, which
        // gives a crash whose stack runs through the registered package.
        Parcel bad = Parcel.obtain();
        bad.writeInt(1);
        bad.setDataPosition(0);
        Throwable crash = null;
        try {
            UidDataStats.CREATOR.createFromParcel(bad);
        } catch (RuntimeException e) {
            crash = e;
        }
        final boolean[] exited = {false};
        SecurityManager previous = System.getSecurityManager();
        // Allows everything except System.exit, which it turns into a SecurityException, so the
        // process ending can be observed without stopping the JVM. The finally block restores the
        // previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler().handleException(Thread.currentThread(), crash);
        } finally {
            System.setSecurityManager(previous);
        }

        assertTrue(exited[0]);
        // One crash causes one stored crash time, the current boot time saved beside it, and a
        // DC_ERRORS check-in that carries the trace.
        assertEquals(1, new JSONArray(prefs().getString("key_crash_times", "[]")).length());
        assertEquals(CrashGuard.getBootTime(), prefs().getLong("key_crash_boot_time", 0));
        ContentValues event = lastCheckin();
        assertEquals("MOT_CA_STATS_L1", event.getAsString("tag"));
        assertEquals("DC_ERRORS", event.getAsString("name"));
        assertTrace(crash, event);
    }

    @Test
    public void crashOutsideRegisteredPackageIsLeftAlone() throws Exception {
        // An exception created in the test has no frames in the registered package, so nothing is
        // stored or inserted.
        handler().handleException(Thread.currentThread(), new IllegalStateException("elsewhere"));

        assertFalse(prefs().contains("key_crash_times"));
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void maximumCrashesInWindowOnSameBootStopTheApp() throws Exception {
        long boot = CrashGuard.getBootTime();
        // The kernel's boot time in milliseconds, the unit of the 1000 ms same-boot tolerance, so a
        // reboot ten minutes later is a new boot.
        assertEquals(kernelBootSeconds() * 1000L, boot);
        // Ten crashes an hour old on this boot block running. Nine recent crashes plus one 25
        // hours old allow it, so the older crash is outside the counted window.
        recordCrashes(10, 0, boot);
        assertFalse(handler().isAllowedToRun());

        recordCrashes(9, 1, boot);
        assertTrue(handler().isAllowedToRun());

        // Ten crashes stamped with a boot time sixty seconds earlier still block running until
        // setAllowRunAfterReboot(true) is set.
        recordCrashes(10, 0, boot - 60000);
        assertFalse(handler().isAllowedToRun());
        handler().setAllowRunAfterReboot(true);
        assertTrue(handler().isAllowedToRun());
    }

    @Test
    public void caughtExceptionIsCheckedInAsWarning() throws Exception {
        Exception caught = new IllegalArgumentException("caught");
        // A caught exception is recorded as a DC_WARNINGS event carrying the trace, and no exit is
        // expected.
        CrashHandler.checkinException(app, caught);

        ContentValues event = lastCheckin();
        assertEquals("DC_WARNINGS", event.getAsString("name"));
        assertTrace(caught, event);
    }

    /** Stores recent crashes, an hour old, and old ones, a day and an hour old. */
    private void recordCrashes(int recent, int old, long bootTime) {
        // Crash times are epoch milliseconds in a JSON array, stored next to a boot time under the
        // same keys that handleException writes.
        JSONArray times = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < recent; i++) {
            times.put(now - HOUR);
        }
        for (int i = 0; i < old; i++) {
            times.put(now - 25 * HOUR);
        }
        prefs().edit().putString("key_crash_times", times.toString())
                .putLong("key_crash_boot_time", bootTime).commit();
    }

    private static long kernelBootSeconds() throws Exception {
        // The btime line of /proc/stat holds the boot time in seconds since the epoch; the test
        // needs a Linux host to read it.
        for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
            if (line.startsWith("btime ")) {
                return Long.parseLong(line.substring(6).trim());
            }
        }
        throw new AssertionError("no btime in /proc/stat");
    }

    /** The trace is checked in URL-encoded, cut to its first 1500 characters. */
    private static void assertTrace(Throwable e, ContentValues event) throws Exception {
        // The full stack trace string is cut to the same length before it is compared with the
        // decoded value.
        String trace = Log.getStackTraceString(e);
        assertEquals(trace.substring(0, Math.min(1500, trace.length())),
                URLDecoder.decode(event.getAsString("trace"), "UTF-8"));
    }

    private ContentValues lastCheckin() {
        List<InsertStatement> inserts = resolver.getInsertStatements();
        // The newest insert must have gone to the check-in provider URI.
        InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(CheckinEvent.CONTENT_URI, insert.getUri());
        return insert.getContentValues();
    }
}
