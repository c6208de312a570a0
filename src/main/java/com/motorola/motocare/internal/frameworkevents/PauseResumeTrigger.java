/*
 * Broadcast receiver that answers the host's trigger init request. On each broadcast it first asks
 * CrashGuard whether the crash package may run, and only logs an error when it may not. Otherwise,
 * for the INTENT_TRIGGER_INIT action, it sends an init reply through TriggerHelper that carries
 * TRIGGER_NAME; other actions and a null intent do nothing.
 */
package com.motorola.motocare.internal.frameworkevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.crashguard.CrashGuard;
import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.internal.MotoCareIntApp;
import com.motorola.motocare.util.TriggerHelper;

/**
 * Trigger announced by MotoCareIntApp; answers the host's init request under its name.
 */
public class PauseResumeTrigger extends BroadcastReceiver {
    private static final String TAG = "MC_" + PauseResumeTrigger.class.getSimpleName();

    public static final String TRIGGER_NAME = PauseResumeTrigger.class.getSimpleName();

    @Override
    public final void onReceive(Context context, Intent intent) {
        CrashHandler ch = CrashGuard.getCrashHandler(context, MotoCareIntApp.CRASH_PACKAGE_NAME);
        // A null handler counts as allowed, so the reply still goes out.
        if (ch != null && !ch.isAllowedToRun()) {
            Log.e(TAG, "Not allowed to run due to too many crashes.");
        } else if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.motorola.motocare.INTENT_TRIGGER_INIT")) {
                TriggerHelper.sendTriggerInitReply(context.getApplicationContext(), TRIGGER_NAME);
            }
        }
    }
}
