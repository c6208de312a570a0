/*
 * Sends three kinds of trigger broadcast: an init reply, a trigger event carrying named string
 * states, and a ready notice naming the trigger class. Each carries TRIGGER_NAME and TRIGGER_TIME.
 * The reply and the ready notice stamp the current wall-clock time, while TriggerBuilder takes the
 * time from its caller.
 */
package com.motorola.motocare.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class TriggerHelper {
    private static final String TAG = "MC_" + TriggerHelper.class.getSimpleName();

    public static final void sendTriggerInitReply(Context context, String triggerName) {
        Intent intent = new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
        intent.putExtra("TRIGGER_NAME", triggerName);
        intent.putExtra("TRIGGER_TIME", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }
    public static final class TriggerBuilder {
        private final Intent mIntent;
        private final Bundle mState;

        /**
         * The state bundle is attached as TRIGGER_STATES here, before any addState call fills it.
         */
        public TriggerBuilder(String triggerName, long time) {
            mIntent = new Intent("com.motorola.motocare.INTENT_TRIGGER");
            mIntent.putExtra("TRIGGER_NAME", triggerName);
            mIntent.putExtra("TRIGGER_TIME", time);
            mState = new Bundle();
            mIntent.putExtra("TRIGGER_STATES", mState);
        }

        /**
         * Returns this so that calls chain, e.g. new TriggerBuilder(name, t).addState("a",
         * "1").send(context); a repeated name overwrites the earlier value.
         */
        public final TriggerBuilder addState(String name, String data) {
            mState.putString(name, data);
            return(this);
        }

        public final void send(Context context) {
            context.sendBroadcast(mIntent);
        }

        @Override
        public final String toString() {
            return("{ " + mIntent + " state = {" + mState + " } }");
        }
    }

    public static final void sendTriggerReady(Context context, String triggerName, String triggerFullClassName) {
        Intent intent = new Intent("com.motorola.motocare.INTENT_TRIGGER_READY");
        // The package value is fixed here, not taken from the context.
        intent.putExtra("APP_PACKAGE", "com.motorola.motocare.internal");
        intent.putExtra("TRIGGER_FULL_CLASS", triggerFullClassName);
        intent.putExtra("TRIGGER_NAME", triggerName);
        intent.putExtra("TRIGGER_TIME", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }
}
