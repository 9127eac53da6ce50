/*
 * Drives the browsing screens through Robolectric: each test registers the device, opens
 * MainActivity and reads rows out of a ListView by column. The nearby and last-chance tests read
 * lists hosted by MainActivity. The category test goes from a drawer entry to its subcategories,
 * then builds OffersListActivity from the very Intent the tap started, so what the tap puts in
 * that Intent is what the second screen loads. Each list ends with a tap whose started Intent
 * carries the idOffer of that row.
 */
package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

/** Nearby offers, last-chance offers, a category's subcategories and offers. */
public class BrowseTest extends BoloTestCase {

    @Test
    public void nearbyOffersAreListedNearestFirstAndOpenTheirDetails() throws Exception {
        registerDevice();
        MainActivity main = openMain();
        ListView list = nearby(main);

        // The list must come out in exactly this order, nearest first, so a change to sorting or
        // to the served offers breaks this assertion before any row detail is checked.
        assertEquals(Arrays.asList("Barra de pan artesana", "Tarta de manzana", "Caja de fruta de temporada",
                "Novela del mes", "Revisión visual gratis", "Gafas de sol"), column(list, R.id.tvName));
        View bread = row(list, 0);
        // Prices are compared through the default-locale currency format, so the check holds in
        // whatever locale the run uses; 1.2 against an offer price of 0.9 gives the 25% read
        // below, since (1.2 - 0.9) / 1.2 = 0.25.
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        assertEquals(nf.format(1.2), text(bread, R.id.tvPrice));
        // The regular price must be drawn struck through; the flag is tested by mask because other
        // paint flags can be set on the same text.
        assertTrue((((android.widget.TextView) bread.findViewById(R.id.tvPrice)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(nf.format(0.9), text(bread, R.id.tvPriceOffer));
        assertEquals(" (25%)", text(bread, R.id.tvDiscount));
        // The row shows the seller upper-cased, while OfferTest's details screen shows the same
        // seller as "Panadería Sol".
        assertEquals("PANADERÍA SOL", text(bread, R.id.tvSeller));
        // Unlike the prices, the distance is expected as a fixed literal with a dot, two decimals
        // and the km unit.
        assertEquals("0.02 km", text(bread, R.id.tvDistance));
        // Only the prefix is checked, because the time left depends on the clock when the test
        // runs.
        assertTrue(text(bread, R.id.tvTimeLeft).startsWith("Quedan "));

        // Row 3 is "Novela del mes" and carries offer id 6, so list position and offer id are not
        // the same number.
        tap(list, 3);
        Intent details = started(main);
        assertEquals(OfferDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(6, details.getIntExtra("idOffer", 0));
    }

    @Test
    public void lastChanceListsTheOffersEndingToday() throws Exception {
        registerDevice();
        MainActivity main = openMain();
        // Position 1 of the main screen holds the last-chance list; the fragment show returns is
        // cast to that class.
        LastOffersListFragment fragment = (LastOffersListFragment) show(main, 1);
        ListView list = filled(fragment.getListView());

        // Of the six nearby offers only one ends today.
        assertEquals(Arrays.asList("Tarta de manzana"), column(list, R.id.tvName));
        tap(list, 0);
        assertEquals(2, started(main).getIntExtra("idOffer", 0));
    }

    @Test
    public void aCategoryListsItsSubcategoriesAndASubcategoryItsOffers() throws Exception {
        registerDevice();
        MainActivity main = openMain();
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        // Drawer position 3 is the Alimentación category, and show(main, 3) opens that same
        // position as its subcategories.
        assertEquals("Alimentación", drawer.getAdapter().getItem(3).toString());
        SubcategoriesListFragment fragment = (SubcategoriesListFragment) show(main, 3);
        ListView list = filled(fragment.getListView());

        assertEquals(Arrays.asList("Panaderías", "Fruterías"), column(list, R.id.tvName));
        // The count text has no singular form: a single offer reads "1 ofertas".
        assertEquals(Arrays.asList("2 ofertas", "1 ofertas"), column(list, R.id.tvNumOffers));

        tap(list, 0);
        Intent offersIntent = started(main);
        // The offers URL is the backend's base plus "ofertas-categoria/" and the subcategory id,
        // 11 for Panaderías, and the header text travels beside it as viewingText.
        assertEquals(backend.getUrl() + "ofertas-categoria/11", offersIntent.getStringExtra("url"));
        assertEquals("Panaderías", offersIntent.getStringExtra("viewingText"));

        // Built from the captured Intent, so the url and viewingText extras checked above are what
        // this screen loads and shows.
        OffersListActivity offers = Robolectric.buildActivity(OffersListActivity.class, offersIntent).setup().get();
        ListView offersList = filled((ListView) offers.findViewById(R.id.list));
        assertEquals("Panaderías", text(offers.getWindow().getDecorView(), R.id.tvHeader));
        assertEquals(Arrays.asList("Barra de pan artesana", "Tarta de manzana"), column(offersList, R.id.tvName));
        tap(offersList, 1);
        // Position 1 here is Tarta de manzana, id 2, the same offer the last-chance test opens.
        assertEquals(2, started(offers).getIntExtra("idOffer", 0));
    }
}
