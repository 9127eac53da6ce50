/*
 * Tests the public offer screens reached from OfferDetailsActivity, with no device registration or
 * login. details builds the activity for an id through loaded, and each test follows a button's
 * started Intent into the next screen: the seller's other offers, the contact list or the offices
 * map. The offer ids and expected texts follow the data served for Panadería Sol, whose offer 1 is
 * where every test starts. rows is the helper that flattens the contact list into the last text of
 * each row.
 */
package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnolor.model.Office;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An offer's details, its seller's other offers, contact and offices map. */
public class OfferTest extends BoloTestCase {

    /**
     * The details screen takes the offer to show from the idOffer extra.
     */
    static Intent offer(int idOffer) {
        return new Intent(context(), OfferDetailsActivity.class).putExtra("idOffer", idOffer);
    }

    /** Opens the offer's details once everything on them has loaded. */
    static OfferDetailsActivity details(int idOffer) throws Exception {
        return loaded(Robolectric.buildActivity(OfferDetailsActivity.class, offer(idOffer)).setup().get());
    }

    @Test
    public void detailsShowTheOfferAndItsSellersButtons() throws Exception {
        OfferDetailsActivity activity = details(1);
        View root = activity.getWindow().getDecorView();
        assertEquals("Panadería Sol", text(root, R.id.tvSeller));
        assertEquals("Barra de pan artesana", text(root, R.id.tvTitle));
        assertEquals("(25%)", text(root, R.id.tvDiscount));
        assertNotNull(((ImageView) activity.findViewById(R.id.ivOffer)).getDrawable());
        // Offer 1's seller has other offers, so the button is shown; offer 6 below belongs to a
        // seller with no others.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMoreOffers).getVisibility());
        // The public screen labels this button IR A MI WEB, while the company's own details screen
        // labels it IR A MI TIENDA ONLINE.
        assertEquals("IR A MI WEB", text(root, R.id.btnOnlineShop));

        activity.findViewById(R.id.btnOnlineShop).performClick();
        Intent web = started(activity);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web button starts a VIEW Intent with the seller's address as its data.
        assertEquals("http://www.panaderiasol.example/pan", web.getDataString());

        // A company with a single offer has no other offers to show.
        OfferDetailsActivity single = details(6);
        assertEquals(View.GONE, single.findViewById(R.id.btnMoreOffers).getVisibility());

        // An offer the server no longer has shows the retry panel, not an empty promotion.
        OfferDetailsActivity gone = details(99);
        assertEquals(View.VISIBLE, gone.findViewById(R.id.noConnectionContainer).getVisibility());
        // The price field stays empty rather than showing PROMOCIÓN, the text an offer with no
        // prices shows.
        assertEquals("", text(gone.getWindow().getDecorView(), R.id.tvPriceOffer));
        gone.findViewById(R.id.noConnectionContainer).performClick();
        // Tapping the retry panel starts the details again for the same id.
        assertEquals(99, started(gone).getIntExtra("idOffer", 0));
    }

    @Test
    public void moreOffersListsTheSellersCurrentOffers() throws Exception {
        OfferDetailsActivity activity = details(1);
        activity.findViewById(R.id.btnMoreOffers).performClick();
        Intent intent = started(activity);
        // The next screen is built from the Intent the button started, not from a fresh one.
        MoreOffersActivity more = Robolectric.buildActivity(MoreOffersActivity.class, intent).setup().get();
        ListView list = filled((ListView) more.findViewById(R.id.list));

        assertEquals("Panadería Sol", text(more.getWindow().getDecorView(), R.id.tvSeller));
        // The seller's three current offers; tapping position 2 opens offer 3.
        assertEquals(Arrays.asList("Barra de pan artesana", "Tarta de manzana", "Caja de fruta de temporada"), column(list, R.id.tvName));
        tap(list, 2);
        assertEquals(3, started(more).getIntExtra("idOffer", 0));
    }

    @Test
    public void contactListsEveryOfficeOfTheCompany() throws Exception {
        OfferDetailsActivity activity = details(1);
        activity.findViewById(R.id.btnContact).performClick();
        // The contact screen is built from the started Intent and passed through loaded before its
        // rows are read.
        ContactActivity contact = loaded(Robolectric.buildActivity(ContactActivity.class, started(activity)).setup().get());

        assertEquals("Panadería Sol", text(contact.getWindow().getDecorView(), R.id.tvSeller));
        assertNotNull(((ImageView) contact.findViewById(R.id.ivLogo)).getDrawable());
        // Rows come office by office, each starting with its title: the first office gives five
        // rows, while the second also has an email and opening hours and gives seven.
        assertEquals(Arrays.asList(
                "Dirección", "Puerta del Sol 1", "28013 Madrid (Madrid)", "www.panaderiasol.example", "910000001",
                "Obrador Lavapiés", "Calle del Ave María 20", "28012 Madrid (Madrid)", "obrador@panaderiasol.example",
                "www.panaderiasol.example", "910000002", "L-S 7:00-14:00"),
                rows((LinearLayout) contact.findViewById(R.id.llContainer)));
    }

    /** The text of each row of the contact list. */
    static List<String> rows(LinearLayout container) {
        // Takes only the last child of each row, whatever comes before it; every child of the
        // container must be a LinearLayout ending in a TextView, or the casts throw.
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < container.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) container.getChildAt(i);
            texts.add(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
        }
        return texts;
    }

    @Test
    public void mapShowsTheChosenOfficeAndOpensARouteToIt() throws Exception {
        OfferDetailsActivity activity = details(1);
        activity.findViewById(R.id.btnRoute).performClick();
        Intent intent = started(activity);
        // The route button passes the company's offices as a parcelable list, two for this seller.
        ArrayList<Office> offices = intent.getParcelableArrayListExtra("offices");
        assertEquals(2, offices.size());

        OfferMapActivity map = Robolectric.buildActivity(OfferMapActivity.class, intent).setup().get();
        // The looper is idled so that work posted during setup has run before the spinner is read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner picker = (Spinner) map.findViewById(R.id.officeSelection);
        // The spinner names the first office Central, while the contact list titles it Dirección.
        assertEquals("Central", picker.getAdapter().getItem(0));
        assertEquals("Obrador Lavapiés", picker.getAdapter().getItem(1));

        picker.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
        // Selecting office 1 moves the map camera to its latitude, compared to within 1e-9.
        assertEquals(40.4086, fragment.getMap().getCameraTarget().latitude, 1e-9);
        // The fragment's view here is a TextView holding the marker's info text: the name, a
        // newline, then the address with the phone in parentheses.
        TextView window = (TextView) fragment.getView();
        assertEquals("Obrador Lavapiés\nCalle del Ave María 20 (910000002)", window.getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.progressBarContainer).getVisibility());

        // Tapping the info text starts a geo: VIEW Intent whose query is the office's latitude and
        // longitude.
        window.performClick();
        Intent route = started(map);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("geo:0,0?q=40.4086,-3.7012", route.getDataString());
    }
}
