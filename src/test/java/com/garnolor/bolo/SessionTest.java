package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;


/** Job 16: an expired token is refreshed; any other error ends the session. */
public class SessionTest extends BoloTestCase {

    @Override
    protected long tokenLifetime() {
        return 3000;
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        registerDevice();
        CompanyTest.logIn("sol@bolo.example", "sol");
        String expired = prefs().getString("token", null);
        Thread.sleep(3100);

        final MyOffersActivity activity = Robolectric.buildActivity(MyOffersActivity.class).setup().get();
        waitFor(CompanyTest.activityFinished(activity));
        String fresh = prefs().getString("token", null);
        assertNotEquals(expired, fresh);
        Intent again = started(activity);
        assertEquals(MyOffersActivity.class.getName(), again.getComponent().getClassName());

        MyOffersActivity repeated = Robolectric.buildActivity(MyOffersActivity.class, again).setup().get();
        assertEquals(5, filled((ListView) repeated.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void anyOtherErrorLogsOut() throws Exception {
        registerDevice();
        CompanyTest.logIn("sol@bolo.example", "sol");
        prefs().edit().putString("token", "unknown").commit();

        MyOffersActivity activity = Robolectric.buildActivity(MyOffersActivity.class).setup().get();
        waitFor(CompanyTest.activityFinished(activity));
        assertNull(prefs().getString("token", null));
        assertFalse(prefs().contains("refresh_token"));
        assertNull(started(activity));
    }
}
