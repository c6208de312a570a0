/*
 * Stand-in for the device's usage stats service ("usagestats"), which the framework runs and no
 * registry serves apart from it. It keeps, per package, the launches and the time between a
 * component's resume and its pause. Tests and the start register it with
 * ShadowServiceManager.addBinderService("usagestats", IUsageStats.class, standIn).
 */
package com.android.server.am;

import android.content.ComponentName;
import android.os.SystemClock;

import com.android.internal.app.IUsageStats;
import com.android.internal.os.PkgUsageStats;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UsageStatsStandIn extends IUsageStats.Stub {
    private final Map<String, PkgUsageStats> mStats = new LinkedHashMap<String, PkgUsageStats>();
    private final Map<String, Long> mResumeTimes = new HashMap<String, Long>();

    @Override
    public synchronized void noteResumeComponent(ComponentName componentName) {
        String pkg = componentName.getPackageName();
        statsFor(pkg).launchCount++;
        mResumeTimes.put(pkg, SystemClock.elapsedRealtime());
    }

    @Override
    public synchronized void notePauseComponent(ComponentName componentName) {
        String pkg = componentName.getPackageName();
        Long resumeTime = mResumeTimes.remove(pkg);
        if (resumeTime != null) {
            statsFor(pkg).usageTime += SystemClock.elapsedRealtime() - resumeTime;
        }
    }

    @Override
    public void noteLaunchTime(ComponentName componentName, int millis) {
    }

    @Override
    public PkgUsageStats getPkgUsageStats(ComponentName componentName) {
        return null;
    }

    @Override
    public synchronized PkgUsageStats[] getAllPkgUsageStats() {
        PkgUsageStats[] all = new PkgUsageStats[mStats.size()];
        int i = 0;
        for (PkgUsageStats stats : mStats.values()) {
            all[i++] = new PkgUsageStats(stats);
        }
        return all;
    }

    private PkgUsageStats statsFor(String pkg) {
        PkgUsageStats stats = mStats.get(pkg);
        if (stats == null) {
            stats = new PkgUsageStats(pkg, 0, 0, new HashMap<String, Long>());
            mStats.put(pkg, stats);
        }
        return stats;
    }
}
