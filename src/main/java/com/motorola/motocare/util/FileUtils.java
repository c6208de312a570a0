package com.motorola.motocare.util;

import java.io.Closeable;

public final class FileUtils {
    private static final String TAG = "MC_" + FileUtils.class.getSimpleName();

    /**
     * close() a Closeable, Closeable.close() can throw an IOException. And we
     * might prefer to ignore it.
     */
    public static final void safeClose(final Closeable file) {
        // Null is ignored, and any Throwable from close() is swallowed, not only IOException.
        if (file != null) {
            try {
                file.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
