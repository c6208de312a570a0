package com.motorola.crashguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.checkin.CheckinEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles crash detection and request for crash logging for CrashGuard
 */
public class CrashHandler {
   private static final String TAG = CrashHandler.class.getSimpleName();

   private final Context mContext;
   private final String mPackageName;

   /**
    * The default number of crashes before disabling via special means
    */
   private static final int DEFAULT_MAX_FORCE_DISABLE_CRASH_COUNT = 10;

   /**
    * The default number of crashes before force a silent crash.
    * This is mainly to prevent popups for the customer
    */
   static final int DEFAULT_MAX_SILENT_CRASH_COUNT = 5;

   /**
    * Constructor for new packages. Used by the {CrashGuard#getCrashHandler(Context, String)}
    * method.
    *
    * @param context
    *            a {@link Context} for this package.
    *            NOTE: this will be translated to the application context.
    * @param packageName
    *            the name of the package
    */
   CrashHandler(Context context, String packageName) {
      // The application context is kept because the handler stays in a static map for the life of
      // the process.
      mContext = context.getApplicationContext();
      mPackageName = packageName;
   }

   /**
    * Set the crash window whereby all crashes will be attributed to the
    * disable count.  Outside this window isn't counted.
    *
    * @param milliseconds
    *            - the length of the crash window in milliseconds (defaults to 24 hours)
    */
   public void setCrashWindow(long milliseconds) {
      // Settings live in the preferences file named after the package, so they persist across
      // restarts; apply writes asynchronously.
      SharedPreferences.Editor editor = getSharedPref().edit();

      editor.putLong("key_crash_window", milliseconds);

      editor.apply();
   }

   /**
    * Set the number of crashes within the crash window after which
    * {@link #isAllowedToRun()} returns false.
    *
    * @param crashCount
    *            - the number of crashes before the app should disable itself
    */
   public void setMaxCrashDisableCount(int crashCount) {
      final SharedPreferences.Editor editor = getSharedPref().edit();

      editor.putInt("key_max_crash_disable_count", crashCount);

      editor.apply();
   }

   /**
    * Set whether this app should crash silently.  Setting this overrides the
    * crash count criteria (mostly for debugging/testing).
    *
    * @param on
    *            - true: crash silently, false: use other criteria
    */
   public void setCrashSilently(boolean on) {
      SharedPreferences.Editor editor = getSharedPref().edit();

      editor.putBoolean("key_crash_silently", on);

      editor.apply();
   }

   /**
    * When it's {@code true}, an application disabled by too many crashes is
    * allowed to run again once the phone has rebooted.  When it's {@code false}
    * it stays disabled until the crashes fall out of the crash window.
    * <p>
    * Defaults to {@code true}
    *
    * @param enable
    *           - true to allow running after a reboot, false otherwise.
    */
   public void setAllowRunAfterReboot(boolean enable) {
      SharedPreferences.Editor editor = getSharedPref().edit();

      editor.putBoolean("key_allow_run_after_reboot", enable);

      editor.apply();
   }

   /**
    * When an application is restarted (including on boot) it should check to see
    * whether it's allowed to run on the current phone.  If this method returns
    * {@code false} the app should not attempt to launch.
    *
    * @return true if the application is allowed to run
    */
   public boolean isAllowedToRun() {
      final SharedPreferences prefs = getSharedPref();
      // With the default limit of 10, the tenth crash inside the window blocks running: 10 < 10 is
      // false.
      final int maxDisableCount = prefs.getInt("key_max_crash_disable_count", DEFAULT_MAX_FORCE_DISABLE_CRASH_COUNT);

      final List<Long> crashTimes = getRecentCrashTimes();
      boolean allowedToRun = (crashTimes.size() < maxDisableCount);

      // If the crash count is over the disable count we check to see if we're
      // allowed to run after reboot based on SharedPrefs settings
      if (!allowedToRun) {
         // Only checked once the limit is reached; defaults to true.
         boolean allowPostReboot = prefs.getBoolean("key_allow_run_after_reboot", true);

         if (allowPostReboot) {
            final long curBootTime = CrashGuard.getBootTime();
            final long crashBootTime = prefs.getLong("key_crash_boot_time", 0);

            // Check to see if the recorded boot time matches the current boot time
            boolean sameBoot = Math.abs(curBootTime - crashBootTime) <= 1000;
            allowedToRun = !sameBoot;
         }
      }

      return allowedToRun;
   }

   /**
    * Records the time and number of crashes in shared preferences. Clears out crashes older than
    * the package crash window. This is called when an uncaught exception occurs in the calling package.
    */
   private void updateCrashInfo() {
      try {
         // Fetch the crash list
         final List<Long> crashTimes = getRecentCrashTimes();

         // Add the current crash using milliseconds since epoch to the
         // existing crash list
         final long curMilliseconds = System.currentTimeMillis();
         crashTimes.add(curMilliseconds);

         // Turn it back into a JSONArray and put the crashes into prefs
         final JSONArray jsonArrayCrashTimes = new JSONArray();
         for (Long crashTime : crashTimes) {
            if (crashTime != null) {
               jsonArrayCrashTimes.put(crashTime.longValue());
            }
         }

         final SharedPreferences prefs = getSharedPref();
         final SharedPreferences.Editor editor = prefs.edit();

         editor.putString("key_crash_times", jsonArrayCrashTimes.toString());
         editor.putLong("key_crash_boot_time", CrashGuard.getBootTime());
         // Written synchronously with commit because the process may be killed straight after this
         // call.
         editor.commit();

      } catch (Throwable e) {
         try {
            Log.e(TAG, "Unable to save crash information: " + e.toString());
         } catch(Throwable t) {}
      }
   }

   /**
    * Log an unhandled exception to the Checkin tool.  Direct method for simple cases.
    * <p>
    * Sample usage:
    * <code>
    * try {
    *   //Try something
    * } catch(Throwable t) {
    *   checkinException(mContext, t);
    * }
    * </code>
    *
    * @param context
    *           - can be any valid Context
    * @param e
    *           - the caught exception
    */
   public static void checkinException(Context context, Throwable e) {
      // Caught exceptions go out as DC_WARNINGS; uncaught crashes use DC_ERRORS.
      checkinException(context, "DC_WARNINGS", "5.1", e);
   }

   /**
    * Log an exception to the Checkin tool.
    *
    * @param context
    *           - can be any valid Context
    * @param name
    *           - the event name
    * @param version
    *           - the event version
    * @param e
    *           - the caught exception
    */
   private static void checkinException(Context context, String name, String version, Throwable e) {
      // Does nothing if any argument is null or empty.
      if ((context != null) && (name != null) && !name.isEmpty() && (version != null) && !version.isEmpty() && (e != null)) {
         final CheckinEvent event = new CheckinEvent("MOT_CA_STATS_L1", name, version);
         final String stackTrace = Log.getStackTraceString(e);
         String encodedStack = formatStackTrace(stackTrace);

         // The stack trace is REQUIRED.  Don't just leave blank.
         if ((encodedStack == null) || encodedStack.isEmpty()) {
            encodedStack = e.toString();
         }

         event.setValue("trace", encodedStack);

         event.publish(context.getContentResolver());
      }
   }

   /**
    * Handles an uncaught exception. If the stack trace mentions this package
    * the crash is recorded; when crashing silently it is checked in and the
    * process is killed, otherwise an exception is thrown.
    *
    * @param thread
    *            - the thread with the exception
    * @param e
    *            - the exception itself
    * @throws Exception
    *            to signal to the caller that it should also handle the
    *            exception.
    */
   void handleException(Thread thread, Throwable e) throws Exception {
      final String trace = Log.getStackTraceString(e);
      // A plain substring match on the whole trace, so any frame or message containing the package
      // name counts, e.g. "com.a" also matches "com.ab".
      final boolean isMyCrash = trace.contains(mPackageName);

      if (isMyCrash) {
         // Save the latest crash
         updateCrashInfo();

         if (shouldCrashSilently()) {
            try {
               // Log to checkin
               checkinException(mContext, "DC_ERRORS", "5.1", e);

               // Log to logcat
               e.printStackTrace();

               // Does not return; the process is killed.
               crashSilently();

            } catch (Throwable t) {
               try {
                  // Fail fast
                  Log.e(TAG, "Unable to check in crash information: " + t.toString());
               } catch(Throwable t2) {}

               // Defer to the OS
               throw new Exception("Check-in exception");
            }
         }
         else {
            throw new Exception("Crash normally");
         }
      }
   }

   private static String formatStackTrace(String traceString) {
      String trace = null;

      if (traceString != null) {
         // Shorten to fit in within a max size
         if (traceString.length() > 1500) {
            traceString = traceString.substring(0, 1500);
         }

         try {
            trace = URLEncoder.encode(traceString, "UTF-8");
         } catch (UnsupportedEncodingException e) {
         }
      }
      return trace;

   }

   /**
    * Determines from preferences whether we should crash silently. Always true
    * on production builds regardless of the preferences.
    *
    * @return true - if we should crash silently, false otherwise
    */
   @SuppressWarnings("synthetic-access")
   private boolean shouldCrashSilently() {
      boolean crashSilently = false;

      // Production builds ignore every preference here.
      if (CrashGuard.isProductionBuild()) {
         crashSilently = true;
      } else {
         try {
            final SharedPreferences prefs = getSharedPref();

            // Check to see if the package crash setting is true
            crashSilently = prefs.getBoolean("key_crash_silently", false);
            if (!crashSilently) {

               // Find out if the number of crashes that occurred surpass the
               // silent disable count
               final int silentDisableCrashCount = prefs.getInt("key_max_crash_silent_count", DEFAULT_MAX_SILENT_CRASH_COUNT);
               final List<Long> crashTimes = getRecentCrashTimes();

               // Strictly greater: with the default of 5, the sixth crash within the window,
               // counting this one, is silent.
               if (crashTimes.size() > silentDisableCrashCount) {
                  crashSilently = true;
               }
            }
         } catch (Throwable t) {
            try {
               Log.e(TAG, "Unable to determine if we should crash silently: " + t.toString());
            } catch (Throwable e) {
            }

            // Any error while checking falls back to a normal crash.
            crashSilently = false;
         }
      }

      return crashSilently;
   }

   /**
    * Closes the process after an error without showing the crash dialog
    */
   private void crashSilently() {
      try {
         android.os.Process.killProcess(android.os.Process.myPid());
      } catch (Throwable t) {
      }
      try {
         // Fallback in case killProcess did not end the process.
         System.exit(1);
      } catch (Throwable t) {
      }
   }

   /**
    * Get the SharedPreferences for this package
    *
    * @return the preferences for this package
    */
   private SharedPreferences getSharedPref() {
      // The file is named after the package, so each registered package has separate settings and
      // crash history.
      return mContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
   }

   /**
    * Reads the crash times stored in the shared preferences under the
    * "key_crash_times" key, keeping those within the crash window.
    *
    * @return the recent crash times
    */
   private List<Long> getRecentCrashTimes() {
      final ArrayList<Long> crashTimeList = new ArrayList<Long>();

      final SharedPreferences prefs = getSharedPref();
      final String crashListString = prefs.getString("key_crash_times", null);

      if (crashListString != null) {
         try {
            // The default window is 24 hours.
            final long crashWindow = prefs.getLong("key_crash_window", DateUtils.DAY_IN_MILLIS);
            final long curTime = System.currentTimeMillis();

            JSONArray jsonArrayCrashInfo = new JSONArray(crashListString);
            final int size = jsonArrayCrashInfo.length();
            crashTimeList.ensureCapacity(size);

            for (int idx = 0; idx < size; idx++) {
               final long crashTime = jsonArrayCrashInfo.getLong(idx);

               // Times in the future, e.g. after the clock was set back, are dropped along with
               // those older than the window.
               if ((curTime >= crashTime) &&  ((curTime-crashTime) <= crashWindow)) {
                  crashTimeList.add(crashTime);
               }
            }

         } catch (JSONException e) {
            // Entries parsed before the failure are kept, possibly none, so corrupt data counts as
            // fewer crashes.
            Log.e(TAG, "Corrupt recent crash data for package: " + mPackageName);
            checkinException(mContext, e);
         } catch (Exception e) {
            Log.e(TAG, "Unable to get previous crashes for package: " + mPackageName);
            checkinException(mContext, e);
         }
      }

      return crashTimeList;
   }
}
