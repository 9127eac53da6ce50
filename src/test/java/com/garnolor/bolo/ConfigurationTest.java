/*
 * Tests the category configuration screen, shown at position 2 of MainActivity, and its effect on
 * the nearby offers list. configuration shows the fragment and waits for its progress container to
 * go away, which happens after a failed load as well as a successful one, so callers then check
 * for the retry panel or for an adapter. The test turns off one subcategory and one whole
 * category, then reopens the offers list and the configuration to see both changes kept.
 */
package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Choosing categories. */
public class ConfigurationTest extends BoloTestCase {

    /** Opens the categories screen once it has loaded. */
    static ExpandableListView configuration(MainActivity main) throws Exception {
        final ConfigurationFragment fragment = (ConfigurationFragment) show(main, 2);
        // Returns once the progress container is gone, not once data is in the adapter.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.getView().findViewById(R.id.progressBarContainer).getVisibility() == View.GONE;
            }
        });
        return (ExpandableListView) fragment.getView().findViewById(R.id.expandableListView);
    }

    @Test
    public void aSwitchedOffSubcategoryLeavesTheDevicesOffers() throws Exception {
        registerDevice();
        final MainActivity main = openMain();
        // A load the server fails shows the retry panel, whose tap loads the categories again.
        String url = prefs().getString("default_url", null);
        // A base URL the server does not serve makes the first load fail, so the retry panel is
        // shown.
        prefs().edit().putString("default_url", url + "none/").commit();
        ExpandableListView list = configuration(main);
        View retry = main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.noConnectionContainer);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The URL is restored before the tap, so the reload succeeds.
        prefs().edit().putString("default_url", url).commit();
        retry.performClick();
        // A final copy of the list for the anonymous Callable, which waits until the reload has
        // set an adapter.
        final ExpandableListView reloaded = list;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reloaded.getExpandableListAdapter() != null;
            }
        });
        assertEquals(View.GONE, retry.getVisibility());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Three category groups; the first, Alimentación, has two subcategories and is switched
        // on.
        assertEquals(3, adapter.getGroupCount());
        // Group and child views are asked of the adapter directly, with no view to reuse, and
        // their switches are flipped below without touching the list on screen.
        View food = adapter.getGroupView(0, false, null, list);
        assertEquals("Alimentación", text(food, R.id.tvName));
        assertEquals("2 subcategorías", text(food, R.id.tvNumSubcategories));
        assertTrue(((Switch) food.findViewById(R.id.switch1)).isChecked());

        View bakeries = adapter.getChildView(0, 0, false, null, list);
        assertEquals("Panaderías", text(bakeries, R.id.tvName));
        ((Switch) bakeries.findViewById(R.id.switch2)).setChecked(false);
        // The whole Cultura category is switched off by its group switch.
        ((Switch) adapter.getGroupView(1, false, null, list).findViewById(R.id.switch1)).setChecked(false);

        // AsyncTasks run one after another, so the list is asked for after both changes.
        ListView offers = filled(((OffersListFragment) show(main, 0)).getListView());
        // With Panaderías and Cultura off, both bakery offers and the novel drop out of the nearby
        // list, and the other three keep their nearest-first order.
        assertEquals(Arrays.asList("Caja de fruta de temporada", "Revisión visual gratis", "Gafas de sol"), column(offers, R.id.tvName));

        // The switches come back as the backend holds them.
        list = configuration(main);
        // Only the bakeries child is off; Fruterías, child 1, stays on.
        assertFalse(((Switch) list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.switch2)).isChecked());
        assertTrue(((Switch) list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.switch2)).isChecked());
        assertFalse(((Switch) list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.switch1)).isChecked());
    }
}
