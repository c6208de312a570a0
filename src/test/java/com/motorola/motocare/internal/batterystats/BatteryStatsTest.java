/*
 * Checks the battery stats action and the BatteryStatsData snapshot type. The action should ignore
 * other intents and pass a perform-action intent's action id and trigger name on to
 * BatteryStatsIntentService. The snapshot helper builds data whose counters scale with a factor k,
 * so subtracting snapshot(1) from a clone of snapshot(3) must leave twice the base figures. Fields
 * present only in the later snapshot carry over unchanged, and the clone's source stays untouched.
 * A third test sends a snapshot through Serializer and back.
 */
package com.motorola.motocare.internal.batterystats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.motorola.AppTestCase;
import com.motorola.motocare.internal.batterystats.BatteryStatsData.BatteryStatsSensorData;
import com.motorola.motocare.internal.batterystats.BatteryStatsData.BatteryStatsUidData;
import com.motorola.motocare.internal.batterystats.BatteryStatsData.BatteryStatsUidData.WakelockStats;
import com.motorola.motocare.internal.batterystats.BatteryStatsData.PackageSize;
import com.motorola.motocare.util.Serializer;

import org.junit.Test;

import java.util.HashMap;

public class BatteryStatsTest extends AppTestCase {
    /**
     * These name arrays hold 7 and 16 null entries; only their lengths and identity are checked,
     * never their contents.
     */
    private static final String[] SIGNAL_NAMES = new String[7];
    private static final String[] DATA_NAMES = new String[16];

    @Test
    public void actionHandsPerformActionIntentToService() {
        shadowApp.clearStartedServices();
        // An action other than INTENT_PERFORM_ACTION must start no service.
        new BatteryStatsAction().onReceive(app, new Intent("com.motorola.motocare.OTHER"));
        assertNull(shadowApp.getNextStartedService());

        new BatteryStatsAction().onReceive(app, new Intent("com.motorola.motocare.INTENT_PERFORM_ACTION")
                .putExtra("ACTION_ID", 11L).putExtra("TRIGGER_NAME", "MidnightAlarmTrigger"));
        Intent started = shadowApp.getNextStartedService();
        assertEquals(BatteryStatsIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(11L, started.getLongExtra("ACTION_ID", -1));
        assertEquals("MidnightAlarmTrigger", started.getStringExtra("TRIGGER_NAME"));
    }

    /** A snapshot whose figures are k times a base, with uid 1000, its sensor 3 and wakelock "sync". */
    private static BatteryStatsData snapshot(int k) {
        BatteryStatsData data = new BatteryStatsData(10000, 5, 7, SIGNAL_NAMES, DATA_NAMES);
        // The unplug time is left out of the k scaling, and subtract is expected to keep it at 777
        // rather than take a difference.
        data.mUnPlugTime = 777;
        data.mScreenOnTime = 100 * k;
        data.mScreenBrightnessTime[2] = 10 * k;
        data.mSignalStrengthCount[1] = k;
        data.mDataConnectionTime[15] = 7 * k;
        data.mInputEventCount = 5 * k;
        data.mTotalTcpBytesReceived = 1000 * k;
        data.mDischargeAmountScreenOn = 2 * k;
        BatteryStatsUidData uid = new BatteryStatsUidData(7, 3);
        uid.mUserTime = 40 * k;
        uid.mStarts = 2 * k;
        uid.mExcessivePowerUsedTime[1] = 9 * k;
        uid.mUserActivityCount[0] = k;
        BatteryStatsSensorData sensor = new BatteryStatsSensorData();
        sensor.mTimeMs = 100 * k;
        sensor.mCount = k;
        uid.mSensorStats.put(3, sensor);
        WakelockStats wakelock = new WakelockStats(3);
        wakelock.mWakelockTimes[1] = 500 * k;
        wakelock.mWakelockCounts[1] = k;
        uid.mWakelockStats.put("sync", wakelock);
        data.mUidData.put(1000, uid);
        return data;
    }

    @Test
    public void subtractGivesUsageSincePreviousSnapshot() {
        BatteryStatsData previous = snapshot(1);
        BatteryStatsData current = snapshot(3);
        // Uid 1001, sensor 4, wakelock "new" and the package sizes exist only in the current
        // snapshot. Subtract has nothing to take from them, so it must keep their values as they
        // are.
        BatteryStatsUidData newUid = new BatteryStatsUidData(7, 3);
        newUid.mUserTime = 55;
        current.mUidData.put(1001, newUid);
        BatteryStatsSensorData newSensor = new BatteryStatsSensorData();
        newSensor.mTimeMs = 66;
        current.mUidData.get(1000).mSensorStats.put(4, newSensor);
        WakelockStats newWakelock = new WakelockStats(3);
        newWakelock.mWakelockCounts[0] = 8;
        current.mUidData.get(1000).mWakelockStats.put("new", newWakelock);
        current.mUidToPackageSize = new HashMap<Integer, PackageSize>();
        current.mUidToPackageSize.put(1000, new PackageSize());
        current.mUidToPackageSize.get(1000).mCode = 4096;

        // Subtracting from a clone leaves current as it was. The later checks on current show that
        // the clone does not share current's arrays, uid, sensor or wakelock objects.
        BatteryStatsData usage = (BatteryStatsData) current.clone();
        usage.subtract(previous);

        assertEquals(777, usage.mUnPlugTime);
        // The names array is the same reference in both snapshots and is expected to pass through
        // by reference.
        assertSame(SIGNAL_NAMES, usage.mSignalStrengthNames);
        assertEquals(4096, usage.mUidToPackageSize.get(1000).mCode);
        // Each counter is 3k minus 1k of its base, for example screen-on time 300 - 100 = 200 and
        // sync wakelock time 1500 - 500 = 1000.
        assertEquals(200, usage.mScreenOnTime);
        assertEquals(20, usage.mScreenBrightnessTime[2]);
        assertEquals(2, usage.mSignalStrengthCount[1]);
        assertEquals(14, usage.mDataConnectionTime[15]);
        assertEquals(10, usage.mInputEventCount);
        assertEquals(2000, usage.mTotalTcpBytesReceived);
        assertEquals(4, usage.mDischargeAmountScreenOn);
        BatteryStatsUidData uid = usage.mUidData.get(1000);
        assertEquals(80, uid.mUserTime);
        assertEquals(4, uid.mStarts);
        assertEquals(18, uid.mExcessivePowerUsedTime[1]);
        assertEquals(2, uid.mUserActivityCount[0]);
        assertEquals(200, uid.mSensorStats.get(3).mTimeMs);
        assertEquals(2, uid.mSensorStats.get(3).mCount);
        assertEquals(1000, uid.mWakelockStats.get("sync").mWakelockTimes[1]);
        assertEquals(2, uid.mWakelockStats.get("sync").mWakelockCounts[1]);
        assertEquals(66, uid.mSensorStats.get(4).mTimeMs);
        assertEquals(8, uid.mWakelockStats.get("new").mWakelockCounts[0]);
        assertEquals(55, usage.mUidData.get(1001).mUserTime);

        BatteryStatsUidData original = current.mUidData.get(1000);
        // Current still holds its k = 3 figures, for example 3 x 100 = 300 screen-on time and 3 x
        // 40 = 120 user time.
        assertEquals(300, current.mScreenOnTime);
        assertEquals(30, current.mScreenBrightnessTime[2]);
        assertEquals(120, original.mUserTime);
        assertEquals(27, original.mExcessivePowerUsedTime[1]);
        assertEquals(300, original.mSensorStats.get(3).mTimeMs);
        assertEquals(1500, original.mWakelockStats.get("sync").mWakelockTimes[1]);
    }

    @Test
    public void snapshotComesBackWholeThroughSerializer() {
        // With k = 2, the figures read back are twice the base: 200 screen-on time, 80 user time
        // and 1000 sync wakelock time. The 16-entry data connection names array survives the trip
        // too.
        BatteryStatsData saved = (BatteryStatsData) Serializer.deSerialize(app,
                Serializer.serialize(snapshot(2)));

        assertEquals(777, saved.mUnPlugTime);
        assertEquals(200, saved.mScreenOnTime);
        assertEquals(20, saved.mScreenBrightnessTime[2]);
        assertEquals(16, saved.mDataConnectionNames.length);
        BatteryStatsUidData uid = saved.mUidData.get(1000);
        assertEquals(80, uid.mUserTime);
        assertEquals(2, uid.mSensorStats.get(3).mCount);
        assertEquals(1000, uid.mWakelockStats.get("sync").mWakelockTimes[1]);
    }
}
