/*
 * Writes a Parcelable into a pooled Parcel, marshals it to bytes and returns them as Base64 text
 * without wrapping or padding.
 */
package com.motorola.motocare.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

public final class Parceler {

    public static final String parcel(Parcelable obj) {
        Parcel parcel = Parcel.obtain();
        obj.writeToParcel(parcel, 0);
        String encoded = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP|Base64.NO_PADDING);
        parcel.recycle();
        return encoded;
    }
}
