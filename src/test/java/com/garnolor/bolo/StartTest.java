package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;


public class StartTest extends BoloTestCase {

    @Test
    public void splashRegistersTheDeviceAndOpensTheOffers() throws Exception {
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(deviceRegistered());
        assertEquals(2106, prefs().getInt("idType", -1));
        assertEquals("association", prefs().getString("type", null));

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
        assertEquals(1, prefs().getInt("idDevice", -1));

        Robolectric.buildActivity(SplashScreenActivity.class).create();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, prefs().getInt("idDevice", -1));
    }
}
