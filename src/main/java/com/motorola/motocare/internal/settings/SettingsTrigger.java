/*
 * Watches a fixed list of System, Secure and Motorola settings and broadcasts each change as an
 * INTENT_TRIGGER intent stamped with this trigger's name and time. An INTENT_TRIGGER_INIT
 * broadcast runs handleInit, which registers one ContentObserver per entry in sSettings, replies
 * with INTENT_TRIGGER_INIT_REPLY, sends a full dump of flagged settings if none was recorded in
 * the past week, and registers a fresh receiver for ringer-mode changes. The ringer mode and the
 * vibrate_when_ringing flag sit in static fields shared by those observers and receivers, and
 * getVibrateStatus folds them into one reported code. FastTrackReceiver calls dumpFullSettings
 * directly with a request id.
 */
package com.motorola.motocare.internal.settings;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.android.provider.MotorolaSettings;
import com.motorola.crashguard.CrashGuard;
import com.motorola.crashguard.CrashHandler;
import com.motorola.motocare.internal.MotoCareIntApp;
import com.motorola.motocare.util.MotoCareTextUtils;
import com.motorola.motocare.util.Serializer;

import java.util.LinkedList;

/**
 * Class that registers listeners on a set of settings and reports their changes as triggers.
 */
public class SettingsTrigger extends BroadcastReceiver {

    private static final String TAG = "MC_" + SettingsTrigger.class.getSimpleName();

    /**
     * Put on every outgoing intent by getIntent, so receivers can tell which trigger sent it.
     */
    public static final String TRIGGER_NAME = SettingsTrigger.class.getSimpleName();

    /**
     * A local Setting object implementation for settings on the Secure table.
     */
    private static final class SecureSetting extends Setting {
        private SecureSetting(int index, String key, boolean includeInFullDump)
                throws IllegalArgumentException {
            super(index, key, includeInFullDump);
        }

        /**
         * Both lookups go to Settings.Secure, so the observed URI and the value read always come
         * from the same table.
         */
        @Override
        public Uri getUriFor(String key) {
            return Settings.Secure.getUriFor(key);
        }

        @Override
        public String get(ContentResolver resolver, String key) {
            return Settings.Secure.getString(resolver, key);
        }
    }

    /**
     * A local Setting object implementation for settings on the System table.
     */
    private static final class SystemSetting extends Setting {
        private SystemSetting(int index, String key, boolean includeInFullDump)
                throws IllegalArgumentException {
            super(index, key, includeInFullDump);
        }

        @Override
        public Uri getUriFor(String key) {
            return Settings.System.getUriFor(key);
        }

        @Override
        public String get(ContentResolver resolver, String key) {
            return Settings.System.getString(resolver, key);
        }
    }

    /**
     * A local Setting object implementation for Motorola-specific settings.
     */
    private static final class MotorolaSetting extends Setting {
        private MotorolaSetting(int index, String key, boolean includeInFullDump)
                throws IllegalArgumentException {
            super(index, key, includeInFullDump);
        }

        /**
         * Lookups go through MotorolaSettings instead of the platform tables, so these keys are
         * watched and read in that provider.
         */
        @Override
        public Uri getUriFor(String key) {
            return MotorolaSettings.getUriFor(key);
        }

        @Override
        public String get(ContentResolver resolver, String key) {
            return MotorolaSettings.getString(resolver, key);
        }
    }

    /**
     * Setting object pairing a setting's reported index with its database key.
     */
    private abstract static class Setting {
        /**
         * Reported as keyNumber and in the full dump; the values in sSettings are not contiguous
         * and 23 is used by two entries.
         */
        private final int mIndex;
        private final String mKey;
        /**
         * When false the setting is still observed for changes but left out of dumpFullSettings.
         */
        private final boolean mIncludeInFullDump;

        private Setting(int index, String key, boolean includeInFullDump) throws
                IllegalArgumentException {
            // Every instance is built in the static sSettings initializer, so a bad entry here
            // throws during class initialization and the whole class fails to load.
            if (index <= 0 || key == null || key.isEmpty()) {
                throw new IllegalArgumentException("Invalid params!");
            }
            mIndex = index;
            mKey = key;
            mIncludeInFullDump = includeInFullDump;
        }

        abstract Uri getUriFor(String key);

        /**
         * Returns the raw string stored for the key, or null when the setting is absent.
         */
        abstract String get(ContentResolver resolver, String key);
    }

    /**
     * Monitored settings; those flagged true are also included in the full settings dump.
     */
    static final Setting[] sSettings = {
            new SystemSetting(1, "wifi_sleep_policy", true),
            new SystemSetting(2, "screen_off_timeout", true),
            new SystemSetting(3, "airplane_mode_on", true),
            new SystemSetting(4, "auto_time", true),
            new SystemSetting(5, "screen_brightness_mode", true),
            new SystemSetting(6, "vibrate_in_silent", true),
            new SystemSetting(7, "haptic_feedback_enabled", true),
            new SystemSetting(8, "accelerometer_rotation", true),
            new SecureSetting(9, "backup_enabled", true),
            new SecureSetting(10, "wifi_on", true),
            new SecureSetting(11, "background_data", true),
            new SecureSetting(12, "data_roaming", true),
            new SecureSetting(13, "wifi_networks_available_notification_on", true),
            new SecureSetting(14, "default_input_method", true),
            new MotorolaSetting(15, "lock_type", true),
            new MotorolaSetting(17, "double_tap", true),
            new MotorolaSetting(18, "is_talkback_on", true),
            new SecureSetting(19, "accessibility_enabled", true),
            new SecureSetting(20, "enabled_accessibility_services", true),
            new SecureSetting(21, "mobile_data", true),
            new SystemSetting(22, "dtmf_tone", true),
            new SystemSetting(23, "vibrate_on", true),
            new SystemSetting(23, "vibrate_when_ringing", false),
            new MotorolaSetting(31, "tts_caller_id_readout", true),
            new SystemSetting(32, "screen_brightness", true),
            new SecureSetting(34, "bluetooth_on", true),
            new SecureSetting(35, "location_providers_allowed", true),
            new SystemSetting(36, "auto_replace", true),
            new SystemSetting(37, "window_animation_scale", true),
            new MotorolaSetting(38, "wifi_offload_flag", true),
            new MotorolaSetting(39, "power_saver_enabled", true),
            new MotorolaSetting(40, "flag_allow_access_only_for_this_trip", true),
            new SecureSetting(41, "preferred_network_mode", true)
    };

    /**
     * Holds an AudioManager RINGER_MODE_* value; written by handleInit and by every ringer-mode
     * broadcast, read only by getVibrateStatus.
     */
    private static int sSilentVibrateLoudSetting;
    /**
     * Mirrors vibrate_when_ringing, with an absent or "0" value counted as off.
     */
    private static boolean sVibrateWhenRinging = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
        CrashHandler ch = CrashGuard.getCrashHandler(context, MotoCareIntApp.CRASH_PACKAGE_NAME);
        if (ch != null && !ch.isAllowedToRun()) {
            Log.e(TAG, "Not allowed to run due to too many crashes.");
        } else if (intent != null) {
            String action = intent.getAction();
            if (action == null) {
                return;
            } else if (action.equals("com.motorola.motocare.INTENT_TRIGGER_INIT")) {
                handleInit(context.getApplicationContext());
            } else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                AudioManager audioManager = (AudioManager) context.getSystemService(
                        Context.AUDIO_SERVICE);
                int currentRingerMode = audioManager.getRingerMode();

                // The reported key is the VIBRATE_ON label, but the number comes from
                // sSettings[22], which is vibrate_when_ringing by array position (index 23, shared
                // with vibrate_on); reordering sSettings changes what this reads.
                Intent trigger = getIntent("com.motorola.motocare.INTENT_TRIGGER");
                Bundle b = new Bundle();

                b.putString("key", "Settings.System.VIBRATE_ON");
                b.putInt("keyNumber", sSettings[22].mIndex);

                // Must be stored before getVibrateStatus runs on the next line, or the status
                // would reflect the previous ringer mode.
                sSilentVibrateLoudSetting = currentRingerMode;
                b.putString("value", getVibrateStatus());
                trigger.putExtra("TRIGGER_STATES", b);
                context.sendBroadcast(trigger);
            }
        }
    }

    private static long getLastFullSettingsDumpTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SettingTrigger",
                Context.MODE_PRIVATE);
        // -1 means no full dump has ever been recorded on this device.
        return prefs.getLong("LastReported", -1);
    }

    private static void updateLastFullSettingsDumpTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SettingTrigger",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putLong("LastReported", System.currentTimeMillis());
        editPrefs.apply();
    }

    private static boolean isBootupFullSettingsDumpRequired(Context context) {
        boolean fullDumpRequired = false;
        long currentTimestamp = System.currentTimeMillis();

        long lastTimestamp = getLastFullSettingsDumpTime(context);
        // Dump again if never done or if more than a week has passed
        if (lastTimestamp == -1 ||
                Math.abs(currentTimestamp - lastTimestamp) > DateUtils.WEEK_IN_MILLIS) {
            fullDumpRequired = true;
        }
        return fullDumpRequired;
    }

    private static void dumpFullSettings(Context context) {
        dumpFullSettings(context, -1);
    }

    /**
     * A fastTrackRequestId of -1 means the dump was not requested by fast track, so no request id
     * is attached.
     */
    static final void dumpFullSettings(Context context, int fastTrackRequestId) {
        // Dump all settings flagged for the full dump
        LinkedList<String> state = new LinkedList<String>();
        final ContentResolver resolver = context.getContentResolver();
        for (Setting setting: sSettings) {
            if (setting.mIncludeInFullDump) {
                // The value may be null for an absent setting and is added as is, without the URL
                // encoding the change observers apply.
                String value = setting.get(resolver, setting.mKey);

                // The list is flat triples of key, index, value, for example "wifi_sleep_policy",
                // "1", then its stored value.
                state.add(setting.mKey);
                state.add(String.valueOf(setting.mIndex));
                state.add(value);
            }
        }
        Intent trigger = getIntent("com.motorola.motocare.INTENT_TRIGGER");
        Bundle b = new Bundle();
        if (fastTrackRequestId != -1) {
            b.putInt("com.motorola.blur.service.blur.checkin.request_id", fastTrackRequestId);
        }
        b.putString("initialState", Serializer.serialize(state));
        trigger.putExtra("TRIGGER_STATES", b);
        // The dump time is saved after every dump, fast-track ones included, so a fast-track dump
        // also postpones the next weekly boot dump.
        context.sendBroadcast(trigger);

        // Update SharedPreferences
        updateLastFullSettingsDumpTime(context);
    }

    private static void handleInit(final Context context) {
        // Handler() binds to the calling thread's Looper, so the observers' onChange calls run on
        // the thread that ran init.
        Handler handler = new Handler();

        final ContentResolver resolver = context.getContentResolver();
        // The vibrate status starts from the current ringer mode and vibrate-when-ringing setting.
        sSilentVibrateLoudSetting = ((AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE)).getRingerMode();
        // sSettings[22] is the vibrate_when_ringing entry, read here so the first status report
        // already reflects the current flag.
        String vibrateWhenRinging = sSettings[22].get(resolver, sSettings[22].mKey);
        sVibrateWhenRinging = vibrateWhenRinging != null && !vibrateWhenRinging.equals("0");
        // Every entry gets an observer, including vibrate_when_ringing, which is left out of the
        // full dump.
        for (final Setting setting: sSettings) {
            ContentObserver settingsObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    Intent trigger = getIntent("com.motorola.motocare.INTENT_TRIGGER");
                    Bundle b = new Bundle();

                    b.putString("key", setting.mKey);
                    b.putInt("keyNumber", setting.mIndex);

                    String settingValue = setting.get(resolver, setting.mKey);
                    // A change to vibrate_when_ringing is reported as the combined ringer/vibrate
                    // code instead of its raw value.
                    if (setting.mKey.equals("vibrate_when_ringing")) {
                        // An absent setting is off, Android's default.
                        if (settingValue == null || settingValue.equals("0")){
                            sVibrateWhenRinging = false;
                        }else{
                            sVibrateWhenRinging = true;
                        }
                        b.putString("value", getVibrateStatus());
                    } else {
                        b.putString("value",
                                MotoCareTextUtils.getUrlEncodedString(settingValue));
                    }
                    trigger.putExtra("TRIGGER_STATES", b);
                    context.sendBroadcast(trigger);
                }
            };
            Uri settingUri = setting.getUriFor(setting.mKey);
            // notifyForDescendants is false, so only changes to this exact setting URI fire the
            // observer.
            resolver.registerContentObserver(settingUri, false, settingsObserver);
        }

        Intent replyTrigger = getIntent("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY");
        context.sendBroadcast(replyTrigger);
        // The full dump comes after the init reply, and only when the weekly check in
        // isBootupFullSettingsDumpRequired passes.
        if (isBootupFullSettingsDumpRequired(context)) {
            dumpFullSettings(context);
        }

        // silent/vibrate/loud
        SettingsTrigger silentVibrateLoudTrigger = new SettingsTrigger();
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Registered on the application context, so this receiver keeps getting
        // RINGER_MODE_CHANGED_ACTION after the current broadcast ends and runs the ringer branch
        // of onReceive.
        context.getApplicationContext().registerReceiver(silentVibrateLoudTrigger, filter);

    }

    // Maps the ringer mode and the vibrate-when-ringing flag to a reported status code
    private static String getVibrateStatus(){
        // Any ringer mode other than silent or normal, such as vibrate, leaves the empty string;
        // silent gives "5" or "10" and normal gives "6" or "9", depending on the flag.
        String state = "";
        if (sSilentVibrateLoudSetting == AudioManager.RINGER_MODE_SILENT){
            if (sVibrateWhenRinging){
                state = "5";
            } else
                state = "10";
        } else if (sSilentVibrateLoudSetting == AudioManager.RINGER_MODE_NORMAL){
            if (sVibrateWhenRinging){
                state = "6";
            } else
                state = "9";
        }

        return state;
    }

    /**
     * Every trigger and reply intent carries the trigger name and the send time in milliseconds.
     */
    static private Intent getIntent(String action) {
        Intent i = new Intent(action);
        i.putExtra("TRIGGER_NAME", TRIGGER_NAME);
        i.putExtra("TRIGGER_TIME", System.currentTimeMillis());
        return i;
    }
}
