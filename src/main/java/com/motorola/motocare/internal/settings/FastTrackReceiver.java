/*
 * Starts a full settings dump when a fast-track check-in broadcast arrives, passing along the
 * request id the broadcast carries. Like SettingsTrigger, it does nothing once the crash guard
 * reports too many crashes.
 */
package com.motorola.motocare.internal.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.crashguard.CrashGuard;
import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.internal.MotoCareIntApp;

public class FastTrackReceiver extends BroadcastReceiver {
    private static final String TAG = "MC_" + FastTrackReceiver.class.getSimpleName();

    private static final String FAST_TRACK_INITIATED_ACTION = "com.motorola.android.server.ccecheckin.FAST_TRACK_INITIATED";
    private static final String BLUR_FAST_TRACK_REQUEST_ID_KEY = "com.motorola.blur.service.blur.checkin.request_id";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null crash handler does not block the work; only a handler that refuses to run does.
        CrashHandler ch = CrashGuard.getCrashHandler(context, MotoCareIntApp.CRASH_PACKAGE_NAME);
        if (ch != null && !ch.isAllowedToRun()) {
            Log.e(TAG, "Not allowed to run due to too many crashes.");
        } else if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(FAST_TRACK_INITIATED_ACTION)) {
                // -1 is the default used when the extra is missing, so a broadcast without a
                // request id is dropped and no dump is sent.
                int requestId = intent.getIntExtra(BLUR_FAST_TRACK_REQUEST_ID_KEY, -1);
                if (requestId != -1) {
                    SettingsTrigger.dumpFullSettings(context.getApplicationContext(), requestId);
                }
            }
        }
    }
}
