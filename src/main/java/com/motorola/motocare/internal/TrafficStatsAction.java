/*
 * Answers the perform-action broadcast with traffic totals for each uid. It reads the detailed
 * network stats and sums bytes and packets of the untagged entries per uid into a map. It returns
 * that map wrapped in UidDataStats, parceled and Base64-encoded by Parceler.
 */
package com.motorola.motocare.internal;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkStats;
import android.util.Log;

import com.android.internal.net.NetworkStatsFactory;
import com.motorola.motocare.util.Parceler;

import java.io.IOException;
import java.util.HashMap;

public class TrafficStatsAction extends ActionReceiver {

    private static final String TAG = "MC_" + TrafficStatsAction.class.getSimpleName();

    public TrafficStatsAction() {
        super(TAG);
    }

    @Override
    protected String getActionData(long timeMs, Context context, Intent intent) {
        NetworkStats stats;
        try {
            stats = new NetworkStatsFactory().readNetworkStatsDetail();
        } catch (IOException e) {
            Log.e(TAG, "problem reading network stats", e);
            // Returning null makes ActionReceiver skip the content update.
            return null;
        }

        HashMap<Integer, UidDataStats.Stats> uidMap = new HashMap<Integer, UidDataStats.Stats>();

        NetworkStats.Entry entry = null;
        int size = stats.size();
        for (int i = 0; i < size; i++) {
            // The entry object is passed back in and reused for every row.
            entry = stats.getValues(i, entry);
            // Only entries with tag 0 are summed; rows with any other tag are skipped.
            if (entry.tag != 0) {
                continue;
            }
            UidDataStats.Stats uidStats = uidMap.get(entry.uid);
            if (uidStats == null) {
                uidStats = new UidDataStats.Stats();
                uidMap.put(entry.uid, uidStats);
            }
            // Every row for a uid adds to its totals, so rows of 100 and 200 rxBytes for one uid
            // give 300.
            uidStats.rxBytes += entry.rxBytes;
            uidStats.rxPackets += entry.rxPackets;
            uidStats.txBytes += entry.txBytes;
            uidStats.txPackets += entry.txPackets;
        }

        return Parceler.parcel(new UidDataStats(uidMap));
    }

}
