/*
 * Tests the splash screen's device registration and its hand-off to MainActivity, against the test
 * backend or against a server that never answers. The registration results land in the shared
 * preferences as idType, type and idDevice. The tests poll for them with waitFor, since the
 * splash's creation returns before the request ends. The stalled case points default_url at a
 * silent loopback socket.
 */
package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;


public class StartTest extends BoloTestCase {

    @Test
    public void splashRegistersTheDeviceAndOpensTheOffers() throws Exception {
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(deviceRegistered());
        assertEquals(2106, prefs().getInt("idType", -1));
        assertEquals("association", prefs().getString("type", null));

        // A wait of 3.2 s is long enough for the splash to start the next screen and finish
        // itself.
        Thread.sleep(3200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof OffersListFragment);
    }

    @Test
    public void aDeviceIsRegisteredUntilItHasAnIdAndThenNoMore() throws Exception {
        // A start that ended before the registration answered left idType without idDevice.
        prefs().edit().putInt("idType", 2106).commit();
        registerDevice();
        // With only idType stored, registration still runs, and the first device gets id 1.
        assertEquals(1, prefs().getInt("idDevice", -1));

        // A second start of the splash does not register again, so idDevice stays 1.
        Robolectric.buildActivity(SplashScreenActivity.class).create();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, prefs().getInt("idDevice", -1));
    }

    @Test
    public void aStalledRegistrationDoesNotHoldTheSplash() throws Exception {
        // A server that takes the request and answers nothing until it closes, two seconds on.
        final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // default_url sends the app's requests to the silent socket.
        prefs().edit().putString("default_url", "http://127.0.0.1:" + silent.getLocalPort() + "/api/").commit();
        // Closing the socket after 2 s ends the hanging request with a failure.
        new Timer().schedule(new TimerTask() {
            public void run() {
                try {
                    silent.close();
                } catch (IOException e) {
                }
            }
        }, 2000);
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(SplashScreenActivity.class).create();
        // Creating the splash returns in under a second while the request is still hanging.
        assertTrue(System.currentTimeMillis() - start < 1000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Once the socket closes, the failed registration stores idDevice 0.
                return prefs().getInt("idDevice", -1) == 0;
            }
        });
    }
}
