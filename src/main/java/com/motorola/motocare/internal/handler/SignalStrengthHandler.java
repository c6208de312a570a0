package com.motorola.motocare.internal.handler;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SignalStrength;
import android.util.Log;

/**
 * Method handler subclass for handling all method calls to the SignalStrength class.
 *
 */
public class SignalStrengthHandler extends MethodHandler {
    private static final String TAG = SignalStrengthHandler.class.getSimpleName();



    public SignalStrengthHandler(Context context) {
        super(context);
    }

    @Override
    public Bundle handleMethod(String method, Bundle b) {
        Bundle ret = null;

        if ("getNumSignalLevels".equals(method)) {
            ret = getNumSignalLevels();
        } else if ("getLevel".equals(method)) {
            ret = getLevel(b);
        } else {
            Log.e(TAG, "Unknown method call: " + method);
        }
        return ret;
    }

    /**
     * Gets the number of SignalStrength levels available.
     * @return Bundle containing the number of signal strength levels.
     */
    private Bundle getNumSignalLevels() {
        Bundle ret = null;

        if (SignalStrength.SIGNAL_STRENGTH_NAMES != null) {
            int numLevels = SignalStrength.SIGNAL_STRENGTH_NAMES.length;

            ret = new Bundle();
            ret.putInt("method_version", 1);
            ret.putInt("return_value", numLevels);
        } else {
            Log.e(TAG, "SIGNAL_STRENGTH_NAMES is null.");
        }

        return ret;
    }

    /**
     * Gets the level of the SignalStrength passed in the Bundle object.
     * @param b Bundle containing an actual SignalStrength object.
     * @return Bundle containing the level of the SignalStrength passed in.
     */
    private Bundle getLevel(Bundle b) {
        Bundle ret = null;

        if (b != null) {
            SignalStrength ss = null;

            try {
                ss = b.getParcelable("signalStrength");
            } catch (Exception e) {
                Log.e(TAG, "getLevel(): Unable to get SignalStrength.");
                e.printStackTrace();
            }

            if (ss != null) {
                int level = ss.getLevel();

                ret = new Bundle();
                ret.putInt("method_version", 1);
                ret.putInt("return_value", level);
            }
        } else {
            Log.e(TAG, "getLevel(): Passed in bundle is null.");
        }

        return ret;
    }
}
