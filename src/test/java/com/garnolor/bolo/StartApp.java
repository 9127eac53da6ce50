package com.garnolor.bolo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test: starts the app the way its host does here (README: mvn -B test -Dtest=StartApp).
 * The backend replacement runs on a free loopback port; the splash registers the device and opens
 * the main screen, whose offers are printed.
 */
public class StartApp extends BoloTestCase {

    @Test
    public void run() throws Exception {
        System.out.println("Backend: " + backend.getUrl());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Device " + prefs().getInt("idDevice", -1) + " registered; opening " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = nearby(main);
        System.out.println(main.getSupportActionBar().getTitle() + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            System.out.println("  " + text(row, R.id.tvName) + " | "
                    + (row.findViewById(R.id.tvPrice).getVisibility() == View.VISIBLE ? text(row, R.id.tvPrice) + " -> " : "")
                    + text(row, R.id.tvPriceOffer) + " | " + text(row, R.id.tvSeller) + " | " + text(row, R.id.tvDistance)
                    + " | " + text(row, R.id.tvTimeLeft));
        }
    }
}
