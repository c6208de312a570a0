/*
 * Application entry point that configures the crash handler for this package, starts the internal
 * service, and announces three triggers as ready unless repeated crashes have disabled the app. It
 * then binds to an external service with auto-create, so that service is created if it is not
 * running. CRASH_PACKAGE_NAME comes from this class's package, and the broadcast receivers pass
 * the same value so they all query one crash handler.
 */
package com.motorola.motocare.internal;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.crashguard.CrashGuard;
import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.internal.frameworkevents.PauseResumeTrigger;
import com.motorola.motocare.internal.frameworkevents.ProcessKillTrigger;
import com.motorola.motocare.internal.settings.SettingsTrigger;
import com.motorola.motocare.util.BackgroundRunnable;
import com.motorola.motocare.util.TriggerHelper;

public class MotoCareIntApp extends Application {
    private static final String TAG = "MC_" + MotoCareIntApp.class.getSimpleName();

    /** The crash guard package string to use. */
    public static final String CRASH_PACKAGE_NAME = MotoCareIntApp.class.getPackage().getName();
    /**
     * Set by the connection callbacks; true only between onServiceConnected and
     * onServiceDisconnected.
     */
    private boolean mBound;
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // May be null, in which case no limits are set and the run check below lets everything
        // through.
        CrashHandler ch = CrashGuard.getCrashHandler(this, CRASH_PACKAGE_NAME);
        if (ch != null) {
            ch.setAllowRunAfterReboot(false);
            ch.setCrashSilently(true);
            // The window is one day (86,400,000 ms), and ten is the crash count passed to the
            // handler.
            ch.setCrashWindow(DateUtils.DAY_IN_MILLIS);
            ch.setMaxCrashDisableCount(10);
        }

        BackgroundRunnable.initialize(this);
        // Start up the internal service
        startService(new Intent(this, MotoCareIntService.class));
        // check if not allowed to run due to multiple crashes within a set time window
        if (ch != null && !ch.isAllowedToRun()) {
            // Only the trigger announcements are skipped; the service start above and the binding
            // below still happen.
            Log.e(TAG, "Not allowed to run due to too many crashes.");
        } else {

            // Send trigger ready notifications
            TriggerHelper.sendTriggerReady(getApplicationContext(), "PauseResumeTrigger",
                    PauseResumeTrigger.class.getCanonicalName());
            TriggerHelper.sendTriggerReady(getApplicationContext(), "ProcessKillTrigger",
                    ProcessKillTrigger.class.getCanonicalName());
            TriggerHelper.sendTriggerReady(getApplicationContext(), SettingsTrigger.TRIGGER_NAME,
                    SettingsTrigger.class.getCanonicalName());

        }

        // Bind to the MotoCare service.
        bindService(new Intent("com.motorola.motocare.BIND").setPackage("com.motorola.motocare"),
                mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
}
