/*
 * Builds a BatteryStatsData snapshot from the framework battery statistics for the period since
 * the last unplug. createFromFw fetches the stats object and fills the device-wide timers and
 * counters. It then calls create once per uid to build per-uid records, and can run
 * PackageSizeCollector to attach code, data and cache sizes keyed by uid. Clock values are
 * converted to microseconds before they are passed to the stats queries. The data-connection name
 * table is a static cache shared by all calls in the process.
 */
package com.motorola.motocare.internal.batterystats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.BatteryStats;
import android.os.BatteryStats.Timer;
import android.os.BatteryStats.Uid;
import android.os.BatteryStats.Uid.Pid;
import android.os.BatteryStats.Uid.Proc;
import android.os.BatteryStats.Uid.Sensor;
import android.os.BatteryStats.Uid.Wakelock;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.motocare.internal.batterystats.BatteryStatsData.BatteryStatsSensorData;
import com.motorola.motocare.internal.batterystats.BatteryStatsData.BatteryStatsUidData;
import com.motorola.motocare.internal.batterystats.BatteryStatsData.BatteryStatsUidData.WakelockStats;
import com.motorola.motocare.internal.batterystats.BatteryStatsData.PackageSize;
import com.motorola.motocare.util.ReflectionUtils;
import com.motorola.system.internal.MotoBatteryStats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BatteryStatsDataFactory {
    /**
     * Every query below uses this period, so all values describe activity since the last unplug
     * rather than lifetime totals.
     */
    private static final int STATS_SINCE_UNPLUGGED = BatteryStats.STATS_SINCE_UNPLUGGED;
    private static final int NUM_SCREEN_BRIGHTNESS_BINS = BatteryStats.NUM_SCREEN_BRIGHTNESS_BINS;
    /**
     * Fixed here rather than read from the framework; the signal arrays must have exactly this
     * length or their loop is skipped.
     */
    private static final int NUM_SIGNAL_STRENGTH_BINS = 7;
    private static final int NUM_DATA_CONNECTION_TYPES = BatteryStats.NUM_DATA_CONNECTION_TYPES;
    private static final int NUM_USER_ACTIVITY_TYPES = Uid.NUM_USER_ACTIVITY_TYPES;

    /**
     * Filled by reflection on the first createFromFw call and reused by later calls.
     */
    private static String[] sDataConnectionNames;
    /**
     * The order sets the slot layout of every per-wakelock time and count array: 0 full, 1
     * partial, 2 window. The array length of three also sizes those arrays.
     */
    public static final int[] WAKE_TYPES = {BatteryStats.WAKE_TYPE_FULL,
                                            BatteryStats.WAKE_TYPE_PARTIAL,
                                            BatteryStats.WAKE_TYPE_WINDOW
    };

    private BatteryStatsDataFactory() {

    }

    /**
     * Returns null only when no stats instance can be obtained. Otherwise it returns a filled
     * snapshot, with package sizes only when isPkgSizeRequired is true. Collecting package sizes
     * can block for up to five minutes; BatteryStatsIntentService calls this from onHandleIntent,
     * which runs off the main thread.
     */
    public static BatteryStatsData createFromFw(final Context context, boolean isPkgSizeRequired) {

        MotoBatteryStats battStats = MotoBatteryStats.create();
        if (battStats == null) {
            Log.e("MC_BattStatsFactory", "Unable to get batt stats instance.");
            return null;
        }

        if (sDataConnectionNames == null) {
            sDataConnectionNames = ReflectionUtils.getStringArray("android.os.BatteryStats",
                    "DATA_CONNECTION_NAMES", "rt_");
        }

        BatteryStatsData data = new BatteryStatsData(10000, NUM_SCREEN_BRIGHTNESS_BINS,
                NUM_SIGNAL_STRENGTH_BINS, SignalStrength.SIGNAL_STRENGTH_NAMES,
                sDataConnectionNames);

        // SystemClock gives milliseconds; multiplying by 1000 gives the microseconds the compute
        // methods take, so 5,000 ms becomes 5,000,000. Uptime is converted the same way.
        final long elapsedRealtime = SystemClock.elapsedRealtime() * 1000L;
        final long batteryRealtime = battStats.computeBatteryRealtime(elapsedRealtime,
                STATS_SINCE_UNPLUGGED);
        final long uptime = SystemClock.uptimeMillis() * 1000L;
        final long batteryUptime = battStats.computeBatteryUptime(uptime, STATS_SINCE_UNPLUGGED);
        // BatteryStatsIntentService compares this value between snapshots and subtracts the
        // previous snapshot only when the values are equal, so it marks the current unplug period.
        data.mUnPlugTime = batteryRealtime - battStats.computeRealtime(batteryRealtime, STATS_SINCE_UNPLUGGED);
        data.mRadioDataUptime = battStats.getRadioDataUptime();
        data.mBluetoothPingCount = battStats.getBluetoothPingCount();

        data.mScreenOnTime = battStats.getScreenOnTime(batteryRealtime,
                STATS_SINCE_UNPLUGGED);
        // On a length mismatch only an error is logged, and the brightness times keep whatever the
        // array already held.
        if (data.mScreenBrightnessTime.length == NUM_SCREEN_BRIGHTNESS_BINS) {
            for (int i = 0; i < NUM_SCREEN_BRIGHTNESS_BINS; i++) {
                data.mScreenBrightnessTime[i] = battStats.getScreenBrightnessTime(i,
                        batteryRealtime, STATS_SINCE_UNPLUGGED);
            }
        } else {
            Log.e("MC_BattStatsFactory", "Screen brightness bin size does not match.");
        }
        data.mInputEventCount = battStats.getInputEventCount(STATS_SINCE_UNPLUGGED);

        data.mPhoneOnTime = battStats.getPhoneOnTime(batteryRealtime,
                STATS_SINCE_UNPLUGGED);

        // Both signal arrays must match the fixed count of seven; the time and count for bin i are
        // read in the same pass.
        if (data.mSignalStrengthTime.length == NUM_SIGNAL_STRENGTH_BINS
                && data.mSignalStrengthCount.length == NUM_SIGNAL_STRENGTH_BINS) {
            for (int i = 0; i < data.mSignalStrengthTime.length; i++) {
                data.mSignalStrengthTime[i] = battStats.getPhoneSignalStrengthTime(i,
                        batteryRealtime, STATS_SINCE_UNPLUGGED);
                data.mSignalStrengthCount[i] = battStats.getPhoneSignalStrengthCount(i,
                        STATS_SINCE_UNPLUGGED);
            }
        } else {
            Log.e("MC_BattStatsFactory", "Signal strength bin size does not match.");
        }

        data.mSignalScanningTime = battStats.getPhoneSignalScanningTime(batteryRealtime,
                STATS_SINCE_UNPLUGGED);

        // Both arrays must match the framework's connection type count; on a mismatch the loop is
        // skipped and only an error is logged.
        if (data.mDataConnectionTime.length == NUM_DATA_CONNECTION_TYPES
                && data.mDataConnectionCount.length == NUM_DATA_CONNECTION_TYPES) {
            for (int i = 0; i < NUM_DATA_CONNECTION_TYPES; i++) {
                data.mDataConnectionTime[i] = battStats.getPhoneDataConnectionTime(i,
                        batteryRealtime, STATS_SINCE_UNPLUGGED);
                data.mDataConnectionCount[i] = battStats.getPhoneDataConnectionCount(i,
                        STATS_SINCE_UNPLUGGED);
            }
        } else {
            Log.e("MC_BattStatsFactory", "Data connection bin size does not match.");
        }

        data.mWifiOnTime = battStats.getWifiOnTime(batteryRealtime, STATS_SINCE_UNPLUGGED);

        data.mGlobalWifiRunningTime = battStats.getGlobalWifiRunningTime(batteryRealtime, STATS_SINCE_UNPLUGGED);

        data.mBluetoothOnTime = battStats.getBluetoothOnTime(batteryRealtime,
                STATS_SINCE_UNPLUGGED);

        data.mAwakeTimeBattery = battStats.getAwakeTimeBattery();
        data.mAwakeTimePlugged = battStats.getAwakeTimePlugged();
        data.mBatteryUptime = batteryUptime;
        data.mBatteryRealtime = batteryRealtime;

        data.mMobileTcpBytesSent = battStats.getMobileTcpBytesSent(STATS_SINCE_UNPLUGGED);
        data.mMobileTcpBytesReceived = battStats.getMobileTcpBytesReceived(STATS_SINCE_UNPLUGGED);
        data.mTotalTcpBytesSent = battStats.getTotalTcpBytesSent(STATS_SINCE_UNPLUGGED);
        data.mTotalTcpBytesReceived = battStats.getTotalTcpBytesReceived(STATS_SINCE_UNPLUGGED);

        data.mLowDischargeAmountSinceCharge = battStats.getLowDischargeAmountSinceCharge();
        data.mHighDischargeAmountSinceCharge = battStats.getHighDischargeAmountSinceCharge();
        data.mDischargeAmountScreenOn = battStats.getDischargeAmountScreenOn();
        data.mDischargeAmountScreenOff = battStats.getDischargeAmountScreenOff();

        // Each uid's stats become a BatteryStatsUidData stored under the same uid key.
        final SparseArray<? extends Uid> uidStats = battStats.getUidStats();

        final int count = uidStats.size();
        for (int i = 0; i < count; i++) {
            int uid = uidStats.keyAt(i);
            Uid uidInfo = uidStats.valueAt(i);
            BatteryStatsUidData uidData = create(uidInfo, batteryRealtime);
            // create returns null only for a null Uid entry, which is logged and left out of
            // mUidData.
            if (uidData != null) {
                data.mUidData.put(uid, uidData);
            } else {
                Log.e("MC_BattStatsFactory", "Uid data is null for " + uid);
            }
        }

        if (isPkgSizeRequired) {
            collectPackageSizes(data, context);
        }
        return data;
    }

    /**
     * Blocks inside the collector's constructor until every size callback arrives or five minutes
     * pass. mUidToPackageSize ends up null when the installed-package list is null.
     */
    private static void collectPackageSizes(final BatteryStatsData data, final Context context) {
        PackageSizeCollector collector = new PackageSizeCollector(context);
        data.mUidToPackageSize = collector.getUidSizes();
    }

    /**
     * Builds the record for one uid by summing over its pids, processes and wakelocks, and returns
     * null when uidInfo is null. Every timer query uses the same batteryRealtime, so the values
     * line up with the device-wide totals.
     */
    private static BatteryStatsUidData create(final Uid uidInfo, final long batteryRealtime) {
        BatteryStatsUidData uidData = null;

        if (uidInfo != null) {

            uidData = new BatteryStatsUidData(NUM_USER_ACTIVITY_TYPES,
                    WAKE_TYPES.length);
            uidData.mAudioTurnedOnTime = uidInfo.getAudioTurnedOnTime(
                    batteryRealtime, STATS_SINCE_UNPLUGGED);
            uidData.mFullWifiLockTime = uidInfo.getFullWifiLockTime(batteryRealtime,
                    STATS_SINCE_UNPLUGGED);

            final SparseArray<? extends Pid> pidStats = uidInfo.getPidStats();
            if (pidStats != null) {
                int N = pidStats.size();
                for (int i = 0; i < N; i++) {
                    BatteryStats.Uid.Pid pidData = pidStats.valueAt(i);
                    // Adds each pid's wake sum, so the uid record holds the total over all its
                    // pids.
                    uidData.mWakeSum += pidData.mWakeSum;
                }
            }
            final Map<String, ? extends Proc> processStats = uidInfo.getProcessStats();
            if (processStats != null) {
                Iterator<? extends Proc> iter = processStats.values().iterator();
                BatteryStats.Uid.Proc stats;
                while (iter.hasNext()) {
                    stats = iter.next();
                    int N = stats.countExcessivePowers();
                    for (int i = 0; i < N; i++) {
                        Proc.ExcessivePower power = stats.getExcessivePower(i);
                        // Types are stored one-based, so type 1 lands in slot 0. Type 0, negative
                        // types and types past the array length are logged and dropped instead of
                        // being written.
                        int index = power.type - 1;
                        if (index >= 0 && index < uidData.mExcessivePowerOverTime.length) {
                            uidData.mExcessivePowerUsedTime[index] += power.usedTime;
                            uidData.mExcessivePowerOverTime[index] += power.overTime;
                        } else {
                            Log.e("MC_BattStatsFactory",
                                    "Unsupported excessive type " + power.type);
                        }
                    }
                    // Foreground time, starts, system time and user time are summed over all
                    // processes of the uid.
                    uidData.mForegroundTime += stats
                            .getForegroundTime(STATS_SINCE_UNPLUGGED);
                    uidData.mStarts += stats.getStarts(STATS_SINCE_UNPLUGGED);
                    uidData.mSystemTime += stats.getSystemTime(STATS_SINCE_UNPLUGGED);
                    uidData.mUserTime += stats.getUserTime(STATS_SINCE_UNPLUGGED);
                }
            }
            uidData.mScanWifiLockTime = uidInfo.getScanWifiLockTime(batteryRealtime,
                    STATS_SINCE_UNPLUGGED);
            final Map<Integer, ? extends Sensor> sensorStats = uidInfo.getSensorStats();
            if (sensorStats != null) {
                for (Sensor se : sensorStats.values()) {
                    int sensorType = se.getHandle();
                    Timer timer = se.getSensorTime();
                    if (timer != null) {
                        // Convert from microseconds to milliseconds
                        long time = timer.getTotalTimeLocked(
                                batteryRealtime, STATS_SINCE_UNPLUGGED) / 1000;
                        int count = timer.getCountLocked(STATS_SINCE_UNPLUGGED);
                        BatteryStatsSensorData sensorData = new BatteryStatsSensorData();
                        // Holds the value already divided down: a timer total of 2,500,000 becomes
                        // 2,500, and integer division drops any remainder under one millisecond.
                        sensorData.mTimeMs = time;
                        sensorData.mCount = count;
                        uidData.mSensorStats.put(sensorType, sensorData);
                    }
                }
            }

            uidData.mTcpBytesReceived = uidInfo.getTcpBytesReceived(STATS_SINCE_UNPLUGGED);
            uidData.mTcpBytesSent = uidInfo.getTcpBytesSent(STATS_SINCE_UNPLUGGED);

            for (int j = 0; j < NUM_USER_ACTIVITY_TYPES; j++) {
                uidData.mUserActivityCount[j] = uidInfo.getUserActivityCount(j,
                        STATS_SINCE_UNPLUGGED);
            }

            uidData.mVideoTurnedOnTime = uidInfo.getVideoTurnedOnTime(
                    batteryRealtime, STATS_SINCE_UNPLUGGED);
            Map<String, ? extends Wakelock> wakelockStats = uidInfo.getWakelockStats();
            // Each wakelock name gets one WakelockStats whose arrays follow the WAKE_TYPES order;
            // an existing entry for the name is added to, not replaced.
            for (Map.Entry<String, ? extends Wakelock> entry : wakelockStats.entrySet()) {
                String wlName = entry.getKey();
                WakelockStats wlStats = uidData.mWakelockStats.get(wlName);
                if (wlStats == null) {
                    wlStats = new WakelockStats(WAKE_TYPES.length);
                    uidData.mWakelockStats.put(wlName, wlStats);
                }
                final Uid.Wakelock wlock = entry.getValue();
                for (int i = 0; i < WAKE_TYPES.length; i++) {
                    // A wakelock may have no timer for some wake types; those slots are left
                    // untouched.
                    final Timer wakeTimer = wlock.getWakeTime(WAKE_TYPES[i]);
                    if (wakeTimer != null) {
                        wlStats.mWakelockTimes[i] += wakeTimer.getTotalTimeLocked(
                                batteryRealtime, STATS_SINCE_UNPLUGGED);
                        wlStats.mWakelockCounts[i] += wakeTimer
                                .getCountLocked(STATS_SINCE_UNPLUGGED);
                    }
                }
            }
            uidData.mWifiMulticastTime = uidInfo.getWifiMulticastTime(batteryRealtime,
                    STATS_SINCE_UNPLUGGED);
            uidData.mWifiRunningTime = uidInfo.getWifiRunningTime(batteryRealtime,
                    STATS_SINCE_UNPLUGGED);
        }
        return uidData;
    }

    /**
     * Receives package size callbacks and turns them into a uid-to-size map. The constructor does
     * all the work: it sends the requests, waits on mSem for the replies, then builds mUidToSizes.
     * getUidSizes is therefore meaningful only after construction has returned.
     */
    private static class PackageSizeCollector extends IPackageStatsObserver.Stub {

        /**
         * Written by callbacks that may run on other threads, and guarded by this object's
         * monitor.
         */
        private final HashMap<String, PackageSize> nameToSizes = new HashMap<String, PackageSize>();
        /**
         * Starts with zero permits. Each callback adds one, and the constructor waits for one per
         * request sent.
         */
        private final Semaphore mSem = new Semaphore(0);
        private HashMap<Integer, PackageSize> mUidToSizes;

        PackageSizeCollector(final Context context) {
            final PackageManager pm = context.getPackageManager();
            final List<PackageInfo> packages = pm
                    .getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            if (packages != null) {
                // Counts only the requests actually sent, so the wait asks for exactly that many
                // permits.
                int calledCount = 0;
                for (PackageInfo pkg : packages) {
                    if (pkg.applicationInfo != null) {
                        pm.getPackageSizeInfo(pkg.packageName, this);
                        calledCount++;
                    }
                }
                try {
                    // Waits until every callback has released a permit or five minutes pass; in
                    // both cases the code continues with whatever sizes have arrived.
                    mSem.tryAcquire(calledCount, 5, TimeUnit.MINUTES);
                } catch (final InterruptedException e) {
                    Log.e("MC_BattStatsFactory", "Timedout waiting for packagemanager " + e.toString());
                }
                // Uses the same monitor as onGetStatsCompleted, so a late callback cannot change
                // nameToSizes while it is being read.
                synchronized (this) {
                    // Finalize the result.
                    final HashMap<Integer, PackageSize> sizes = new HashMap<Integer, PackageSize>();
                    for (PackageInfo pkg : packages) {
                        final ApplicationInfo ai = pkg.applicationInfo;
                        if (ai == null) {
                            continue;
                        }
                        final PackageSize ps = nameToSizes.get(pkg.packageName);
                        if (ps == null) {
                            continue;
                        }
                        // Packages that share a uid overwrite each other here, so the uid keeps
                        // the size of the last such package in the list. Packages without a
                        // successful callback are left out.
                        sizes.put(ai.uid, ps);
                    }
                    mUidToSizes = sizes;
                }
            }
        }

        /**
         * Runs once per request. Sizes are added to any earlier entry for the same package name.
         */
        @Override
        public final synchronized void onGetStatsCompleted(final PackageStats result,
                boolean succeeded) throws RemoteException {
            if ((result != null) && succeeded) {
                final String pkg = result.packageName;
                PackageSize ps = nameToSizes.get(pkg);
                if (ps == null) {
                    ps = new PackageSize();
                    nameToSizes.put(pkg, ps);
                }
                ps.mCode += result.codeSize;
                ps.mData += result.dataSize;
                ps.mCache += result.cacheSize;

            }
            // Released even for failed or null results, so every request counts toward the
            // constructor's wait.
            mSem.release();
        }

        final HashMap<Integer, PackageSize> getUidSizes() {
            return mUidToSizes;
        }
    }
}
