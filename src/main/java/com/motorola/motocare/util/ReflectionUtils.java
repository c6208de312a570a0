/*
 * Reads a static String[] field, named by class name and field name, through reflection; any
 * exception is logged and the empty array is returned.
 */
package com.motorola.motocare.util;

import android.util.Log;

import java.lang.reflect.Field;

public final class ReflectionUtils {
    private static final String TAG = "MC_" + ReflectionUtils.class.getSimpleName();

    public static final String[] getStringArray(String resourceClassName, String resourceId, String resourcePrefix) {
        // Default kept on failure, so a failed lookup gives callers length 0.
        String[] stringArray = new String[0];
        try {
            Class<?> fieldClass = Class.forName(resourceClassName);
            Field field = fieldClass.getDeclaredField(resourceId);
            field.setAccessible(true);

            // Static field, so no instance is needed.
            stringArray = (String[]) field.get(null);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return stringArray;
    }

}
