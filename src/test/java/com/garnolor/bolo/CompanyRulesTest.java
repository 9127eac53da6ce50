/*
 * Checks the validation and preconditions of the company's offer forms, logging in as a company
 * before each form test. firstError presses the form's create button and reads the newest alert
 * dialog, so the first test fills one field per step and expects the message for the next missing
 * one; the order of its assertions is the order in which the form checks its fields. Camera,
 * document picker, date picker and login all go through helpers in CompanyTest. The last test
 * needs no login: it only turns both location providers off before opening the offers screen.
 */
package com.garnolor.bolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The rules the company's jobs rest on. */
public class CompanyRulesTest extends BoloTestCase {

    /**
     * Returns the message of the latest alert dialog, so if a click shows no new alert the text
     * returned is the one left from the previous click; call it only where the form is expected to
     * complain.
     */
    static String firstError(View form) {
        form.findViewById(R.id.btnCreateNewOffer).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Replaces the field's text; passing an empty string clears it, as the promotion step does.
     */
    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void aNewOfferShowsItsFirstErrorInOrder() throws Exception {
        registerDevice();
        CompanyTest.logIn("sol@bolo.example", "sol");
        NewOfferActivity activity = loaded(Robolectric.buildActivity(NewOfferActivity.class).setup().get());
        View form = activity.getWindow().getDecorView();

        // The picture is checked before any text field, so an empty form reports the missing image
        // first.
        assertEquals("Añade una imagen para la oferta", firstError(form));
        CompanyTest.takePicture(activity);
        assertEquals("Introduce el nombre de la oferta", firstError(form));
        type(form, R.id.etName, "Chapata");
        assertEquals("Introduce la descripción de la oferta", firstError(form));
        type(form, R.id.etDescription, "De masa madre");
        assertEquals("Selecciona una categoría de ofertas", firstError(form));
        ((Spinner) form.findViewById(R.id.selectCategory)).setSelection(2);
        // Index 0 of the category spinner is its prompt, so selecting index 2 picks a real
        // category and moves the check on to the price.
        assertEquals("Introduce el precio de la oferta", firstError(form));
        type(form, R.id.etPrice, "3");
        assertEquals("Introduce el precio en oferta", firstError(form));
        type(form, R.id.etOfferPrice, "3");
        // Equal prices are rejected too: 3 against 3 gives this message, and lowering the offer
        // price to 2 clears it.
        assertEquals("El precio en oferta no puede ser menor al precio normal", firstError(form));
        type(form, R.id.etOfferPrice, "2");
        // An end date of today, with the start date left as the form set it, is rejected; seven
        // days ahead is accepted on the next line.
        CompanyTest.pickDate(activity, R.id.btnEndDate, 0);
        assertEquals("La fecha de fin de oferta no puede ser menor a la fecha de inicio", firstError(form));
        CompanyTest.pickDate(activity, R.id.btnEndDate, 7);

        // A promotion needs no prices, and is listed as one.
        type(form, R.id.etPrice, "");
        // Both prices are emptied before the promotion box is ticked, so the save below also shows
        // that empty prices no longer block a promotion.
        type(form, R.id.etOfferPrice, "");
        // Ticking the box hides the whole price block.
        form.findViewById(R.id.checkBox).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.llPrice).getVisibility());
        form.findViewById(R.id.btnCreateNewOffer).performClick();
        // Saving finishes the activity only after the post succeeds, so the test waits on
        // isFinishing before reading the lists.
        waitFor(CompanyTest.activityFinished(activity));
        ListView list = (ListView) CompanyTest.myOffers().findViewById(R.id.list);
        // The new promotion comes sixth in this company's list, after the five offers CompanyTest
        // lists for it, and is then opened as offer 9.
        assertEquals("Chapata", text(row(list, 5), R.id.tvName));
        // A promotion shows PROMOCIÓN in the place the offer price takes for a priced offer.
        assertEquals("PROMOCIÓN", text(OfferTest.details(9).getWindow().getDecorView(), R.id.tvPriceOffer));
    }

    @Test
    public void aPictureFromTheDocumentPickerIsLoaded() throws Exception {
        registerDevice();
        CompanyTest.logIn("sol@bolo.example", "sol");
        NewOfferActivity activity = loaded(Robolectric.buildActivity(NewOfferActivity.class).setup().get());
        // Registered under the media authority so that the app's lookup of the picked document
        // answers with the path held in picture, which is set on the next line.
        Robolectric.setupContentProvider(CompanyTest.MediaScanner.class, MediaStore.AUTHORITY);
        CompanyTest.MediaScanner.picture = CompanyTest.writePicture(new File(context().getCacheDir(), "IMG_5.jpg")).getAbsolutePath();
        activity.findViewById(R.id.btnLoadImage).performClick();
        // Item 1 of the image source dialog is the document picker; item 0, used by takePicture,
        // is the camera.
        tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The result carries a media-documents Uri with a read grant, the shape a document picker
        // answers with.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A5"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The picked document counts as the offer's picture: validation moves past the image check
        // to the name.
        assertEquals("Introduce el nombre de la oferta", firstError(activity.getWindow().getDecorView()));
    }

    @Test
    public void anEditWithAnOfferPriceNotBelowThePriceIsRejected() throws Exception {
        registerDevice();
        CompanyTest.logIn("sol@bolo.example", "sol");
        UpdateOfferActivity activity = loaded(Robolectric.buildActivity(UpdateOfferActivity.class,
                new Intent(context(), UpdateOfferActivity.class).putExtra("idOffer", 1)).setup().get());
        View form = activity.getWindow().getDecorView();
        // The edit form is filled from offer 1, whose price is 1.2.
        assertEquals("1.2", text(form, R.id.etPrice));
        type(form, R.id.etOfferPrice, "1.2");
        // An offer price equal to the price is rejected with the update dialog's message, and the
        // activity must stay open rather than save.
        assertEquals(context().getString(R.string.dialog_update_offer_message), firstError(form));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void myOffersAsksToEnableLocationWhenBothProvidersAreOff() throws Exception {
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With GPS and network both disabled, simply opening the screen has to show the dialog
        // asking to turn location on.
        Robolectric.buildActivity(MyOffersActivity.class).setup();
        assertEquals(context().getString(R.string.dialog_no_location_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
