/*
 * Gives read-only access to system battery statistics taken from one snapshot. create returns an
 * installed mock when one is set. Otherwise it builds an instance whose constructor fetches the
 * parcelled statistics from the batteryinfo service and rebuilds a BatteryStatsImpl from them.
 * Every accessor then delegates to that snapshot, so the counters stay fixed after construction
 * and fresh figures need a new create call.
 */
package com.motorola.system.internal;

import android.os.BatteryStats;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.motorola.system.internal.mock.MockBatteryStats;

/**
 * 
 * MotoBatteryStats
 * 
 * <p>
 * 
 * The object class used to read the battery statistics.
 * 
 * create() is used to allow an object to be created
 * only through a static factory approach.
 * Reads its data from the "batteryinfo" system service.
 * <p>
 * 
 * 
 */
public class MotoBatteryStats {
    private static final String TAG = MotoBatteryStats.class.getSimpleName();
    /**
     * When not null, create returns this instance instead of querying the service.
     */
    private static MockBatteryStats sMockBatteryStats = null;
    /**
     * Snapshot rebuilt from the service bytes; it is final, so it is never refreshed.
     */
    protected final BatteryStatsImpl mBattStats;

    /**
     * Get an instance of MotoBatteryStats
     * @return the instance, or null if the battery stats service call failed
     */
    public static MotoBatteryStats create() {
        // Stays null when the service call throws, so callers must check for null.
        MotoBatteryStats battStats = null;
        if (sMockBatteryStats != null) {
            battStats = sMockBatteryStats;
        } else {
            try {
                battStats = new MotoBatteryStats();
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to create battery stats object due to remote exception.");
            }
        }
        return(battStats);
    }

    /**
     * Read the current statistics from the battery stats service.
     * @throws RemoteException
     */
    protected MotoBatteryStats() throws RemoteException {
        // getStatistics returns the statistics as a marshalled Parcel byte array.
        IBatteryStats iBatteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batteryinfo"));
        byte[] data = iBatteryStats.getStatistics();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // unmarshall leaves the read position at the end, so it is rewound before the CREATOR
        // reads.
        parcel.setDataPosition(0);
        mBattStats = BatteryStatsImpl.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool only after parsing; a RemoteException from
        // getStatistics reaches create before any parcel is obtained.
        parcel.recycle();
    }

    /**
     * The which argument is one of the BatteryStats STATS_* period constants. Times are in
     * microseconds, so an elapsedRealtime of 5000 ms is passed as 5000000.
     */
    public long computeBatteryRealtime(long curTime, int which) {
        return mBattStats.computeBatteryRealtime(curTime, which);
    }

    /**
     * Uses the same which period and microsecond rules as computeBatteryRealtime.
     */
    public long computeRealtime(long curTime, int which) {
        return mBattStats.computeRealtime(curTime, which);
    }

    public long getAwakeTimeBattery() {
        return mBattStats.getAwakeTimeBattery();
    }

    public long getAwakeTimePlugged() {
        return mBattStats.getAwakeTimePlugged();
    }

    public long computeBatteryUptime(long curTime, int which) {
        return mBattStats.computeBatteryUptime(curTime, which);
    }

    /**
     * Takes the battery realtime in microseconds, as returned by computeBatteryRealtime, plus the
     * same which period; the other time getters below that take a batteryRealtime argument follow
     * this rule.
     */
    public long getBluetoothOnTime(long batteryRealtime, int which) {
        return mBattStats.getBluetoothOnTime(batteryRealtime, which);
    }

    public int getBluetoothPingCount() {
        return mBattStats.getBluetoothPingCount();
    }

    public int getDischargeAmountScreenOff() {
        return mBattStats.getDischargeAmountScreenOff();
    }

    public int getDischargeAmountScreenOn() {
        return mBattStats.getDischargeAmountScreenOn();
    }

    public long getGlobalWifiRunningTime(long batteryRealtime, int which) {
        return mBattStats.getGlobalWifiRunningTime(batteryRealtime, which);
    }

    public int getHighDischargeAmountSinceCharge() {
        return mBattStats.getHighDischargeAmountSinceCharge();
    }

    public int getInputEventCount(int which) {
        return mBattStats.getInputEventCount(which);
    }

    public int getLowDischargeAmountSinceCharge() {
        return mBattStats.getLowDischargeAmountSinceCharge();
    }

    /**
     * Byte counters take only the period, not a realtime.
     */
    public long getMobileTcpBytesReceived(int which) {
        return mBattStats.getMobileTcpBytesReceived(which);
    }

    public long getMobileTcpBytesSent(int which) {
        return mBattStats.getMobileTcpBytesSent(which);
    }

    /**
     * dataType indexes the BatteryStats data connection type bins.
     */
    public int getPhoneDataConnectionCount(int dataType, int which) {
        return mBattStats.getPhoneDataConnectionCount(dataType, which);
    }

    public long getPhoneDataConnectionTime(int dataType, long batteryRealtime, int which) {
        return mBattStats.getPhoneDataConnectionTime(dataType, batteryRealtime, which);
    }

    public long getPhoneOnTime(long batteryRealtime, int which) {
        return mBattStats.getPhoneOnTime(batteryRealtime, which);
    }

    public long getPhoneSignalScanningTime(long batteryRealtime, int which) {
        return mBattStats.getPhoneSignalScanningTime(batteryRealtime, which);
    }

    /**
     * strengthBin selects one of the BatteryStats signal strength bins; the count getter and the
     * time getter use the same index.
     */
    public int getPhoneSignalStrengthCount(int strengthBin, int which) {
        return mBattStats.getPhoneSignalStrengthCount(strengthBin, which);
    }

    public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which) {
        return mBattStats.getPhoneSignalStrengthTime(strengthBin, batteryRealtime, which);
    }

    public long getRadioDataUptime() {
        return mBattStats.getRadioDataUptime();
    }

    /**
     * brightnessBin selects one of the BatteryStats screen brightness bins.
     */
    public long getScreenBrightnessTime(int brightnessBin, long batteryRealtime, int which) {
        return mBattStats.getScreenBrightnessTime(brightnessBin, batteryRealtime, which);
    }

    public long getScreenOnTime(long batteryRealtime, int which) {
        return mBattStats.getScreenOnTime(batteryRealtime, which);
    }

    public long getTotalTcpBytesReceived(int which) {
        return mBattStats.getTotalTcpBytesReceived(which);
    }

    public long getTotalTcpBytesSent(int which) {
        return mBattStats.getTotalTcpBytesSent(which);
    }

    /**
     * Per-uid entries keyed by uid, taken from the same snapshot.
     */
    public SparseArray<? extends BatteryStats.Uid> getUidStats() {
        return mBattStats.getUidStats();
    }

    public long getWifiOnTime(long batteryRealtime, int which) {
        return mBattStats.getWifiOnTime(batteryRealtime, which);
    }
}
