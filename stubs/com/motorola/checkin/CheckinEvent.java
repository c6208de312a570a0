/*
 * Stand-in for the device maker's checkin event, which no registry serves. It holds only the
 * members this app calls: an event with a tag, a name, a version and named values, published as
 * one row of the device's checkin provider.
 */
package com.motorola.checkin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class CheckinEvent {
    /** The device's checkin provider, which takes one row per published event. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.checkin/events");

    private final String mTag;
    private final String mName;
    private final String mVersion;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public CheckinEvent(String tag, String name, String version) {
        mTag = tag;
        mName = name;
        mVersion = version;
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    /** Inserts the event, its values as columns of their own, into the checkin provider. */
    public void publish(ContentResolver resolver) {
        ContentValues row = new ContentValues();
        row.put("tag", mTag);
        row.put("name", mName);
        row.put("version", mVersion);
        for (Map.Entry<String, String> value : mValues.entrySet()) {
            row.put(value.getKey(), value.getValue());
        }
        resolver.insert(CONTENT_URI, row);
    }
}
