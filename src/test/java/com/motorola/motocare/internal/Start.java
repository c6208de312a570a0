/*
 * Prints, in four sections, the broadcasts sent at start, the replies to one init request, and the
 * row each of two actions writes through the content resolver. Both actions are driven with fixed
 * inputs: a small stats file for traffic, and resume and pause calls for usage.
 */
package com.motorola.motocare.internal;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.android.internal.app.IUsageStats;
import com.android.server.am.UsageStatsStandIn;
import com.motorola.AppTestCase;
import com.motorola.motocare.internal.appusage.AppUsageAction;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * The start: Robolectric creates MotoCareIntApp from the manifest; this plays the host app once
 * and prints what comes back. Run it with: mvn -B -q test -Dtest=Start
 */
public class Start extends AppTestCase {

    @Test
    public void run() throws Exception {
        System.out.println("== Broadcasts sent at start");
        print(shadowApp.getBroadcastIntents(), 0);

        System.out.println("== Answers to INTENT_TRIGGER_INIT");
        // The init request just sent is recorded too, so printing from sent + 1 shows only the
        // replies.
        int sent = shadowApp.getBroadcastIntents().size();
        app.sendBroadcast(new Intent("com.motorola.motocare.INTENT_TRIGGER_INIT"));
        idle();
        print(shadowApp.getBroadcastIntents(), sent + 1);

        System.out.println("== TrafficStatsAction, ACTION_ID 7");
        File stats = File.createTempFile("xt_qtaguid", ".stats");
        stats.deleteOnExit();
        FileWriter writer = new FileWriter(stats);
        // A header and four rows: two counter sets plus one tagged row for uid 10001 on wlan0, and
        // one untagged row for uid 10002 on rmnet0.
        writer.write("idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets\n"
                + "2 wlan0 0x0 10001 0 1000 10 500 5\n"
                + "3 wlan0 0x0 10001 1 200 2 100 1\n"
                + "4 wlan0 0x100000000 10001 0 900 9 400 4\n"
                + "5 rmnet0 0x0 10002 0 3000 30 1500 15\n");
        writer.close();
        // The action finds the temporary file through this system property.
        System.setProperty("xt_qtaguid.stats", stats.getPath());
        // The host names the receiver. Robolectric would also hand such a broadcast to every
        // receiver whose filter has its action, so the named receiver is called as Android does.
        new TrafficStatsAction().onReceive(app, performAction(7));
        idle();
        printRow();

        System.out.println("== AppUsageAction, ACTION_ID 8");
        // Registered as the usagestats binder service, then fed mail for 3 s and 1 s and maps for
        // 5 s as measured by SystemClock.
        UsageStatsStandIn usageStats = new UsageStatsStandIn();
        ShadowServiceManager.addBinderService("usagestats", IUsageStats.class, usageStats);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        usageStats.noteResumeComponent(mail);
        SystemClock.sleep(3000);
        usageStats.notePauseComponent(mail);
        usageStats.noteResumeComponent(maps);
        SystemClock.sleep(5000);
        usageStats.notePauseComponent(maps);
        usageStats.noteResumeComponent(mail);
        SystemClock.sleep(1000);
        usageStats.notePauseComponent(mail);
        // Called directly with ACTION_ID 8, in the same way as TrafficStatsAction above.
        new AppUsageAction().onReceive(app, performAction(8));
        printRow();
    }

    private static Intent performAction(long actionId) {
        return new Intent("com.motorola.motocare.INTENT_PERFORM_ACTION")
                .putExtra("ACTION_ID", actionId);
    }

    private void printRow() {
        List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
        // Takes the newest update statement, which is the row the last action wrote, and prints
        // its URI with the data column.
        ShadowContentResolver.UpdateStatement row = updates.get(updates.size() - 1);
        System.out.println(row.getUri() + " data=" + row.getContentValues().getAsString("data"));
    }

    private static void print(List<Intent> intents, int from) {
        // Each intent from index from onward is printed as its action followed by key=value pairs
        // for its extras.
        for (Intent intent : intents.subList(from, intents.size())) {
            Bundle extras = intent.getExtras();
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : extras.keySet()) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
