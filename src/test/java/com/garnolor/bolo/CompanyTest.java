/*
 * Runs a company's session end to end: logIn drives LoginActivity and reports whether it closed,
 * and the tests then open the company screens as that company. The static helpers here are shared
 * with CompanyRulesTest: menu and contextMenu idle the main looper before reading views, pickDate
 * sets a date relative to today and returns its shown text, and takePicture plays the camera
 * through the MediaScanner provider and a JPEG from writePicture. activityFinished turns
 * isFinishing into a condition for waitFor. Several tests post, edit or delete on the server and
 * then reopen a screen to see the change, so the offer ids and row positions they assert follow
 * each company's served offers.
 */
package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnolor.model.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** A company logs in and manages its own offers. */
public class CompanyTest extends BoloTestCase {

    /** Logs in through LoginActivity; answers whether it closed with a session. */
    static boolean logIn(String email, String password) throws Exception {
        // A fresh LoginActivity on each call, so every attempt starts from empty fields.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // isFinishing is read once the login screen has loaded; a rejected login leaves it open
        // and so answers false.
        return loaded(login).isFinishing();
    }

    /**
     * Idles the main looper before reading the toolbar, so menu changes still pending on it are
     * applied first.
     */
    static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Opens the company's offers once they are listed by both fetches, on resume and on connect. */
    static MyOffersActivity myOffers() throws Exception {
        // setup runs the activity through create, start and resume, so the fetch on resume has
        // begun before the wait.
        return myOffers(Robolectric.buildActivity(MyOffersActivity.class).setup());
    }

    /** Waits until the screen lists offers and every fetch it started has ended. */
    static MyOffersActivity myOffers(ActivityController<MyOffersActivity> screen) throws Exception {
        MyOffersActivity activity = screen.get();
        // The wait for rows comes first and fetched after it, because the screen starts more than
        // one fetch and rows shown by the first can be redrawn by a later one.
        filled((ListView) activity.findViewById(R.id.list));
        fetched();
        return activity;
    }

    /** Long-presses the row and picks the context menu's item at this position. */
    static void contextMenu(MyOffersActivity activity, int row, int item) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        // The row is taken from the list's children, so it must be one the list has laid out on
        // screen.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of this menu edits the offer and item 1 deletes it, as the tests below use them.
        tap(menu.getListView(), item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logInSwitchesTheMenuAndLogOutForgetsTheSession() throws Exception {
        registerDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Before any login the menu offers the login item, and choosing it starts LoginActivity.
        assertNotNull(menu(main).findItem(R.id.action_login));
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_login));
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());

        // A wrong password keeps the login screen open, shows an alert and stores no token.
        assertFalse(logIn("sol@bolo.example", "wrong"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(prefs().getString("token", null));

        assertTrue(logIn("sol@bolo.example", "sol"));
        assertNotNull(prefs().getString("token", null));
        assertNotNull(prefs().getString("refresh_token", null));
        // A session stores an access token, a refresh token and the company code, which is 1 for
        // this account.
        assertEquals(1, prefs().getInt("cod_emp", 0));

        // The menu is read again only after a pause and resume, which is when it reflects the new
        // session.
        controller.pause().resume();
        Menu menu = menu(main);
        assertNull(menu.findItem(R.id.action_login));
        assertNotNull(menu.findItem(R.id.action_myoffers));
        main.onOptionsItemSelected(menu.findItem(R.id.action_add));
        assertEquals(NewOfferActivity.class.getName(), started(main).getComponent().getClassName());
        main.onOptionsItemSelected(menu.findItem(R.id.action_myoffers));
        assertEquals(MyOffersActivity.class.getName(), started(main).getComponent().getClassName());

        // Logging out removes the token and the company code, and the login item comes back.
        main.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        assertNull(prefs().getString("token", null));
        assertFalse(prefs().contains("cod_emp"));
        assertNotNull(menu(main).findItem(R.id.action_login));
    }

    @Test
    public void myOffersListsTheCompanysOwnOffersWithTheExpiredMarked() throws Exception {
        registerDevice();
        logIn("sol@bolo.example", "sol");
        MyOffersActivity activity = myOffers();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The company's five offers, with the expired one last.
        assertEquals(Arrays.asList("Barra de pan artesana", "Tarta de manzana", "Caja de fruta de temporada", "Roscón de Reyes", "Pan de molde"),
                column(list, R.id.tvName));
        View expiredRow = row(list, 4);
        TextView expired = (TextView) expiredRow.findViewById(R.id.tvTimeLeft);
        assertTrue(expired.getText().toString().startsWith("Oferta caducada el "));
        // An expired row draws its time-left text in pure red.
        assertEquals(Color.rgb(255, 0, 0), expired.getCurrentTextColor());
        // A reused row that draws a current offer takes the layout's colour back.
        list.getAdapter().getView(0, expiredRow, list);
        // The expected colour is read from a row drawn fresh for a current offer, so the test does
        // not fix the layout's colour in code and still catches an adapter that never resets red
        // on a reused row.
        assertEquals(((TextView) row(list, 0).findViewById(R.id.tvTimeLeft)).getCurrentTextColor(), expired.getCurrentTextColor());

        tap(list, 0);
        Intent details = started(activity);
        assertEquals(MyOfferDetailsActivity.class.getName(), details.getComponent().getClassName());
        // A company's own row opens its own details screen, not the public one, for offer 1.
        assertEquals(1, details.getIntExtra("idOffer", 0));
    }

    @Test
    public void myOfferDetailsShowTheOfferAndItsShopButton() throws Exception {
        registerDevice();
        logIn("sol@bolo.example", "sol");
        MyOfferDetailsActivity activity = loaded(Robolectric.buildActivity(MyOfferDetailsActivity.class,
                new Intent(context(), MyOfferDetailsActivity.class).putExtra("idOffer", 1)).setup().get());
        View root = activity.getWindow().getDecorView();
        assertEquals("Barra de pan artesana", text(root, R.id.tvTitle));
        assertEquals("(25%)", text(root, R.id.tvDiscount));
        assertEquals("IR A MI TIENDA ONLINE", text(root, R.id.btnOnlineShop));
        activity.findViewById(R.id.btnOnlineShop).performClick();
        // The button opens the offer's web address; offer 2 hides the button instead.
        assertEquals("http://www.panaderiasol.example/pan", started(activity).getDataString());

        MyOfferDetailsActivity noWeb = loaded(Robolectric.buildActivity(MyOfferDetailsActivity.class,
                new Intent(context(), MyOfferDetailsActivity.class).putExtra("idOffer", 2)).setup().get());
        assertEquals(View.GONE, noWeb.findViewById(R.id.btnOnlineShop).getVisibility());
    }

    /**
     * The device's media provider. When the camera intent leaves the app, Android asks it to scan
     * the file:// output and puts the content Uri it answers in EXTRA_OUTPUT: this one answers
     * none, so the camera gets EXTRA_OUTPUT null. The app asks it for a picked document's file,
     * which is always the one in picture.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * The path returned for every query; set it before the picker's result is delivered.
         */
        static String picture;
        /**
         * Any method call answers an empty Bundle, which is how the camera ends up with no
         * EXTRA_OUTPUT.
         */
        public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        public boolean onCreate() { return true; }
        /**
         * Every query returns a single row whose DATA column holds picture, whatever Uri,
         * projection or selection it is asked with.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        /**
         * Writes are not supported: insert answers no Uri, and delete and update touch no rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Plays the camera: writes temp.jpg into external storage and answers RESULT_OK. */
    static void takePicture(Activity activity) throws Exception {
        // Registered before the click, so the provider is in place when the app sets up the camera
        // intent.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.btnLoadImage).performClick();
        // Item 0 of the image source dialog is the camera.
        tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture must exist as temp.jpg in external storage before the result arrives,
        // because the result carries no data Intent.
        writePicture(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /**
     * Writes a 120 by 90 solid blue JPEG at quality 90, creating any missing parent directories,
     * and returns the file it wrote.
     */
    static File writePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    @Test
    public void aNewOfferIsPostedAndThenListed() throws Exception {
        registerDevice();
        logIn("sol@bolo.example", "sol");
        NewOfferActivity activity = loaded(Robolectric.buildActivity(NewOfferActivity.class).setup().get());
        Spinner categories = (Spinner) activity.findViewById(R.id.selectCategory);
        // Index 0 of the spinner is the prompt, not a category.
        assertEquals("Selecciona una categoría:", categories.getAdapter().getItem(0).toString());

        activity.findViewById(R.id.btnCreateNewOffer).performClick();
        // With nothing filled in, the create button only reports the missing image.
        assertEquals("Añade una imagen para la oferta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        takePicture(activity);
        ((EditText) activity.findViewById(R.id.etName)).setText("Empanada gallega");
        ((EditText) activity.findViewById(R.id.etDescription)).setText("Recién hecha");
        categories.setSelection(3);
        // Spinner position 3 holds the category with id 12.
        assertEquals(12, ((Category) categories.getSelectedItem()).getId());
        ((EditText) activity.findViewById(R.id.etPrice)).setText("10");
        ((EditText) activity.findViewById(R.id.etOfferPrice)).setText("7.5");
        pickDate(activity, R.id.btnStartDate, 1);
        // The start is tomorrow and the end ten days from today.
        pickDate(activity, R.id.btnEndDate, 10);
        activity.findViewById(R.id.btnCreateNewOffer).performClick();
        waitFor(activityFinished(activity));

        ListView list = (ListView) myOffers().findViewById(R.id.list);
        assertEquals("Empanada gallega", text(row(list, 5), R.id.tvName));
        // The time left counts ten days to the end date, though the offer only starts tomorrow.
        assertEquals("Quedan 10 días", text(row(list, 5), R.id.tvTimeLeft));
        OfferDetailsActivity details = OfferTest.details(9);
        // (25%) comes from the prices typed above: (10 - 7.5) / 10 = 0.25.
        assertEquals("(25%)", text(details.getWindow().getDecorView(), R.id.tvDiscount));
        // The taken picture was uploaded with the offer and is drawn on its details.
        assertNotNull(((android.widget.ImageView) details.findViewById(R.id.ivOffer)).getDrawable());
    }

    /** Taps the date button, picks the day so many days from today on its picker and presses OK. */
    static String pickDate(Activity activity, int button, int days) {
        // The button opens a DatePickerDialog; the looper is idled so it is showing before it is
        // read as the latest dialog.
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar date = Calendar.getInstance();
        // days may be zero or negative, and adding to DAY_OF_YEAR rolls into the next month or
        // year: 10 days from 25 December gives 4 January.
        date.add(Calendar.DAY_OF_YEAR, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button must now show the picked date as dd/MM/yyyy; that text is returned so a later
        // reload can be compared with it.
        String shown = new SimpleDateFormat("dd/MM/yyyy").format(date.getTime());
        assertEquals(shown, text(activity.getWindow().getDecorView(), button));
        return shown;
    }

    /**
     * A condition for waitFor that turns true once the activity has called finish.
     */
    static Callable<Boolean> activityFinished(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    @Test
    public void anOfferIsEditedFromItsContextMenu() throws Exception {
        registerDevice();
        // This account's first row is offer 7, a promotion.
        logIn("retiro@bolo.example", "retiro");
        ActivityController<MyOffersActivity> screen = Robolectric.buildActivity(MyOffersActivity.class).setup();
        MyOffersActivity offers = myOffers(screen);
        // Back on the screen while the server answers an error: the rows stay, and the menu acts on them.
        String url = prefs().getString("default_url", null);
        // Appending none/ to the base URL makes the fetch on resume fail; myOffers still returns,
        // because the rows from the first load are shown and the failed fetch has ended.
        prefs().edit().putString("default_url", url + "none/").commit();
        myOffers(screen.pause().resume());
        // The base URL is restored before the menu is used, so the edit screen loads from the
        // server.
        prefs().edit().putString("default_url", url).commit();
        contextMenu(offers, 0, 0);
        Intent edit = started(offers);
        assertEquals(UpdateOfferActivity.class.getName(), edit.getComponent().getClassName());
        // Item 0 of the context menu starts the edit screen for the row's offer.
        assertEquals(7, edit.getIntExtra("idOffer", 0));

        UpdateOfferActivity activity = loaded(Robolectric.buildActivity(UpdateOfferActivity.class, edit).setup().get());
        View root = activity.getWindow().getDecorView();
        assertEquals("Revisión visual gratis", text(root, R.id.etName));
        // The form is filled from offer 7: category 31, the promotion box ticked and a start date
        // of yesterday.
        assertEquals(31, ((Category) ((Spinner) activity.findViewById(R.id.selectCategory)).getSelectedItem()).getId());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(start.getTime()), text(root, R.id.btnStartDate));

        ((EditText) activity.findViewById(R.id.etName)).setText("Revisión visual y audiométrica");
        // The start moves to two days ahead and the end to twenty; both shown texts are kept for
        // the reload check.
        String startDate = pickDate(activity, R.id.btnStartDate, 2);
        String endDate = pickDate(activity, R.id.btnEndDate, 20);
        activity.findViewById(R.id.btnCreateNewOffer).performClick();
        waitFor(activityFinished(activity));
        assertEquals("Revisión visual y audiométrica", text(OfferTest.details(7).getWindow().getDecorView(), R.id.tvTitle));
        // A second edit screen on the same Intent reloads offer 7, so its date buttons show what
        // the server saved.
        View saved = loaded(Robolectric.buildActivity(UpdateOfferActivity.class, edit).setup().get()).getWindow().getDecorView();
        assertEquals(startDate, text(saved, R.id.btnStartDate));
        assertEquals(endDate, text(saved, R.id.btnEndDate));

        // An offer the server no longer has shows the retry panel instead of an empty form.
        UpdateOfferActivity gone = loaded(Robolectric.buildActivity(UpdateOfferActivity.class,
                new Intent(context(), UpdateOfferActivity.class).putExtra("idOffer", 99)).setup().get());
        assertEquals(View.VISIBLE, gone.findViewById(R.id.noConnectionContainer).getVisibility());
    }

    @Test
    public void aDeletedOfferLeavesTheList() throws Exception {
        registerDevice();
        logIn("prado@bolo.example", "prado");
        final MyOffersActivity offers = myOffers();
        // Item 1 of the context menu asks for confirmation before deleting.
        contextMenu(offers, 0, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.dialog_remove_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is polled until its adapter is empty; offers is final so the anonymous Callable
        // can read it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) offers.findViewById(R.id.list)).getAdapter().getCount() == 0;
            }
        });
        // With no rows left the list's empty view shows, and a further alert reports the removal.
        assertEquals(View.VISIBLE, offers.findViewById(android.R.id.empty).getVisibility());
        assertEquals(context().getString(R.string.offer_remove_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A newly opened screen for this company shows no rows either.
        assertEquals(0, ((ListView) Robolectric.buildActivity(MyOffersActivity.class).setup().get().findViewById(R.id.list)).getCount());
    }
}
