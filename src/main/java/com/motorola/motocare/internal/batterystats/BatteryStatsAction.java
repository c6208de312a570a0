package com.motorola.motocare.internal.batterystats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.crashguard.CrashGuard;
import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.internal.MotoCareIntApp;
import com.motorola.motocare.util.Constants;

/**
 * Hands perform-action intents to the intent service; other actions and a null intent are ignored.
 */
public class BatteryStatsAction extends BroadcastReceiver implements Constants {
    private static final String TAG = "MC_" + BatteryStatsAction.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // check if not allowed to run due to multiple crashes within a set time window
        CrashHandler ch = CrashGuard.getCrashHandler(context, MotoCareIntApp.CRASH_PACKAGE_NAME);
        if (ch != null && !ch.isAllowedToRun()) {
            Log.e(TAG, "Not allowed to run due to too many crashes.");
            return;
        }

        // The same intent, extras included, is redirected so the work runs on the service's worker
        // thread instead of in the broadcast.
        if ((intent != null) && "com.motorola.motocare.INTENT_PERFORM_ACTION".equals(intent.getAction())) {
            // This could take a long time, hand it off to the intent service.
            intent.setClass(context, BatteryStatsIntentService.class);
            context.startService(intent);
        }
    }
}
