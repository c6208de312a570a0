package com.motorola.motocare.internal.handler;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Abstract class providing a common public method to handle a call to one of this api's
 * methods and returns its info via a Bundle. Subclass with this pattern to add the ability
 * to call more methods on this class.
 *
 */
public abstract class MethodHandler {
    private static final String TAG = MethodHandler.class.getSimpleName();

    /**
     * Application context.
     */
    protected final Context mContext;

    protected MethodHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creates a suitable subclass instance based on the class name passed in.
     */
    public static MethodHandler create(Context context, String handlerClassName) {
        MethodHandler handler = null;

        if (SignalStrengthHandler.class.getSimpleName().equals(handlerClassName)) {
            handler = new SignalStrengthHandler(context);
        } else if (StorageHandler.class.getSimpleName().equals(handlerClassName)) {
            handler = new StorageHandler(context);
        } else {
            Log.e(TAG, "Unknown handler class: " + handlerClassName);
        }
        return handler;
    }

    /**
     * Handles a call to one of of the declared methods in this abstract class.
     * @param method name of the method to call.
     * @param b Bundle of any info necessary for the method call.
     * @return a Bundle containing any value returned by the method call, or null on error.
     * For a successful call to the method, the bundle returned has the key "method_version"
     * set so that the client side knows how to interpret the bundle data returned, and the
     * key "return_value" holding the value returned by the method.
     */
    public abstract Bundle handleMethod(String method, Bundle b);

}
