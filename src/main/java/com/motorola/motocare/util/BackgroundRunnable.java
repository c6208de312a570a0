/*
 * Runs work on one shared background HandlerThread: initialize starts the thread and its Handler,
 * and each subclass instance schedules its own run() when it is constructed. Constructing on that
 * thread runs run() at once, while constructing on any other thread posts it to the queue.
 * postDelayed uses the same Handler, so initialize must have returned true before it is called.
 */
package com.motorola.motocare.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public abstract class BackgroundRunnable implements Runnable {
    private static Context sContext;

    private static Handler sBackgroundHandler = null;

    private static HandlerThread sBackgroundThread = null;

    public static final boolean initialize(Context context) {
        boolean success = true;
        // Re-initialising quits the old looper so its thread ends before a new one replaces it.
        if (sContext != null) {
            if (sBackgroundHandler != null) {
                Looper looper = sBackgroundHandler.getLooper();
                if (looper != null) looper.quit();
            }
            sBackgroundHandler = null;
            sBackgroundThread = null;
            sContext = null;
        }
        sBackgroundThread = new HandlerThread("MotoCareIntBgThread", 1);
        sBackgroundThread.start();
        // getLooper blocks until the thread has its looper; null means the thread is not alive,
        // and the handler and context stay unset.
        Looper looper = sBackgroundThread.getLooper();
        if (looper == null) {
            Log.e("MC_BackgroundRunnable", "Background thread looper is null");
            success = false;
        } else {
            sBackgroundHandler = new Handler(looper);
            sContext = context.getApplicationContext();
        }
        return(success);
    }

    public BackgroundRunnable() {
        if (Thread.currentThread() == sBackgroundThread) {
            run();
        } else {
            if (sBackgroundHandler != null) {
                sBackgroundHandler.post(this);
            } else {
                Log.e("MC_BackgroundRunnable", "Background handler is null.");
            }
        }
    }

    public static final void postDelayed(Runnable runnable, long delayMillis) {
        sBackgroundHandler.postDelayed(runnable, delayMillis);
    }
}
