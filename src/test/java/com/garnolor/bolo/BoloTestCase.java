package com.garnolor.bolo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolor.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

    /** Holds once the splash has stored the device's id. */
    protected static Callable<Boolean> deviceRegistered() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getInt("idDevice", -1) > 0;
            }
        };
    }

    /** Registers this device the way the app does on its first start. */
    protected static void registerDevice() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).create();
        waitFor(deviceRegistered());
    }

    /** The nearby offers that the main screen opens with, once listed. */
    protected static ListView nearby(MainActivity main) throws Exception {
        return filled(((OffersListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content)).getListView());
    }

    /** Opens the main screen once its drawer holds the categories. */
    protected static MainActivity openMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) main.findViewById(R.id.drawerList)).getCount() > 3;
            }
        });
        return main;
    }

    /** Picks this row of the main screen's drawer and answers the content it shows. */
    protected static android.support.v4.app.Fragment show(MainActivity main, int position) {
        tap((ListView) main.findViewById(R.id.drawerList), position);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Waits until the list holds rows. */
    protected static ListView filled(final ListView list) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        return list;
    }

    /** The row at this position, as the adapter draws it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the given view of every row. */
    protected static java.util.List<String> column(ListView list, int id) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    protected static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the screen has hidden its progress panel, that is, has finished loading. */
    protected static <T extends Activity> T loaded(final T activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.progressBarContainer).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    /** Waits until every AsyncTask started so far has ended and the screen shows its result. */
    protected static void fetched() throws Exception {
        FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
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
