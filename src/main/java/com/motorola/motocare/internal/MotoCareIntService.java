/*
 * A started service with no behaviour of its own that refuses binding, because onBind returns
 * null.
 */
package com.motorola.motocare.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MotoCareIntService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
