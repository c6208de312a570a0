package com.motorola.crashguard;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles crash detection and request for crash logging for registered packages
 */
public class CrashGuard {
   private static final String TAG = CrashGuard.class.getSimpleName();

   /**
    * Any build type other than userdebug or eng counts as production, where crashes in a
    * registered package are always silent.
    */
   private static final boolean IS_PRODUCTION_BUILD = !"userdebug".equals(Build.TYPE) && !"eng".equals(Build.TYPE);

   private static final Map<String, CrashHandler> sCrashHandlerMap = new HashMap<String, CrashHandler>();
   /**
    * Captured before the static block below installs CrashGuard's own handler, so every crash can
    * still be passed on to the previous default handler.
    */
   private static final Thread.UncaughtExceptionHandler sDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
   private static long sBootTime;
   static {
      // Make this the default exception handler
      Thread.setDefaultUncaughtExceptionHandler(new CrashGuardExceptionHandler());
   }

   /**
    * Returns a {@link CrashHandler} to manage the behavior of this package in
    * the event of an unhandled exception.
    *
    * @param context
    *            - can be any valid Context
    * @param packageName
    *            - name of the package that should be managed
    * @return the handler for the package
    * @throws {@link IllegalArgumentException} if context or packageName are
    *         null or empty
    */
   public static CrashHandler getCrashHandler(Context context, String packageName) throws IllegalArgumentException {

      if ((context == null) || (packageName == null) || packageName.isEmpty()) {
         throw new IllegalArgumentException("Context and package name cannot be null");
      }

      // One handler per package name for the life of the process; later calls return the first
      // handler, built from the Context given then.
      if (!sCrashHandlerMap.containsKey(packageName)) {
         sCrashHandlerMap.put(packageName, new CrashHandler(context, packageName));
      }

      return sCrashHandlerMap.get(packageName);
   }


   /**
    * Retrieves the kernel boot time from /proc/stat, falling back to an
    * estimate from the system clocks.
    *
    * @return the boot time in milliseconds since the epoch, identifying the current boot
    */
   static long getBootTime() {
      // Zero means not read yet; once set, the value is reused by every later call in this
      // process.
      if (sBootTime == 0) {
         try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));

            String line = null;
            final int segmentBootTime = 1;

            try {
               // Iterate over the stats file
               for (int i = 0; i < 100; i++) {
                  line = reader.readLine();
                  if (line != null) {
                     // Look for a line starting with "btime"
                     if (line.startsWith("btime")) {
                        line = Normalizer.normalize(line, Normalizer.Form.NFKC);
                        // The value must be the second space-separated field, in seconds, e.g.
                        // "btime 12345" gives 12345000 ms.
                        sBootTime = Long.parseLong(line.split(" ")[segmentBootTime]) * 1000L;
                        break;
                     }
                  } else {
                     break;
                  }
               }
            } finally {
               if (reader != null) {
                  reader.close();
               }
            }
         } catch (Exception e) {
            Log.e(TAG, "Unable to get kernel boot time: " + e.toString());
         }

         if (sBootTime == 0) {
            // Last resort is to use the real time and the systemClock
            sBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
         }
      }

      return sBootTime;
   }

   static boolean isProductionBuild() {
      return IS_PRODUCTION_BUILD;
   }

   /**
    * Custom {@link Thread.UncaughtExceptionHandler} to catch non-UI crashes and handle
    * them.
    */
   private static class CrashGuardExceptionHandler implements Thread.UncaughtExceptionHandler {
      @Override
      @SuppressWarnings("synthetic-access")
      public void uncaughtException(Thread thread, Throwable ex) {
         // A handler that wants a normal crash throws, which ends the loop; the catch then passes
         // the crash to the previous default handler, so later handlers are not consulted.
         try {
            final Collection<CrashHandler> crashHandlers = sCrashHandlerMap.values();
            for (CrashHandler crashHandler : crashHandlers) {

               // Check to see if this crash was in the handlers package
               crashHandler.handleException(thread, ex);
            }
            // Only reached when no handler threw or killed the process.
            sDefaultCrashHandler.uncaughtException(thread, ex);

         } catch (Throwable e) {
            sDefaultCrashHandler.uncaughtException(thread, ex);
         }
      }
   }
}
