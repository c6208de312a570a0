/*
 * Holds one snapshot of device-wide and per-uid battery counters as public fields, with nested
 * value classes for per-uid, per-sensor, per-wakelock and per-package data. The expected flow is
 * to take a snapshot, keep a clone() of it, and later call subtract() on a newer snapshot with the
 * saved one to get the usage over that interval. clone() rebuilds the counter arrays and the maps
 * with cloned values, so subtracting into one object never changes the other; only the two name
 * arrays stay shared. subtract() descends into BatteryStatsUidData.subtract() for each uid found
 * in both snapshots. Both subtract() methods rely on the two private array helpers, which stop at
 * the shorter array.
 */
package com.motorola.motocare.internal.batterystats;

import android.os.BatteryStats.Uid.Proc.ExcessivePower;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One snapshot of the battery statistics, filled by BatteryStatsDataFactory. subtract() turns it
 * into the usage since an earlier snapshot; clone() is deep, so a clone can be subtracted from
 * while the original is saved.
 */
public class BatteryStatsData implements Serializable, Cloneable {
    /**
     * Declared explicitly, so Java serialization does not derive a version number from the class
     * shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * subtract() does not change this field, so after subtracting it still holds the newer
     * snapshot's value.
     */
    public long mUnPlugTime;
    public long mRadioDataUptime;
    public int mBluetoothPingCount;
    public long mScreenOnTime;
    /**
     * Has one slot per brightness bin, with its length set by the constructor; subtract() works
     * through it slot by slot.
     */
    public long[] mScreenBrightnessTime;
    public int mInputEventCount;
    public long mPhoneOnTime;
    /**
     * Has the same length as mSignalStrengthCount, since both are sized by signalStrengthBins.
     */
    public long[] mSignalStrengthTime;
    public int[] mSignalStrengthCount;
    public long mSignalScanningTime;
    /**
     * This array and mDataConnectionCount take their length from mDataConnectionNames, and are
     * empty when the names were null.
     */
    public long[] mDataConnectionTime;
    public int[] mDataConnectionCount;
    public long mWifiOnTime;
    public long mGlobalWifiRunningTime;
    public long mBluetoothOnTime;
    public long mAwakeTimeBattery;
    public long mAwakeTimePlugged;
    public long mBatteryUptime;
    public long mBatteryRealtime;
    public long mMobileTcpBytesSent;
    public long mMobileTcpBytesReceived;
    public long mTotalTcpBytesSent;
    public long mTotalTcpBytesReceived;
    public int mLowDischargeAmountSinceCharge;
    public int mHighDischargeAmountSinceCharge;
    public int mDischargeAmountScreenOn;
    public int mDischargeAmountScreenOff;
    /**
     * Final and shared by clone(): the copy points at the same name arrays as the original.
     */
    public final String[] mSignalStrengthNames;
    public final String[] mDataConnectionNames;
    /**
     * Keyed by uid. clone() copies each value, and subtract() matches entries against the same key
     * in the previous snapshot.
     */
    public HashMap<Integer, BatteryStatsUidData> mUidData = new HashMap<Integer, BatteryStatsUidData>();
    /** Stays null unless package sizes were collected. */
    public HashMap<Integer, PackageSize> mUidToPackageSize;

    /**
     * Both signal strength arrays get length signalStrengthBins, while the data connection arrays
     * follow the number of names. For example, four names give two arrays of four slots, and null
     * names give two empty arrays. signalStrengthNames is stored but does not set any length.
     */
    public BatteryStatsData(int unused, int screenBrightnessBins, int signalStrengthBins,
            String[] signalStrengthNames, String[] dataConnectionNames) {
        mScreenBrightnessTime = new long[screenBrightnessBins];
        mSignalStrengthTime = new long[signalStrengthBins];
        mSignalStrengthCount = new int[signalStrengthBins];
        mSignalStrengthNames = signalStrengthNames;
        mDataConnectionNames = dataConnectionNames;
        int dataConnectionTypes = (dataConnectionNames == null) ? 0 : dataConnectionNames.length;
        mDataConnectionTime = new long[dataConnectionTypes];
        mDataConnectionCount = new int[dataConnectionTypes];
    }

    @Override
    public Object clone() {
        try {
            // super.clone() copies fields shallowly, so each mutable array and map is replaced
            // below; otherwise subtract() on the copy would also change the original's arrays.
            BatteryStatsData copy = (BatteryStatsData) super.clone();
            copy.mScreenBrightnessTime = mScreenBrightnessTime.clone();
            copy.mSignalStrengthTime = mSignalStrengthTime.clone();
            copy.mSignalStrengthCount = mSignalStrengthCount.clone();
            copy.mDataConnectionTime = mDataConnectionTime.clone();
            copy.mDataConnectionCount = mDataConnectionCount.clone();
            // Rebuilt with cloned values, because copying the map alone would still share the same
            // BatteryStatsUidData objects between the two snapshots.
            copy.mUidData = new HashMap<Integer, BatteryStatsUidData>();
            for (Map.Entry<Integer, BatteryStatsUidData> entry : mUidData.entrySet()) {
                copy.mUidData.put(entry.getKey(), entry.getValue().clone());
            }
            // When the original has no package sizes, the copy keeps the null reference that
            // super.clone() already copied.
            if (mUidToPackageSize != null) {
                copy.mUidToPackageSize = new HashMap<Integer, PackageSize>();
                for (Map.Entry<Integer, PackageSize> entry : mUidToPackageSize.entrySet()) {
                    copy.mUidToPackageSize.put(entry.getKey(), entry.getValue().clone());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; the AssertionError keeps the
            // checked exception out of clone()'s signature.
            throw new AssertionError(e);
        }
    }

    /**
     * Subtracts the previous snapshot, so each count, time and byte figure becomes the usage
     * since then. Entries that the previous snapshot lacks stay whole; the unplug time, the names
     * and the package sizes are left as they are.
     */
    public void subtract(BatteryStatsData previous) {
        // previous is read for every field, so a null argument throws NullPointerException before
        // any field changes.
        mRadioDataUptime -= previous.mRadioDataUptime;
        mBluetoothPingCount -= previous.mBluetoothPingCount;
        mScreenOnTime -= previous.mScreenOnTime;
        // Array fields go through the helpers, which subtract only the slots both arrays have.
        subtract(mScreenBrightnessTime, previous.mScreenBrightnessTime);
        mInputEventCount -= previous.mInputEventCount;
        mPhoneOnTime -= previous.mPhoneOnTime;
        subtract(mSignalStrengthTime, previous.mSignalStrengthTime);
        subtract(mSignalStrengthCount, previous.mSignalStrengthCount);
        mSignalScanningTime -= previous.mSignalScanningTime;
        subtract(mDataConnectionTime, previous.mDataConnectionTime);
        subtract(mDataConnectionCount, previous.mDataConnectionCount);
        mWifiOnTime -= previous.mWifiOnTime;
        mGlobalWifiRunningTime -= previous.mGlobalWifiRunningTime;
        mBluetoothOnTime -= previous.mBluetoothOnTime;
        mAwakeTimeBattery -= previous.mAwakeTimeBattery;
        mAwakeTimePlugged -= previous.mAwakeTimePlugged;
        mBatteryUptime -= previous.mBatteryUptime;
        mBatteryRealtime -= previous.mBatteryRealtime;
        mMobileTcpBytesSent -= previous.mMobileTcpBytesSent;
        mMobileTcpBytesReceived -= previous.mMobileTcpBytesReceived;
        mTotalTcpBytesSent -= previous.mTotalTcpBytesSent;
        mTotalTcpBytesReceived -= previous.mTotalTcpBytesReceived;
        mLowDischargeAmountSinceCharge -= previous.mLowDischargeAmountSinceCharge;
        mHighDischargeAmountSinceCharge -= previous.mHighDischargeAmountSinceCharge;
        mDischargeAmountScreenOn -= previous.mDischargeAmountScreenOn;
        mDischargeAmountScreenOff -= previous.mDischargeAmountScreenOff;
        // Only uids in this snapshot are visited, so a uid that appears only in previous is
        // dropped from the result rather than turning negative.
        for (Map.Entry<Integer, BatteryStatsUidData> entry : mUidData.entrySet()) {
            BatteryStatsUidData previousUid = previous.mUidData.get(entry.getKey());
            if (previousUid != null) {
                entry.getValue().subtract(previousUid);
            }
        }
    }

    /**
     * Subtracts slot by slot up to the shorter length. Extra slots in values keep their totals and
     * extra slots in previous are ignored; for example, {5, 7, 9} minus {1, 2} gives {4, 5, 9}.
     */
    private static void subtract(long[] values, long[] previous) {
        for (int i = 0; i < values.length && i < previous.length; i++) {
            values[i] -= previous[i];
        }
    }

    /**
     * The int counterpart of the long[] helper, with the same shorter-length rule.
     */
    private static void subtract(int[] values, int[] previous) {
        for (int i = 0; i < values.length && i < previous.length; i++) {
            values[i] -= previous[i];
        }
    }

    /**
     * Holds only primitives, so the shallow super.clone() already makes a full copy.
     */
    public static final class BatteryStatsSensorData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public long mTimeMs;
        public int mCount;

        @Override
        public BatteryStatsSensorData clone() {
            try {
                return (BatteryStatsSensorData) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Holds only primitives, so super.clone() is enough; neither subtract() method touches these
     * sizes.
     */
    public static final class PackageSize implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public long mCode;
        public long mData;
        public long mCache;

        @Override
        public PackageSize clone() {
            try {
                return (PackageSize) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Per-uid counters, cloned deeply and subtracted field by field in the same way as the outer
     * class.
     */
    public static final class BatteryStatsUidData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public long mAudioTurnedOnTime;
        public long mFullWifiLockTime;
        public long mWakeSum;
        /** Slot i holds excessive-power type i + 1. */
        public long[] mExcessivePowerUsedTime = new long[ExcessivePower.TYPE_CPU];
        /**
         * Uses the same fixed length and slot layout as mExcessivePowerUsedTime.
         */
        public long[] mExcessivePowerOverTime = new long[ExcessivePower.TYPE_CPU];
        public long mForegroundTime;
        public int mStarts;
        public long mSystemTime;
        public long mUserTime;
        public long mScanWifiLockTime;
        /** Keyed by sensor handle. */
        public HashMap<Integer, BatteryStatsSensorData> mSensorStats = new HashMap<Integer, BatteryStatsSensorData>();
        public long mTcpBytesReceived;
        public long mTcpBytesSent;
        /**
         * Its length comes from the constructor's userActivityTypes.
         */
        public int[] mUserActivityCount;
        public long mVideoTurnedOnTime;
        /**
         * Keyed by wakelock name; each value holds arrays indexed by wake type.
         */
        public HashMap<String, WakelockStats> mWakelockStats = new HashMap<String, WakelockStats>();
        public long mWifiMulticastTime;
        public long mWifiRunningTime;

        /**
         * userActivityTypes sets the length of mUserActivityCount. The excessive-power arrays have
         * a fixed length, and both maps start empty.
         */
        public BatteryStatsUidData(int userActivityTypes, int wakeTypes) {
            mUserActivityCount = new int[userActivityTypes];
        }

        @Override
        public BatteryStatsUidData clone() {
            try {
                // Follows the same deep-copy pattern as the outer clone(): arrays are cloned, and
                // the maps are rebuilt with cloned values.
                BatteryStatsUidData copy = (BatteryStatsUidData) super.clone();
                copy.mExcessivePowerUsedTime = mExcessivePowerUsedTime.clone();
                copy.mExcessivePowerOverTime = mExcessivePowerOverTime.clone();
                copy.mUserActivityCount = mUserActivityCount.clone();
                copy.mSensorStats = new HashMap<Integer, BatteryStatsSensorData>();
                for (Map.Entry<Integer, BatteryStatsSensorData> entry : mSensorStats.entrySet()) {
                    copy.mSensorStats.put(entry.getKey(), entry.getValue().clone());
                }
                copy.mWakelockStats = new HashMap<String, WakelockStats>();
                for (Map.Entry<String, WakelockStats> entry : mWakelockStats.entrySet()) {
                    copy.mWakelockStats.put(entry.getKey(), entry.getValue().clone());
                }
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Package-private. BatteryStatsData.subtract() calls it only for uids present in both
         * snapshots.
         */
        void subtract(BatteryStatsUidData previous) {
            mAudioTurnedOnTime -= previous.mAudioTurnedOnTime;
            mFullWifiLockTime -= previous.mFullWifiLockTime;
            mWakeSum -= previous.mWakeSum;
            BatteryStatsData.subtract(mExcessivePowerUsedTime, previous.mExcessivePowerUsedTime);
            BatteryStatsData.subtract(mExcessivePowerOverTime, previous.mExcessivePowerOverTime);
            mForegroundTime -= previous.mForegroundTime;
            mStarts -= previous.mStarts;
            mSystemTime -= previous.mSystemTime;
            mUserTime -= previous.mUserTime;
            mScanWifiLockTime -= previous.mScanWifiLockTime;
            // Sensors are matched by handle, following the uid rule: a handle only in this
            // snapshot keeps its full time and count, and one only in previous is dropped.
            for (Map.Entry<Integer, BatteryStatsSensorData> entry : mSensorStats.entrySet()) {
                BatteryStatsSensorData previousSensor = previous.mSensorStats.get(entry.getKey());
                if (previousSensor != null) {
                    entry.getValue().mTimeMs -= previousSensor.mTimeMs;
                    entry.getValue().mCount -= previousSensor.mCount;
                }
            }
            mTcpBytesReceived -= previous.mTcpBytesReceived;
            mTcpBytesSent -= previous.mTcpBytesSent;
            BatteryStatsData.subtract(mUserActivityCount, previous.mUserActivityCount);
            mVideoTurnedOnTime -= previous.mVideoTurnedOnTime;
            for (Map.Entry<String, WakelockStats> entry : mWakelockStats.entrySet()) {
                WakelockStats previousWakelock = previous.mWakelockStats.get(entry.getKey());
                // Wakelocks are matched by name. Their arrays go through the shorter-length
                // helper, so only common slots are subtracted.
                if (previousWakelock != null) {
                    BatteryStatsData.subtract(entry.getValue().mWakelockTimes,
                            previousWakelock.mWakelockTimes);
                    BatteryStatsData.subtract(entry.getValue().mWakelockCounts,
                            previousWakelock.mWakelockCounts);
                }
            }
            mWifiMulticastTime -= previous.mWifiMulticastTime;
            mWifiRunningTime -= previous.mWifiRunningTime;
        }

        /** Slot i holds wake type BatteryStatsDataFactory.WAKE_TYPES[i]. */
        public static final class WakelockStats implements Serializable, Cloneable {
            private static final long serialVersionUID = 1L;
            public long[] mWakelockTimes;
            public int[] mWakelockCounts;

            /**
             * wakeTypes sets the length of both arrays, so times and counts line up slot by slot.
             */
            public WakelockStats(int wakeTypes) {
                mWakelockTimes = new long[wakeTypes];
                mWakelockCounts = new int[wakeTypes];
            }

            @Override
            public WakelockStats clone() {
                try {
                    WakelockStats copy = (WakelockStats) super.clone();
                    copy.mWakelockTimes = mWakelockTimes.clone();
                    copy.mWakelockCounts = mWakelockCounts.clone();
                    return copy;
                } catch (CloneNotSupportedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
