/*
 * Stand-in for the device maker's own settings table, which no registry serves. Here its settings
 * live in Android's System settings table, so a value put there is read back and its observers
 * fire.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

public final class MotorolaSettings {

    public static Uri getUriFor(String name) {
        return Settings.System.getUriFor(name);
    }

    public static String getString(ContentResolver resolver, String name) {
        return Settings.System.getString(resolver, name);
    }
}
