/*
 * Produces a battery usage report for one action request. It takes a fresh snapshot, compares it
 * with the snapshot saved in private preferences, and writes either the difference or the full
 * snapshot to the action's content URI. The saved snapshot and its boot time carry over between
 * runs in BattStatsPrefs, and getPreviousStats must read them before onHandleIntent overwrites the
 * snapshot. On the first run of a boot the service only stores a baseline and reports nothing.
 */
package com.motorola.motocare.internal.batterystats;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import com.motorola.motocare.util.Constants;
import com.motorola.motocare.util.Serializer;

public class BatteryStatsIntentService extends IntentService implements Constants {

    public BatteryStatsIntentService() {
        super(BatteryStatsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing trigger name gives null, which simply turns package size collection off.
        final String triggerName = intent.getStringExtra("TRIGGER_NAME");
        final long actionId = intent.getLongExtra("ACTION_ID", -1);
        final long currentBootTime = getKernelBootTime();

        // Zero is the property's default, so a missing boot time stops the run before anything is
        // read or saved.
        if (currentBootTime <= 0) {
            Log.e("MC_BattStatsIntServ",
                    "Current boot time is invalid: " + currentBootTime);
            return;
        }
        // Only this trigger pays for the slow package size collection.
        final boolean collectPackageSizes = ("MidnightAlarmTrigger".equals(triggerName));
        BatteryStatsData newStats = BatteryStatsDataFactory.createFromFw(this, collectPackageSizes);
        if (newStats == null) {
            Log.e("MC_BattStatsIntServ", "Unable to get new battery stats.");
            return;
        }

        // Must be read before the save below; saving first would make the previous snapshot equal
        // to the new one.
        final BatteryStatsData prevStats = getPreviousStats(currentBootTime);
        BatteryStatsData usageData = null;

        if (prevStats != null)
        {
            // Equal markers mean both snapshots cover the same unplug period, so the report is new
            // minus previous, computed on a clone so newStats stays intact for saving. Otherwise
            // the new snapshot alone is reported.
            if (prevStats.mUnPlugTime == newStats.mUnPlugTime)
            {
                usageData = (BatteryStatsData) newStats.clone();
                usageData.subtract(prevStats);
            } 
            else 
            {
                usageData = newStats;
            }
        }

        final SharedPreferences stats = getSharedPreferences("BattStatsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = stats.edit();

        // Save the current data.
        editor.putString("data", Serializer.serialize(newStats));
        editor.commit();

        // null when no snapshot was saved earlier in this boot.
        if (usageData != null)
        {
            final Uri uri = Uri.withAppendedPath(Constants.ACTION_URI, String.valueOf(actionId));
            ContentValues values = new ContentValues();
            values.put("data", Serializer.serialize(usageData));
            getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Returns the snapshot saved during the current boot, or null. When the saved boot time is
     * missing or different, it stores the current one and returns null. For example, saved 0 with
     * current 1234 stores 1234 and returns null, and the next run with 1234 reads the saved data.
     */
    private BatteryStatsData getPreviousStats(final long currentBootTime) {
        BatteryStatsData previousData = null;
        final SharedPreferences stats = getSharedPreferences("BattStatsPrefs", Context.MODE_PRIVATE);
        long savedBootTime = stats.getLong("boot_time", 0);

        if ((savedBootTime <= 0) || (savedBootTime != currentBootTime)) {

            final SharedPreferences.Editor editor = stats.edit();
            editor.putLong("boot_time", currentBootTime);
            editor.commit();
        } else {

            // Read the old battery stat data saved.
            final String serString = stats.getString("data", null);
            if (serString != null) {

                // A result that is not a BatteryStatsData, null included, is logged and treated as
                // no previous data.
                final Object deSerObj = Serializer.deSerialize(this, serString);
                if (deSerObj instanceof BatteryStatsData) {
                    previousData = (BatteryStatsData) deSerObj;
                } else {
                    Log.e("MC_BattStatsIntServ", "Unable to deserialize previous batt stats.");
                }
            }

        }
        return previousData;
    }

    /**
     * Returns the system property as a long, or 0 when it is unset or unparsable; it serves only
     * as a per-boot identifier.
     */
    private static long getKernelBootTime() {
        return SystemProperties.getLong("ro.runtime.firstboot", 0L);
    }
}
