/*
 * Checks what MotoCareIntApp does on start, using the broadcasts, service starts and bindings that
 * Robolectric records while it creates the app before each test. A second onCreate() is run with
 * CrashGuard refusing, to show that start announces nothing then. An init broadcast checks that
 * the two framework-event triggers answer under their names.
 */
package com.motorola.motocare.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.motorola.AppTestCase;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MotoCareIntAppTest extends AppTestCase {

    @Test
    public void startAnnouncesTriggersStartsServiceAndBindsHost() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        // Exactly three ready broadcasts go out in a fixed order. Each one names the trigger and
        // its full class, and all of them carry the same app package.
        assertEquals(3, sent.size());
        String[] names = {"PauseResumeTrigger", "ProcessKillTrigger", "SettingsTrigger"};
        String[] classes = {"com.motorola.motocare.internal.frameworkevents.PauseResumeTrigger",
                "com.motorola.motocare.internal.frameworkevents.ProcessKillTrigger",
                "com.motorola.motocare.internal.settings.SettingsTrigger"};
        for (int i = 0; i < 3; i++) {
            Intent ready = sent.get(i);
            assertEquals("com.motorola.motocare.INTENT_TRIGGER_READY", ready.getAction());
            assertEquals(names[i], ready.getStringExtra("TRIGGER_NAME"));
            assertEquals(classes[i], ready.getStringExtra("TRIGGER_FULL_CLASS"));
            assertEquals("com.motorola.motocare.internal", ready.getStringExtra("APP_PACKAGE"));
        }
        assertEquals(MotoCareIntService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
    }

    @Test
    public void startAnnouncesNothingWhereCrashGuardForbidsRunning() throws Exception {
        // Ten crashes a second old are enough to block the second onCreate(). The broadcasts from
        // the first creation are cleared first, so only the second call's output is checked.
        JSONArray crashTimes = new JSONArray();
        for (int i = 0; i < 10; i++) {
            crashTimes.put(System.currentTimeMillis() - 1000);
        }
        app.getSharedPreferences(MotoCareIntApp.CRASH_PACKAGE_NAME, Context.MODE_PRIVATE).edit()
                .putString("key_crash_times", crashTimes.toString()).commit();
        shadowApp.clearBroadcastIntents();

        app.onCreate();

        assertTrue(shadowApp.getBroadcastIntents().isEmpty());
    }

    @Test
    public void newTriggersAnswerInitUnderTheirNames() throws Exception {
        shadowApp.clearBroadcastIntents();
        // The init request reaches both triggers through their manifest filters. idle() runs the
        // main looper and the background work before the replies are read.
        app.sendBroadcast(new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT"));
        idle();

        List<String> replies = new ArrayList<String>();
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            if ("com.motorola.motocare.INTENT_TRIGGER_INIT_REPLY".equals(intent.getAction())) {
                replies.add(intent.getStringExtra("TRIGGER_NAME"));
            }
        }
        assertTrue(replies.contains("PauseResumeTrigger"));
        assertTrue(replies.contains("ProcessKillTrigger"));
    }
}
