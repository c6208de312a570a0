/*
 * Stand-in for Android's com.android.internal.net.NetworkStatsFactory. Android 4.1's class throws
 * no IOException, which TrafficStatsAction catches, and it fills its result with
 * NetworkStats.addValues, which SDK 35 lacks. This one reads the kernel's per-uid traffic counters
 * in the xt_qtaguid stats format from /proc/net/xt_qtaguid/stats, or from the file that the system
 * property xt_qtaguid.stats names, and builds the NetworkStats with members that both 4.1 and
 * SDK 35 have.
 */
package com.android.internal.net;

import android.net.NetworkStats;
import android.os.SystemClock;

import com.motorola.motocare.util.FileUtils;
import com.motorola.motocare.util.WordPositionExtractor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class NetworkStatsFactory {
    private static final String STATS_FILE = "/proc/net/xt_qtaguid/stats";

    /**
     * One entry per row: idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes
     * tx_packets ..., the tag being the high 32 bits of acct_tag_hex. A missing or unreadable file
     * throws IOException.
     */
    public NetworkStats readNetworkStatsDetail() throws IOException {
        final NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), 24);
        final NetworkStats.Entry entry = new NetworkStats.Entry();
        final WordPositionExtractor words = new WordPositionExtractor(9);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(System.getProperty("xt_qtaguid.stats",
                    STATS_FILE)));
            // The first line names the columns.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                if (words.parseLine(line) < 9) {
                    throw new IOException("Short stats line: " + line);
                }
                entry.iface = words.getWord(1);
                entry.tag = (int) (Long.parseUnsignedLong(words.getWord(2).substring(2), 16) >>> 32);
                entry.uid = Integer.parseInt(words.getWord(3));
                entry.set = Integer.parseInt(words.getWord(4));
                entry.rxBytes = Long.parseLong(words.getWord(5));
                entry.rxPackets = Long.parseLong(words.getWord(6));
                entry.txBytes = Long.parseLong(words.getWord(7));
                entry.txPackets = Long.parseLong(words.getWord(8));
                stats.combineValues(entry);
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad stats line", e);
        } finally {
            FileUtils.safeClose(reader);
        }
        return stats;
    }
}
