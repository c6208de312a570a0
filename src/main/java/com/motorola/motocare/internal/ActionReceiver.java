/*
 * Handles broadcasts that ask for an action to be performed. It stops when the crash guard forbids
 * running, when the intent is null, or when its action string differs. Otherwise it hands the work
 * to a BackgroundRunnable whose run calls onReceiveImpl. onReceiveImpl asks the subclass for the
 * action's data and writes it into the action content URI row chosen by the intent's ACTION_ID
 * extra.
 */
package com.motorola.motocare.internal;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.motorola.crashguard.CrashGuard;
import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.util.BackgroundRunnable;
import com.motorola.motocare.util.Constants;

public abstract class ActionReceiver extends BroadcastReceiver {

    private final String mCallerTag;

    protected ActionReceiver(String callerTag) {
        mCallerTag = callerTag;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Taken on receipt, before the handoff, so subclasses get the time the broadcast arrived
        // rather than the time the work ran.
        final long timeMs = System.currentTimeMillis();
        CrashHandler handler = CrashGuard.getCrashHandler(context, MotoCareIntApp.CRASH_PACKAGE_NAME);
        // A null handler does not block; only a handler that reports it may not run stops the
        // receiver.
        if ((handler != null) && !handler.isAllowedToRun()) {
            Log.e(mCallerTag, "Not allowed to run due to too many crashes.");
            return;
        }

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ((action == null) || !action.equals("com.motorola.motocare.INTENT_PERFORM_ACTION")) {
            return;
        }

        new BackgroundRunnable() {
            @Override
            public void run() {
                onReceiveImpl(context, intent, timeMs);
            }
        };
    }

    private void onReceiveImpl(Context context, Intent intent, long timeMs) {
        String data = getActionData(timeMs, context, intent);
        if (data != null) {
            ContentValues cv = new ContentValues();
            cv.put("data", data);
            long id = intent.getLongExtra("ACTION_ID", -1);
            // A missing extra yields -1, so no row is updated and the data is dropped.
            if (id == -1) {
                Log.e(mCallerTag, "action id missing "+intent);
            } else {
                Uri uri = Uri.withAppendedPath(Constants.ACTION_URI, String.valueOf(id));
                context.getContentResolver().update(uri, cv, null, null);
            }
        }
    }

    protected abstract String getActionData(long timeMs, Context context, Intent intent);

}
