/*
 * Declares the content URI used to address Action records in the motocare provider.
 */
package com.motorola.motocare.util;

import android.net.Uri;

public interface Constants {
    public static final Uri ACTION_URI = Uri.parse("content://com.motorola.motocare.provider/Action");
}
