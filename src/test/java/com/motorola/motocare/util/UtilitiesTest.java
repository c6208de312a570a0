/*
 * Checks several utilities. These are Serializer's round trip and the null it returns for input it
 * refuses, and UidDataStats' parcel header check. They also include WordPositionExtractor's word
 * splitting and offsets, and TriggerBuilder's trigger broadcast. Each test builds its input
 * directly and checks the returned values or the recorded broadcast.
 */
package com.motorola.motocare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.util.Base64;

import com.motorola.AppTestCase;
import com.motorola.motocare.internal.UidDataStats;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class UtilitiesTest extends AppTestCase {

    @Test
    public void serializerRoundTripsAndRefusesOtherVersionsAndBadBase64() throws Exception {
        // A null element is included, so the round trip must keep it.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", null, "c"));
        assertEquals(list, Serializer.deSerialize(app, Serializer.serialize(list)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // A stream with 2 as its leading int ahead of the object is expected to come back as null
        // rather than be read.
        out.writeInt(2);
        out.writeObject(list);
        out.close();
        assertNull(Serializer.deSerialize(app,
                Base64.encodeToString(bytes.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP)));
        assertNull(Serializer.deSerialize(app, "not*base64!"));
    }

    @Test
    public void uidDataStatsRefusesWrongMagicOrVersion() {
        Parcel wrongMagic = Parcel.obtain();
        wrongMagic.writeInt(42);
        Parcel wrongVersion = Parcel.obtain();
        wrongVersion.writeInt(1296258372);
        wrongVersion.writeByte((byte) 2);
        for (Parcel parcel : new Parcel[] {wrongMagic, wrongVersion}) {
            // A trailing 0 gives both parcels data past their header, and rewinding to position 0
            // lets createFromParcel read from the start. Each parcel must make it throw
            // BadParcelableException.
            parcel.writeInt(0);
            parcel.setDataPosition(0);
            try {
                UidDataStats.CREATOR.createFromParcel(parcel);
                fail("accepted a parcel in another format");
            } catch (BadParcelableException expected) {
            }
        }
    }

    @Test
    public void wordPositionExtractorFindsWordsAndOffsets() {
        WordPositionExtractor words = new WordPositionExtractor(3);
        // Tabs and spaces both split words. Offsets are inclusive at the start and exclusive at
        // the end, so "ab" spans 2 to 4 and "cd" spans 7 to 9.
        assertEquals(2, words.parseLine("  ab \t cd"));
        assertEquals("ab", words.getWord(0));
        assertEquals(2, words.getStartOffset(0));
        assertEquals(4, words.getEndOffset(0));
        assertEquals("cd", words.getWord(1));
        assertEquals(7, words.getStartOffset(1));
        assertEquals(9, words.getEndOffset(1));

        // The extractor was built for 3 words, so a four-word line reports 3 and the fourth word
        // is dropped.
        assertEquals(3, words.parseLine("one two three four"));
        assertEquals("three", words.getWord(2));
        assertEquals(0, words.parseLine("   "));
    }

    @Test
    public void triggerBuilderSendsNameTimeAndStates() {
        shadowApp.clearBroadcastIntents();
        // The builder's name, time and added states go out on one INTENT_TRIGGER broadcast, with
        // the states in its TRIGGER_STATES bundle.
        new TriggerHelper.TriggerBuilder("SomeTrigger", 1234L).addState("k", "v").send(app);

        Intent sent = shadowApp.getBroadcastIntents().get(0);
        assertEquals("com.motorola.motocare.INTENT_TRIGGER", sent.getAction());
        assertEquals("SomeTrigger", sent.getStringExtra("TRIGGER_NAME"));
        assertEquals(1234L, sent.getLongExtra("TRIGGER_TIME", 0));
        assertEquals("v", sent.getBundleExtra("TRIGGER_STATES").getString("k"));
    }
}
