package com.garnolor.bolo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garnolor.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Starts the backend replacement on a free loopback port and points the app's preferences at it,
 * as a device that already has them stored.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoloTestCase {

    protected Backend backend;

    /** How long a token lasts on the backend of this test. */
    protected long tokenLifetime() {
        return 60 * 60 * 1000;
    }

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0, tokenLifetime());
        prefs().edit().putString("default_url", backend.getUrl()).putString("default_imgs_path", backend.getImagesUrl()).commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on their own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
