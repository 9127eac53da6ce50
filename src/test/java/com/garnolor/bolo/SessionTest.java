/*
 * Tests that an expired access token is refreshed and the call repeated, and that any other token
 * error ends the session. tokenLifetime is cut to 3 seconds so a token can lapse after a short
 * sleep. Each test registers the device and logs in through CompanyTest.logIn before opening
 * MyOffersActivity. It then reads the tokens from the shared preferences.
 */
package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;


/** An expired token is refreshed; any other error ends the session. */
public class SessionTest extends BoloTestCase {

    @Override
    protected long tokenLifetime() {
        // 3000 ms; the first test sleeps 3100 ms to get past it.
        return 3000;
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        registerDevice();
        CompanyTest.logIn("sol@bolo.example", "sol");
        String expired = prefs().getString("token", null);
        // The sleep runs just past the 3000 ms lifetime, so the stored token has expired.
        Thread.sleep(3100);

        final MyOffersActivity activity = Robolectric.buildActivity(MyOffersActivity.class).setup().get();
        // The screen finishes, and starts itself again once the refresh has stored a new token.
        waitFor(CompanyTest.activityFinished(activity));
        String fresh = prefs().getString("token", null);
        assertNotEquals(expired, fresh);
        Intent again = started(activity);
        assertEquals(MyOffersActivity.class.getName(), again.getComponent().getClassName());

        MyOffersActivity repeated = Robolectric.buildActivity(MyOffersActivity.class, again).setup().get();
        // The repeated call uses the fresh token and fills the list with the company's 5 offers.
        assertEquals(5, filled((ListView) repeated.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void anyOtherErrorLogsOut() throws Exception {
        registerDevice();
        CompanyTest.logIn("sol@bolo.example", "sol");
        // A token the server doesn't know is not refreshed, unlike an expired one.
        prefs().edit().putString("token", "unknown").commit();

        MyOffersActivity activity = Robolectric.buildActivity(MyOffersActivity.class).setup().get();
        waitFor(CompanyTest.activityFinished(activity));
        // Logging out clears both tokens and opens no other screen.
        assertNull(prefs().getString("token", null));
        assertFalse(prefs().contains("refresh_token"));
        assertNull(started(activity));

        // A save the server refuses logs out too, and the form stays until its error is read.
        CompanyTest.logIn("sol@bolo.example", "sol");
        UpdateOfferActivity form = loaded(Robolectric.buildActivity(UpdateOfferActivity.class,
                new Intent(context(), UpdateOfferActivity.class).putExtra("idOffer", 1)).setup().get());
        prefs().edit().putString("token", "unknown").commit();
        form.findViewById(R.id.btnCreateNewOffer).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getString("token", null) == null;
            }
        });
        // The error dialog still appears after the session has been cleared.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.dialog_update_offer_error_message), shadowOf(error).getMessage().toString());
        assertFalse(form.isFinishing());
        error.onBackPressed();
        // Dismissing the dialog finishes the form only once the main looper has run its pending
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }
}
