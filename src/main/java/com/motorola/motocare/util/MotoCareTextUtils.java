package com.motorola.motocare.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MotoCareTextUtils {
    private static final String TAG = "MC_" + MotoCareTextUtils.class.getSimpleName();

    /**
     * Encode the input string so that it is created in an ascii only format
     * @param urlComponentString string to be encoded
     * @return String
     */
    public static final String getUrlEncodedString(String urlComponentString) {
        String returnValue = null;
        try {
            // Null input yields the literal string "NULL" rather than null, so callers get a
            // non-null result here.
            returnValue = (urlComponentString == null) ? "NULL" : URLEncoder.encode(urlComponentString, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, urlComponentString + " " + ex);
            // Sentinel returned instead of null if the charset is rejected.
            returnValue = "URLENCODE_EXCEPTION";
        }
        return(returnValue);
    }
}
