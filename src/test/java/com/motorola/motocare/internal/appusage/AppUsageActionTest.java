/*
 * Checks that the app usage action, on a perform-action intent, writes each package's launch count
 * and summed foreground time into its action row as a serialized AppUsageData. The test registers
 * a UsageStatsStandIn as the "usagestats" binder service and drives it through resume and pause
 * pairs. It then runs the action's receiver and reads back the first update that the content
 * resolver recorded.
 */
package com.motorola.motocare.internal.appusage;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.android.internal.app.IUsageStats;
import com.android.server.am.UsageStatsStandIn;
import com.motorola.AppTestCase;
import com.motorola.motocare.internal.appusage.AppUsageData.PackageData;
import com.motorola.motocare.util.Serializer;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver.UpdateStatement;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;

public class AppUsageActionTest extends AppTestCase {

    @Test
    public void writesLaunchesAndUsageTimeOfEachPackage() throws Exception {
        UsageStatsStandIn usageStats = new UsageStatsStandIn();
        ShadowServiceManager.addBinderService("usagestats", IUsageStats.class, usageStats);
        ComponentName inbox = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        ComponentName compose = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ComponentName map = new ComponentName("com.example.maps", "com.example.maps.Map");
        usageStats.noteResumeComponent(inbox);
        // Robolectric's SystemClock.sleep moves the clock that elapsedRealtime reads, so each
        // pause adds exactly the slept time. Mail gets 3000 + 1000 = 4000 ms over 2 resumes, and
        // maps gets 5000 ms over 1.
        SystemClock.sleep(3000);
        usageStats.notePauseComponent(inbox);
        usageStats.noteResumeComponent(map);
        SystemClock.sleep(5000);
        usageStats.notePauseComponent(map);
        usageStats.noteResumeComponent(compose);
        SystemClock.sleep(1000);
        usageStats.notePauseComponent(compose);

        new AppUsageAction().onReceive(app, new Intent("com.motorola.motocare.INTENT_PERFORM_ACTION")
                .putExtra("ACTION_ID", 9L));

        UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(Uri.parse("content://com.motorola.motocare.provider/Action/9"), update.getUri());
        AppUsageData usage = (AppUsageData) Serializer.deSerialize(app,
                update.getContentValues().getAsString("data"));
        List<PackageData> packages = usage.getUsageData();
        assertEquals(2, packages.size());
        assertEquals("com.example.mail", packages.get(0).mPackageName);
        assertEquals(2, packages.get(0).mLaunchCount);
        assertEquals(4000, packages.get(0).mUsageTime);
        assertEquals("com.example.maps", packages.get(1).mPackageName);
        assertEquals(1, packages.get(1).mLaunchCount);
        assertEquals(5000, packages.get(1).mUsageTime);
    }
}
