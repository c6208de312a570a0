package com.motorola;

import android.app.Application;
import android.os.Looper;

import com.motorola.crashguard.CrashGuard;
import com.motorola.motocare.util.BackgroundRunnable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs a test on the MotoCareIntApp that Robolectric creates from the manifest. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected ShadowApplication shadowApp;
    protected ShadowContentResolver resolver;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = Shadow.extract(app);
        resolver = Shadow.extract(app.getContentResolver());
    }

    /**
     * CrashGuard keeps one handler a package for the life of the process. Each test has an app of
     * its own, so the handler that holds this test's app is dropped.
     */
    @After
    public void forgetCrashHandlers() throws Exception {
        Field handlers = CrashGuard.class.getDeclaredField("sCrashHandlerMap");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(null)).clear();
    }

    /** Runs the main looper, then waits until the background thread has done its work. */
    protected static void idle() throws InterruptedException {
        ShadowLooper mainLooper = Shadow.extract(Looper.getMainLooper());
        mainLooper.idle();
        final CountDownLatch done = new CountDownLatch(1);
        BackgroundRunnable.postDelayed(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        }, 0);
        done.await(10, TimeUnit.SECONDS);
        mainLooper.idle();
    }
}
