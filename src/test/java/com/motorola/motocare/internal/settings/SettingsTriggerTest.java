/*
 * Checks the settings trigger through the broadcasts it sends. On INTENT_TRIGGER_INIT it replies
 * and sends a serialized dump of its settings. A later init sends another dump only once the
 * LastReported time in its preferences is old enough. A change to a watched setting or to the
 * ringer mode sends that setting's key, number and value. A fast-track checkin broadcast that
 * carries a request id also causes a dump. Each test sends broadcasts, runs idle() and then
 * filters the recorded INTENT_TRIGGER intents.
 */
package com.motorola.motocare.internal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import com.motorola.AppTestCase;
import com.motorola.motocare.util.Serializer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SettingsTriggerTest extends AppTestCase {
    /**
     * This is the extra key that the fast-track broadcast carries and that the dump is expected to
     * copy back.
     */
    private static final String REQUEST_ID = "com.motorola.blur.service.blur.checkin.request_id";

    /** The settings trigger's INTENT_TRIGGER broadcasts sent since the last clear. */
    private List<Bundle> triggerStates() {
        List<Bundle> states = new ArrayList<Bundle>();
        // Every INTENT_TRIGGER seen must name SettingsTrigger, and its TRIGGER_STATES bundle is
        // collected in send order.
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            if ("com.motorola.motocare.INTENT_TRIGGER".equals(intent.getAction())) {
                assertEquals("SettingsTrigger", intent.getStringExtra("TRIGGER_NAME"));
                states.add(intent.getBundleExtra("TRIGGER_STATES"));
            }
        }
        return states;
    }

    private void init() throws Exception {
        shadowApp.clearBroadcastIntents();
        // Clearing first means that only the broadcasts this init causes are seen.
        app.sendBroadcast(new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT"));
        idle();
    }

    @Test
    public void initRepliesAndDumpsAllSettingsOnceAWeek() throws Exception {
        Settings.System.putString(app.getContentResolver(), "screen_off_timeout", "60000");
        Settings.System.putString(app.getContentResolver(), "lock_type", "3");
        init();

        boolean replied = false;
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            replied |= "com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY".equals(intent.getAction())
                    && "SettingsTrigger".equals(intent.getStringExtra("TRIGGER_NAME"));
        }
        assertTrue(replied);
        List<Bundle> dumps = triggerStates();
        assertEquals(1, dumps.size());
        List<?> state = (List<?>) Serializer.deSerialize(app, dumps.get(0).getString("initialState"));
        // The dump is a flat list of name, number and value triples, 32 triples in all.
        // screen_off_timeout is the second triple, at 3, 4 and 5, with number "2" and the value
        // put above.
        assertEquals(32 * 3, state.size());
        assertEquals("screen_off_timeout", state.get(3));
        assertEquals("2", state.get(4));
        assertEquals("60000", state.get(5));
        int lockType = state.indexOf("lock_type");
        assertEquals("15", state.get(lockType + 1));
        assertEquals("3", state.get(lockType + 2));
        // vibrate_when_ringing is left out of the dump.
        assertFalse(state.contains("vibrate_when_ringing"));

        init();
        assertTrue(triggerStates().isEmpty());

        // Setting LastReported eight days back makes the next init send a dump again.
        app.getSharedPreferences("SettingTrigger", Context.MODE_PRIVATE).edit()
                .putLong("LastReported", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        init();
        assertEquals(1, triggerStates().size());
    }

    @Test
    public void changeOfWatchedSettingIsSentUrlEncoded() throws Exception {
        init();
        shadowApp.clearBroadcastIntents();
        Settings.System.putString(app.getContentResolver(), "screen_off_timeout", "a b&c\u00e9");
        idle();

        List<Bundle> changes = triggerStates();
        assertEquals(1, changes.size());
        assertEquals("screen_off_timeout", changes.get(0).getString("key"));
        assertEquals(2, changes.get(0).getInt("keyNumber"));
        // The value is URL-encoded as UTF-8: a space becomes +, & becomes %26, and é becomes its
        // two bytes %C3%A9.
        assertEquals("a+b%26c%C3%A9", changes.get(0).getString("value"));
    }

    @Test
    public void ringerModeChangeSendsVibrateStatus() throws Exception {
        init();
        Settings.System.putString(app.getContentResolver(), "vibrate_when_ringing", "1");
        idle();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_SILENT);
        shadowApp.clearBroadcastIntents();
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();

        List<Bundle> changes = triggerStates();
        // Only the newest trigger is checked. It should report the ringer change under the key
        // Settings.System.VIBRATE_ON with number 23.
        Bundle change = changes.get(changes.size() - 1);
        assertEquals("Settings.System.VIBRATE_ON", change.getString("key"));
        assertEquals(23, change.getInt("keyNumber"));
        assertEquals("5", change.getString("value"));
    }

    @Test
    public void absentVibrateWhenRingingCountsAsOff() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        init();
        // notifyChange fires the observer without vibrate_when_ringing ever being put, so the
        // trigger finds it absent and is expected to report "9".
        app.getContentResolver().notifyChange(Settings.System.getUriFor("vibrate_when_ringing"), null);
        idle();

        List<Bundle> changes = triggerStates();
        assertEquals("vibrate_when_ringing", changes.get(changes.size() - 1).getString("key"));
        assertEquals("9", changes.get(changes.size() - 1).getString("value"));
    }

    @Test
    public void fastTrackDumpsSettingsWithItsRequestId() throws Exception {
        shadowApp.clearBroadcastIntents();
        Intent fastTrack = new Intent("com.motorola.android.server.ccecheckin.FAST_TRACK_INITIATED");
        app.sendBroadcast(fastTrack);
        idle();
        // Without the request id extra, the fast-track broadcast sends no dump.
        assertTrue(triggerStates().isEmpty());

        // putExtra changes the same intent, so this second broadcast is the first one plus request
        // id 42.
        app.sendBroadcast(fastTrack.putExtra(REQUEST_ID, 42));
        idle();
        List<Bundle> dumps = triggerStates();
        assertEquals(1, dumps.size());
        assertEquals(42, dumps.get(0).getInt(REQUEST_ID));
        assertTrue(Serializer.deSerialize(app, dumps.get(0).getString("initialState")) instanceof List);
    }
}
