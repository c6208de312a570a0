/*
 * Provides a subclass of MotoBatteryStats in which every overridden statistics query, from
 * realtime computations through radio, screen, Wi-Fi, Bluetooth and TCP counters to the per-UID
 * table, throws UnsupportedOperationException instead of returning a value. No state is held and
 * no call order matters, since no override reads its arguments. Members not overridden here keep
 * the superclass behaviour.
 */
package com.motorola.system.internal.mock;

  /**
   * Only code in this package or a subclass can create instances, because the only constructor is
   * protected.
   */
  public class MockBatteryStats extends com.motorola.system.internal.MotoBatteryStats {

    /**
     * The body is empty, so construction does only what the implicitly called no-argument
     * MotoBatteryStats constructor does; callers must handle the declared RemoteException.
     */
    protected MockBatteryStats() throws android.os.RemoteException {}

    @Override
    public long computeBatteryRealtime(long curTime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long computeRealtime(long curTime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getAwakeTimeBattery() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getAwakeTimePlugged() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getBluetoothOnTime(long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public int getBluetoothPingCount() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public int getDischargeAmountScreenOff() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public int getDischargeAmountScreenOn() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getGlobalWifiRunningTime(long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public int getHighDischargeAmountSinceCharge() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public int getInputEventCount(int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public int getLowDischargeAmountSinceCharge() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getMobileTcpBytesReceived(int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getMobileTcpBytesSent(int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public int getPhoneDataConnectionCount(int dataType, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getPhoneDataConnectionTime(int dataType, long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getPhoneOnTime(long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getPhoneSignalScanningTime(long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public int getPhoneSignalStrengthCount(int strengthBin, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getRadioDataUptime() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getScreenBrightnessTime(int brightnessBin, long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getScreenOnTime(long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getTotalTcpBytesReceived(int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getTotalTcpBytesSent(int which) {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public android.util.SparseArray<? extends android.os.BatteryStats.Uid> getUidStats() {
      throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public long getWifiOnTime(long batteryRealtime, int which) {
      throw new java.lang.UnsupportedOperationException();
    }
  }
