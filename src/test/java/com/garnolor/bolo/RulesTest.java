/*
 * Tests how the app handles connectivity, promotions, location fixes, time-left texts and contact
 * fields, driving real activities under Robolectric against the server at backend.getUrl().
 * setConnected changes the shadowed ConnectivityManager, and a test calls it before building an
 * activity so that the activity's setup sees that state. The tests that read offers call
 * registerDevice before opening the main screen. The expected names, sellers and row indexes come
 * from the data the backend serves, so a change to that data changes these assertions.
 */
package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolor.model.Offer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules the browsing jobs rest on. */
public class RulesTest extends BoloTestCase {

    /**
     * Passing false clears the active network info, so a connectivity check finds none; passing
     * true installs a connected Wi-Fi NetworkInfo. The state lasts until the next call, so a test
     * that goes offline switches back itself, as the first test does before it retries.
     */
    static void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void offlineScreensShowTheRetryPanelAndRetryOnceOnline() throws Exception {
        // The network goes off before the activity is built, so its first setup already finds no
        // connection.
        setConnected(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The retry panel sits in the fragment placed in R.id.content, not in the activity's own
        // layout.
        View panel = main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.noConnectionContainer);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        // A click while still offline starts no activity.
        assertNull(started(main));

        // A location provider is on, so the screens that look up a fix on resume must not use the
        // client they build only when connected.
        Intent moreIntent = new Intent(context(), MoreOffersActivity.class).putExtra("url", backend.getUrl() + "ofertas-empresa/1").putExtra("seller", "Panadería Sol");
        Intent subcategory = new Intent(context(), OffersListActivity.class).putExtra("url", backend.getUrl() + "ofertas-categoria/11").putExtra("viewingText", "Pan");
        Activity[] screens = {Robolectric.buildActivity(MoreOffersActivity.class, moreIntent).setup().get(),
                Robolectric.buildActivity(OffersListActivity.class, subcategory).setup().get(),
                Robolectric.buildActivity(MyOffersActivity.class).setup().get()};
        // Each of the three screens shows the same retry panel when it is built offline.
        for (Activity screen : screens) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.noConnectionContainer).getVisibility());
        }

        setConnected(true);
        // Back online, the same click now restarts MainActivity.
        panel.performClick();
        assertEquals(MainActivity.class.getName(), started(main).getComponent().getClassName());
        for (Activity screen : screens) {
            // Each screen retries by starting itself again with the same url extra.
            // MyOffersActivity got no url, so for it both sides are null and the check still
            // holds.
            screen.findViewById(R.id.noConnectionContainer).performClick();
            Intent retried = started(screen);
            assertEquals(screen.getClass().getName(), retried.getComponent().getClassName());
            assertEquals(screen.getIntent().getStringExtra("url"), retried.getStringExtra("url"));
            // Building each retried activity shows that the intent it started carries enough for a
            // full setup.
            Robolectric.buildActivity(screen.getClass(), retried).setup();
        }
    }

    @Test
    public void aPromotionShowsPromocionInsteadOfPrices() throws Exception {
        registerDevice();
        MainActivity main = openMain();
        ListView list = nearby(main);
        // Index 4 rests on the order in which the backend returns the nearby offers.
        View promotion = row(list, 4);
        assertEquals("Revisión visual gratis", text(promotion, R.id.tvName));
        assertEquals("PROMOCIÓN", text(promotion, R.id.tvPriceOffer));
        // A promotion hides both the original price and the discount, and leaves only the
        // PROMOCIÓN label in the offer-price field.
        assertEquals(View.GONE, promotion.findViewById(R.id.tvPrice).getVisibility());
        assertEquals(View.GONE, promotion.findViewById(R.id.tvDiscount).getVisibility());

        // The details screen of offer 7 shows the same label in place of a price.
        OfferDetailsActivity details = OfferTest.details(7);
        assertEquals("PROMOCIÓN", text(details.getWindow().getDecorView(), R.id.tvPriceOffer));
        assertEquals(View.GONE, details.findViewById(R.id.tvPrice).getVisibility());
    }

    @Test
    public void aLocationFixReplacesTheDefaultCoordinates() throws Exception {
        // This fix at 40.42, -3.68 carries the current time.
        Location retiro = new Location(LocationManager.GPS_PROVIDER);
        retiro.setLatitude(40.42);
        retiro.setLongitude(-3.68);
        retiro.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and the fix is simulated before the activity is built, so the
        // fix is there when the screen asks for a location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(retiro);
        registerDevice();
        MainActivity main = openMain();
        ListView list = nearby(main);
        // The first resume comes before the client connects, so the fetch that follows the fix is the last.
        fetched();
        // The sellers come nearest to the fix first. A first row of 0.0 km means that seller lies
        // at the fix itself, within the rounding of the display.
        assertEquals(Arrays.asList("ÓPTICA RETIRO", "ÓPTICA RETIRO", "LIBRERÍA PRADO", "PANADERÍA SOL", "PANADERÍA SOL", "PANADERÍA SOL"),
                column(list, R.id.tvSeller));
        assertEquals("0.0 km", text(row(list, 0), R.id.tvDistance));
    }

    /**
     * Builds a non-promotion offer (price 10, offer price 8) that ends millis from now. A negative
     * value gives an offer that has already ended.
     */
    static Offer endingIn(long millis) {
        Offer offer = new Offer();
        offer.setName("Oferta");
        offer.setSeller("Tienda");
        offer.setPicture("x.png");
        offer.setPrice(10);
        offer.setPriceOffer(8);
        offer.setDateTo(new Date(System.currentTimeMillis() + millis));
        return offer;
    }

    @Test
    public void timeLeftTextsFollowTheDistanceToTheEnd() throws Exception {
        long minute = 60 * 1000, hour = 60 * minute, day = 24 * hour;
        String[] months = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
        List<Offer> offers = new ArrayList<Offer>();
        // Each offset adds 30 s beyond whole minutes, so the shown minutes don't change while the
        // test runs: 1d 15h 45m 30s still reads "Quedan 1d 15h 45m".
        offers.add(endingIn(day + 15 * hour + 45 * minute + 30000));
        offers.add(endingIn(2 * hour + 15 * minute + 30000));
        offers.add(endingIn(10 * minute + 30000));
        // Ten days and an hour out, the text drops to whole days and reads "Quedan 10 días".
        offers.add(endingIn(10 * day + hour));
        // Sixty days out the row gives the day and month it ends; 200 days out it says only
        // "Oferta activa".
        offers.add(endingIn(60 * day));
        offers.add(endingIn(200 * day));
        offers.add(endingIn(-day));
        ListView list = new ListView(context());
        list.setAdapter(new OffersListAdapter(context(), offers));

        // The expected dates are read back from the offers' own end dates in the default calendar,
        // so they match whatever day the test runs.
        Calendar valid = Calendar.getInstance();
        valid.setTime(offers.get(4).getDateTo());
        Calendar expired = Calendar.getInstance();
        expired.setTime(offers.get(6).getDateTo());
        assertEquals("Quedan 1d 15h 45m", text(row(list, 0), R.id.tvTimeLeft));
        assertEquals("Quedan 2h 15m", text(row(list, 1), R.id.tvTimeLeft));
        assertEquals("Quedan 10m", text(row(list, 2), R.id.tvTimeLeft));
        assertEquals("Quedan 10 días", text(row(list, 3), R.id.tvTimeLeft));
        // The month names are indexed by Calendar.MONTH, which counts January as 0.
        assertEquals("Válido hasta el " + valid.get(Calendar.DATE) + " de " + months[valid.get(Calendar.MONTH)], text(row(list, 4), R.id.tvTimeLeft));
        assertEquals("Oferta activa", text(row(list, 5), R.id.tvTimeLeft));
        View endedRow = row(list, 6);
        TextView ended = (TextView) endedRow.findViewById(R.id.tvTimeLeft);
        // The expiry date is written day/month/year, with 1 added to the month because
        // Calendar.MONTH starts at 0.
        assertEquals("Oferta caducada el " + expired.get(Calendar.DATE) + "/" + (expired.get(Calendar.MONTH) + 1) + "/" + expired.get(Calendar.YEAR), ended.getText().toString());
        // An expired row is drawn in pure red.
        assertEquals(Color.rgb(255, 0, 0), ended.getCurrentTextColor());
        // The list reuses the expired row's view for a current offer, which takes the layout's colour back.
        list.getAdapter().getView(0, endedRow, list);
        // The colour is compared with a fresh current row rather than with a fixed value, so this
        // check still holds if the layout's colour changes.
        assertEquals(((TextView) row(list, 0).findViewById(R.id.tvTimeLeft)).getCurrentTextColor(), ended.getCurrentTextColor());
    }

    @Test
    public void nullAndEmptyOfficeFieldsAreLeftOutOfTheContact() throws Exception {
        // The expected rows for company 3's contact screen leave out every office field that is
        // null or empty.
        ContactActivity contact = loaded(Robolectric.buildActivity(ContactActivity.class,
                new Intent(context(), ContactActivity.class).putExtra("idCompany", 3)).setup().get());
        assertEquals(Arrays.asList("Dirección", "Calle de Alcalá 120", "28009 Madrid (Madrid)", "910000005"),
                OfferTest.rows((LinearLayout) contact.findViewById(R.id.llContainer)));
    }
}
