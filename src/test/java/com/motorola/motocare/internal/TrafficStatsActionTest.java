/*
 * Drives TrafficStatsAction with a temporary stats file named through a system property, then
 * decodes the content update it writes. The data column is Base64 of a marshalled Parcel: a fixed
 * leading int, a byte, a count, and per-uid entries of four longs. A second test checks that a
 * missing ACTION_ID or a missing file writes nothing.
 */
package com.motorola.motocare.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;

import com.motorola.AppTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver.UpdateStatement;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

public class TrafficStatsActionTest extends AppTestCase {

    @After
    public void forgetStatsFile() {
        // Clears the property so that a later test does not read this test's file.
        System.clearProperty("xt_qtaguid.stats");
    }

    private void writeStats(String rows) throws Exception {
        File stats = File.createTempFile("xt_qtaguid", ".stats");
        stats.deleteOnExit();
        FileWriter writer = new FileWriter(stats);
        writer.write("idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes"
                + " tx_packets rx_tcp_bytes\n" + rows);
        writer.close();
        System.setProperty("xt_qtaguid.stats", stats.getPath());
    }

    private void perform(Intent intent) throws Exception {
        new TrafficStatsAction().onReceive(app, intent);
        idle();
    }

    @Test
    public void writesUntaggedTotalsPerUid() throws Exception {
        // Untagged rows for uid 10001 on both interfaces and counter sets are summed: rx 100 + 50
        // = 150, rx packets 1 + 2 = 3, tx 10 + 20 = 30, tx packets 1 + 2 = 3. The tagged row of
        // 999s is left out.
        writeStats("2 wlan0 0x0 10001 0 100 1 10 1 0\n"
                + "3 rmnet0 0x0 10001 1 50 2 20 2 0\n"
                + "4 wlan0 0x2a00000000 10001 0 999 9 999 9 0\n"
                + "5 wlan0 0x0 10002 0 7 1 3 1 0\n");
        perform(new Intent("com.motorola.motocare.INTENT_PERFORM_ACTION").putExtra("ACTION_ID", 5L));

        assertEquals(1, resolver.getUpdateStatements().size());
        UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(Uri.parse("content://com.motorola.motocare.provider/Action/5"), update.getUri());
        // Decoded without wrapping or padding, as the data column is written.
        byte[] bytes = Base64.decode(update.getContentValues().getAsString("data"),
                Base64.NO_WRAP | Base64.NO_PADDING);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        // The fixed leading int and a byte of 1 come first, followed by the entry count.
        assertEquals(1296258372, parcel.readInt());
        assertEquals(1, parcel.readByte());
        Map<Integer, String> totals = new HashMap<Integer, String>();
        for (int size = parcel.readInt(); size > 0; size--) {
            totals.put(parcel.readInt(), parcel.readLong() + " " + parcel.readLong() + " "
                    + parcel.readLong() + " " + parcel.readLong());
        }
        assertEquals(2, totals.size());
        assertEquals("150 3 30 3", totals.get(10001));
        assertEquals("7 1 3 1", totals.get(10002));
    }

    @Test
    public void writesNothingWithoutActionIdOrStatsFile() throws Exception {
        writeStats("2 wlan0 0x0 10001 0 100 1 10 1 0\n");
        // The first call has no ACTION_ID; the second has one but points at a path that does not
        // exist. Neither call leads to an update.
        perform(new Intent("com.motorola.motocare.INTENT_PERFORM_ACTION"));
        System.setProperty("xt_qtaguid.stats", "/nonexistent/xt_qtaguid/stats");
        perform(new Intent("com.motorola.motocare.INTENT_PERFORM_ACTION").putExtra("ACTION_ID", 5L));

        assertTrue(resolver.getUpdateStatements().isEmpty());
    }
}
