/*
 * Edits one existing offer, named by the integer "idOffer" extra, against a JSON server whose base
 * URL comes from shared preferences. Loading runs as a chain: categories are fetched first, their
 * completion starts the offer fetch, and that in turn starts the image download, which finally
 * hides the progress panel. The user can edit the fields, pick dates through two dialog fragments,
 * and replace the picture from the camera or the document picker. Picked or downloaded images land
 * in the shared bmBig and bmSmall fields, which the tasks and onActivityResult all write. Saving
 * validates the form, then sends a PUT whose JSON body carries the fields and a Base64 JPEG taken
 * from bmBig.
 */
package com.garnolor.bolo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.garnolor.model.Category;
import com.garnolor.model.Offer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every task below is an inner class, so each one reads and writes this activity's views and
 * fields directly, on both its background and UI threads.
 */
public class UpdateOfferActivity extends ActionBarActivity {
    
    private Toolbar toolbar;
    
    private Spinner selectCategory;
    private ImageView ivOffer;
    private Button btnStartDate;
    private Button btnEndDate;
    private EditText etName;
    private EditText etDescription;
    private EditText etPrice;
    private EditText etOfferPrice;
    private EditText etUrl;
    /**
     * Full-size picture used for the upload; it comes from a pick in onActivityResult or from
     * RetrieveImageOfferTask, and UpdateOfferTask scales it to 800 pixels wide before sending.
     */
    private Bitmap bmBig;
    /**
     * Downsampled copy of the picked picture, sized for ivOffer and shown there; it is not sent to
     * the server.
     */
    private Bitmap bmSmall;
    private LinearLayout progressBarContainer;
    /**
     * Id used in both the GET and PUT paths "ofertas/<id>"; it is 0 when the launching intent has
     * no "idOffer" extra.
     */
    private int idOffer;
    private Utils utils;
    /**
     * Set on RetrieveOfferDataTask's background thread when the offer has a null "descuento", and
     * read in its onPostExecute to start the form in promotion mode.
     */
    private boolean hidePrice = false;
    /**
     * When checked, the offer is a promotion without prices: the price rows are hidden, the price
     * checks are skipped, and isPromo is sent as "1".
     */
    private CheckBox checkbox;
    private LinearLayout llPrice;
    private LinearLayout llOfferPrice;
    
    /**
     * The three request codes tell onActivityResult which path to take: the camera, the pre-KitKat
     * content picker, or the KitKat-and-later document picker.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int SELECT_FILE = 101;
    private static final int GALLERY_KITKAT_INTENT_CALLED = 102;
    
    /**
     * The three load tasks are kept in fields but are only created and executed in the chain; no
     * shown code cancels them.
     */
    private RetrieveOfferDataTask retrieveOfferDataTask;
    private RetrieveCategoriesTask retrieveCategoriesTask;
    private RetrieveImageOfferTask retrieveImageOfferTask;
    
    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For a
     * 4000x3000 image and a 400x300 target the halves are 2000x1500: 1 goes to 2, 4 and then 8,
     * and 16 stops because 2000/16=125 is not above 400. The result of 8 decodes to 500x375. An
     * image already inside the target returns 1.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only images larger than the target on either side are sampled at all; smaller ones keep
        // full resolution.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Both halves must stay above the target, so the decoded image is never smaller than
            // the request on either side. With a zero target, as from a view not yet laid out, the
            // loop keeps doubling until a half divides down to 0.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    
    /**
     * Screen-view reporting to the analytics library, started here and stopped in onStop so that
     * the visible time is paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_update_offer);
        
        // From Lollipop on, the status bar is drawn by the window itself and tinted with the app's
        // dark primary colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = UpdateOfferActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(UpdateOfferActivity.this.getResources().getColor(R.color.primaryColorDark));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        // One Utils instance serves the connectivity checks here and the retry, token refresh and
        // logout calls in the tasks.
        utils = new Utils(UpdateOfferActivity.this);
        
        // Without a connection none of the form is wired and no task starts; only the
        // no-connection panel is shown.
        if (!utils.isConnected()) {
            LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
            noConnectionLayout.setVisibility(View.VISIBLE);
            
            noConnectionLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Once connectivity returns, a tap launches the same intent again, so a fresh
                    // instance runs onCreate with the form wired; this instance is not finished.
                    if(utils.isConnected()) {
                        Intent intent = getIntent();
                        startActivity(intent);
                    }
                }
            
            });
        } else {
            idOffer = getIntent().getIntExtra("idOffer", 0);
            
            // Today's date and the date one week later fill the date buttons as placeholders, and
            // RetrieveOfferDataTask overwrites both with the offer's own dates.
            Calendar calendar = Calendar.getInstance();
            
            progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
            // The progress panel stays visible through the whole load chain and is hidden only in
            // RetrieveImageOfferTask.onPostExecute.
            progressBarContainer.setVisibility(View.VISIBLE);

            Button btnLoadImage = (Button) findViewById(R.id.btnLoadImage);
            btnLoadImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });
            
            etName = (EditText) findViewById(R.id.etName);
            etDescription = (EditText) findViewById(R.id.etDescription);
            etPrice = (EditText) findViewById(R.id.etPrice);
            etOfferPrice = (EditText) findViewById(R.id.etOfferPrice);
            etUrl = (EditText) findViewById(R.id.etUrl);
            
            btnStartDate = (Button) findViewById(R.id.btnStartDate);
            // Day and month are zero-padded to two digits so the text matches the "dd/MM/yyyy"
            // pattern that validation parses; day 5 in MONTH index 2 gives "05" and "03". MONTH is
            // zero-based, hence the +1.
            String startDay = (calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) : String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            String startMonth = ((calendar.get(Calendar.MONTH) + 1) < 10) ? "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1) : String.valueOf(calendar.get(Calendar.MONTH) + 1);
            btnStartDate.setText(startDay + "/" + startMonth + "/" + calendar.get(Calendar.YEAR));
            
            // Calendar.add carries over into the next month or year, so late-month days still give
            // a valid end date a week ahead.
            calendar.add(Calendar.DAY_OF_YEAR, 7);
            
            btnEndDate = (Button) findViewById(R.id.btnEndDate);
            String endDay = (calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) : String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            String endMonth = ((calendar.get(Calendar.MONTH) + 1) < 10) ? "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1) : String.valueOf(calendar.get(Calendar.MONTH) + 1);
            btnEndDate.setText(endDay + "/" + endMonth + "/" + calendar.get(Calendar.YEAR));
            
            ivOffer = (ImageView) findViewById(R.id.ivOffer);
            
            selectCategory = (Spinner) findViewById(R.id.selectCategory);
            Button btnCreateNewOffer = (Button) findViewById(R.id.btnCreateNewOffer);
            
            btnStartDate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each picker fragment writes its chosen date back into its own button through
                    // the hosting activity.
                    DialogFragment newFragment = new StartDatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "datePicker");
                }
            });
            
            btnEndDate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = new EndDatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "datePicker");
                }
            });
            
            llPrice = (LinearLayout) findViewById(R.id.llPrice);
            llOfferPrice = (LinearLayout) findViewById(R.id.llOfferPrice);
            checkbox = (CheckBox) findViewById(R.id.checkBox);
            checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rows are toggled from the checkbox state after the click, so a tap
                    // always leaves them matching the box.
                    if(((CheckBox)v).isChecked()){
                        llPrice.setVisibility(View.GONE);
                        llOfferPrice.setVisibility(View.GONE);
                    } else {
                        llPrice.setVisibility(View.VISIBLE);
                        llOfferPrice.setVisibility(View.VISIBLE);
                    }
                }
            });
            
            btnCreateNewOffer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Id 0 belongs to the "select a category" placeholder that
                    // RetrieveCategoriesTask puts at index 0, so a form still on the placeholder
                    // fails validation.
                    Category cat = (Category)selectCategory.getSelectedItem();
                    
                    float price = 0;
                    float priceOffer = 0;
                    List<String> errors = new ArrayList<String>();
                    
                    // matches("") is true only for an empty string, so after trim a name of
                    // nothing but spaces counts as missing.
                    if (etName.getText().toString().trim().matches("")) {
                        errors.add("Introduce el nombre de la oferta");
                    }
                    
                    if (etDescription.getText().toString().trim().matches("")) {
                        errors.add("Introduce la descripción de la oferta");
                    }
                    
                    if (cat.getId() == 0) {
                        errors.add("Introduce la categoría de la oferta");
                    }
                    
                    // Price fields are only checked for non-promotions; for promotions their
                    // current text is still sent as typed.
                    if(!checkbox.isChecked()) {
                        if (etPrice.getText().toString().trim().matches("")) {
                            errors.add("Introduce el precio de la oferta");
                        }

                        if (etOfferPrice.getText().toString().trim().matches("")) {
                            errors.add("Introduce el precio en oferta");
                        }

                        // Parsing waits until no error has been collected, so Float.valueOf never
                        // sees an empty price field; an earlier name or category error also skips
                        // the price comparison.
                        if(errors.size() == 0) {
                            price = Float.valueOf(etPrice.getText().toString().trim());
                            priceOffer = Float.valueOf(etOfferPrice.getText().toString().trim());
                            
                            // The regular price must be strictly greater than the offer price;
                            // equal prices such as 10 and 10 add this error.
                            if (price <= priceOffer) {
                                errors.add("El precio en oferta no puede ser menor al precio normal");
                            }
                        }
                    }
                    
                    Calendar calStart = Calendar.getInstance();
                    Calendar calEnd = Calendar.getInstance();
                    // The pattern matches the text the date buttons are given, both on screen
                    // creation and from the pickers and the loaded offer.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    
                    try {
                        calStart.setTime(sdf.parse(btnStartDate.getText().toString()));
                        calEnd.setTime(sdf.parse(btnEndDate.getText().toString()));
                        
                        // Calendar.compareTo returns -1, 0 or 1, and both dates parse to midnight,
                        // so the end date must fall at least one calendar day after the start.
                        if (calStart.compareTo(calEnd) == 0 || calStart.compareTo(calEnd) == 1) {
                            errors.add("La fecha de fin de oferta no puede ser menor a la fecha de inicio");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    
                    // The dialog shows one fixed message and title from resources; the collected
                    // texts only decide whether it appears instead of the save.
                    if (errors.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateOfferActivity.this);
                        builder.setMessage(R.string.dialog_update_offer_message)
                                .setTitle(R.string.dialog_update_offer_title);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // The progress panel goes back on for the save; each outcome in
                        // UpdateOfferTask.onPostExecute then finishes or relaunches the screen, or
                        // shows a dialog.
                        progressBarContainer.setVisibility(View.VISIBLE);
                        
                        Category catSelected = (Category) selectCategory.getSelectedItem();
                        
                        // The flag is sent as the string "1" for a checked box and "0" otherwise.
                        String isPromo = "1";
                        if(!checkbox.isChecked()) isPromo = "0";
                        
                        // The array order is a contract with UpdateOfferTask.doInBackground, which
                        // reads the values by index 0 to 8 in this same order.
                        new UpdateOfferTask().execute(new String[]{ 
                                                                    etName.getText().toString(),
                                                                    etDescription.getText().toString(),
                                                                    String.valueOf(catSelected.getId()),
                                                                    etPrice.getText().toString(),
                                                                    etOfferPrice.getText().toString(),
                                                                    btnStartDate.getText().toString(),
                                                                    btnEndDate.getText().toString(),
                                                                    etUrl.getText().toString(),
                                                                    isPromo
                        });
                    }
                }
            });
            
            // Categories must load first because the offer's category is selected by searching the
            // spinner adapter that this task installs.
            retrieveCategoriesTask = new RetrieveCategoriesTask();
            retrieveCategoriesTask.execute(new String[0]);
        }
    }
    
    /**
     * Este evento se produce al tomar una foto usando la cámara o al elegir una foto de la librería.
     * @param requestCode Distingue el origen: REQUEST_CAMERA, SELECT_FILE o GALLERY_KITKAT_INTENT_CALLED
     * @param resultCode Es usado para verificar si se tomó una foto o se eligió una foto de la librería
     * @param data Contiene la URI de la imagen elegida de la librería
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored and
        // leave the previous image in place.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The camera was told to write "temp.jpg" in the external storage root (see
                // selectImage), so the root is scanned for that exact name.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                
                try {
                    // The EXIF orientation tag is read so that rotated camera output can be turned
                    // upright; a missing tag counts as normal.
                    ExifInterface ei = new ExifInterface(f.getAbsolutePath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                
                    Matrix mBig = new Matrix();
                    Matrix mSmall = new Matrix();
                    
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels;
                    // they are saved because the real decode below overwrites them.
                    btmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
                    int outWidth = btmapOptions.outWidth;
                    int outHeight = btmapOptions.outHeight;
                    // The upload copy is decoded at half size in RGB_565, which uses 2 bytes per
                    // pixel instead of 4; a 4000x3000 photo becomes 2000x1500.
                    btmapOptions.inSampleSize = 2;
                    btmapOptions.inJustDecodeBounds = false;
                    btmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    btmapOptions.inDither = true;
                
                    bmBig = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
                    
                    // Only 90 and 180 degree tags are corrected; every other orientation value,
                    // such as 270 or a mirror, is left as decoded.
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            mBig.postRotate(90);
                            bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            mBig.postRotate(180);
                            bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
                            break;
                        default:
                            break;
                    }
                    
                    // The full decode above left the halved size in outWidth and outHeight, so the
                    // file's own size is put back for the thumbnail and the test against 1200.
                    btmapOptions.outWidth = outWidth;
                    btmapOptions.outHeight = outHeight;
                    // The thumbnail sample size is worked out from ivOffer's current on-screen
                    // size, using the file's own dimensions restored just above.
                    int smallImageSampleSize = calculateInSampleSize(btmapOptions, ivOffer.getWidth(), ivOffer.getHeight());
                    
                    // Large photos skip that calculation and use a fixed factor of 4; a 4000x3000
                    // file gives a 1000x750 thumbnail, while a 1000x800 file uses the computed
                    // value.
                    if(btmapOptions.outWidth > 1200 || btmapOptions.outHeight > 1200) {
                        btmapOptions.inSampleSize = 4;
                    } else {
                        btmapOptions.inSampleSize = smallImageSampleSize;
                    }
                    
                    // The file is decoded a second time at the new sample size, so bmBig and
                    // bmSmall are separate bitmaps.
                    bmSmall = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
                    
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            mSmall.postRotate(90);
                            bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            mSmall.postRotate(180);
                            bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
                            break;
                        default:
                            break;
                    }
                
                    // Any failure in this branch, including a missing temp file, is printed and
                    // the view keeps its old image.
                    ivOffer.setImageBitmap(bmSmall);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {
                Uri originalUri = data.getData();

                // This placeholder is only read by the non-Drive branch below, and only when its
                // cursor finds no row.
                String selectedImagePath = "path";
                
                // URIs with this authority prefix are mapped to a file path through MediaStore
                // only to read EXIF; the pixels themselves are read from the URI's stream.
                if (originalUri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                    try {
                        String wholeID = DocumentsContract.getDocumentId(originalUri);
                        String[] column = { MediaStore.Images.Media.DATA };

                        String sel = MediaStore.Images.Media._ID + "=?";
                        // The document id has the form "<type>:<number>", and the part after the
                        // colon is used as the MediaStore _ID; an id without a colon throws and
                        // falls into the catch below.
                        String id = wholeID.split(":")[1];
                        
                        Cursor cursor = getApplicationContext().getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);
                        String filePath = "";
                        int columnIndex = cursor.getColumnIndex(column[0]);
                        // Without a matching row the path stays empty, and the EXIF read that
                        // follows depends on that empty path.
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                        
                        ExifInterface ei = new ExifInterface(filePath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        
                        Matrix mBig = new Matrix();
                        Matrix mSmall = new Matrix();
                        
                        // No sampling options are set, so bmBig is decoded at full resolution from
                        // the content stream.
                        BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                        InputStream is = getContentResolver().openInputStream(originalUri);
                        bmBig = BitmapFactory.decodeStream(is, null, btmapOptions);
                        is.close();
                        
                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                mBig.postRotate(90);
                                bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                mBig.postRotate(180);
                                bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
                                break;
                            default:
                                break;
                        }
                        
                        // A stream can be decoded only once, so each decode here opens a new one:
                        // one for the full image, one for the bounds and one for the thumbnail.
                        btmapOptions.inJustDecodeBounds = true;
                        InputStream isOptions = getContentResolver().openInputStream(originalUri);
                    
                        BitmapFactory.decodeStream(isOptions, null, btmapOptions);
                        isOptions.close();
                        
                        // Bounds come from this fresh bounds-only decode, which reuses the options
                        // object from the full decode.
                        int smallImageSampleSize = calculateInSampleSize(btmapOptions, ivOffer.getWidth(), ivOffer.getHeight());
                        btmapOptions.inJustDecodeBounds = false;
                        btmapOptions.inSampleSize = smallImageSampleSize;
                        
                        InputStream isThumb = getContentResolver().openInputStream(originalUri);
                        bmSmall = BitmapFactory.decodeStream(isThumb, null, btmapOptions);
                        isThumb.close();
                        
                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                mSmall.postRotate(90);
                                bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                mSmall.postRotate(180);
                                bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
                                break;
                            default:
                                break;
                        }
                
                        ivOffer.setImageBitmap(bmSmall);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Only the read and write grant bits from the result intent are kept, and
                        // the grant is made persistable so the URI stays readable after a restart.
                        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
                        
                        // For document URIs the last path segment is "<type>:<id>"; the id becomes
                        // a raw "_id=" selection against the media table that getUri picks.
                        String id = originalUri.getLastPathSegment().split(":")[1];
                        final String[] imageColumns = { MediaStore.Images.Media.DATA };
                        final String imageOrderBy = null;
                        
                        Uri uri = getUri();
                        
                        // managedQuery ties the cursor's lifecycle to this activity, so it is not
                        // closed here.
                        Cursor imageCursor = managedQuery(uri, imageColumns, "_id=" + id, null, imageOrderBy);
                        
                        // The DATA column gives a filesystem path; with no row the placeholder
                        // path above is kept, and the file reads that follow depend on it.
                        if (imageCursor.moveToFirst()) {
                            selectedImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        }
                        
                        ExifInterface ei = new ExifInterface(selectedImagePath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        
                        Matrix mBig = new Matrix();
                        Matrix mSmall = new Matrix();
                        
                        BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                        
                        // The file is decoded at full resolution with default options for the
                        // upload copy.
                        bmBig = BitmapFactory.decodeFile(selectedImagePath, btmapOptions);
                        
                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                mBig.postRotate(90);
                                bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                mBig.postRotate(180);
                                bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
                                break;
                            default:
                                break;
                        }
                        
                        // Reusing the options with inJustDecodeBounds re-reads just the size,
                        // which feeds the thumbnail sample size.
                        btmapOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(selectedImagePath, btmapOptions);
                        
                        int smallImageSampleSize = calculateInSampleSize(btmapOptions, ivOffer.getWidth(), ivOffer.getHeight());
                        btmapOptions.inJustDecodeBounds = false;
                        btmapOptions.inSampleSize = smallImageSampleSize;
                        bmSmall = BitmapFactory.decodeFile(selectedImagePath, btmapOptions);
                        
                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                mSmall.postRotate(90);
                                bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                mSmall.postRotate(180);
                                bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
                                break;
                            default:
                                break;
                        }
                        
                        ivOffer.setImageBitmap(bmSmall);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }
            } else if (requestCode == SELECT_FILE) {
                try {
                    // The pre-KitKat picker result is turned into a file path by getPath, and the
                    // rest follows the same full-size, bounds, then thumbnail sequence as the
                    // branches above.
                    Uri selectedImageUri = data.getData();
                    String tempPath = getPath(selectedImageUri, UpdateOfferActivity.this);
                    
                    ExifInterface ei = new ExifInterface(tempPath);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    
                    Matrix mBig = new Matrix();
                    Matrix mSmall = new Matrix();
                    
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                    
                    bmBig = BitmapFactory.decodeFile(tempPath, btmapOptions);
                    
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            mBig.postRotate(90);
                            bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            mBig.postRotate(180);
                            bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
                            break;
                        default:
                            break;
                    }
                    
                    btmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tempPath, btmapOptions);
                    
                    int smallImageSampleSize = calculateInSampleSize(btmapOptions, ivOffer.getWidth(), ivOffer.getHeight());
                    btmapOptions.inJustDecodeBounds = false;
                    btmapOptions.inSampleSize = smallImageSampleSize;
                    bmSmall = BitmapFactory.decodeFile(tempPath, btmapOptions);
                    
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            mSmall.postRotate(90);
                            bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            mSmall.postRotate(180);
                            bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
                            break;
                        default:
                            break;
                    }
                    
                    ivOffer.setImageBitmap(bmSmall);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Muestra un mensaje para elegir de donde se carga la imagen, si desde la cámara o de la galería.
     * redirecciona a las respectivas aplicaciones.
     */
    private void selectImage() {
        // The index of the tapped item picks the source: 0 for the camera and 1 for the library.
        final CharSequence[] items = { "Usar la cámara", "Elegir de la librería" };

        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateOfferActivity.this);
        builder.setTitle("Cargar imagen");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch(item) { 
                    case 0:
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The capture intent receives a file URI for "temp.jpg" in the external
                        // storage root; onActivityResult later looks up that same file name.
                        File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                        startActivityForResult(intent, REQUEST_CAMERA);
                        break;
                    case 1:
                        // Before KitKat, ACTION_GET_CONTENT through a chooser returns to
                        // SELECT_FILE. On KitKat and later, ACTION_OPEN_DOCUMENT returns to
                        // GALLERY_KITKAT_INTENT_CALLED, whose URIs allow persistable permissions.
                        // Both list only JPEG images.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Intent intent2 = new Intent();
                            intent2.setType("image/jpeg");
                            intent2.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent2, "Select File"),SELECT_FILE);
                        } else {
                            Intent intent2 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent2.addCategory(Intent.CATEGORY_OPENABLE);
                            intent2.setType("image/jpeg");
                            startActivityForResult(intent2, GALLERY_KITKAT_INTENT_CALLED);
                        }
                        break;
                } 
            } 
        });
        builder.show();
    }
    
    /**
     * Obtiene la ruta física del archivo seleccionado de la galería de fotos.
     * @param uri Es la ruta con formato URI.
     * @param activity La aplicación actual.
     * @return String. La ruta física del archivo.
     */
    public String getPath(Uri uri, Activity activity) {
        // Looks up the DATA column of the given content URI. getColumnIndexOrThrow throws when the
        // provider has no such column, and the moveToFirst result is not checked, so the caller's
        // try block handles both kinds of failure.
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    /**
     * Devuelve la URI correcta para la aplicación de galería.
     * @return Uri Ruta de la carpeta de imágenes.
     */
    private Uri getUri() {
        // Uses the external media table when storage is mounted, and the internal table otherwise.
        String state = Environment.getExternalStorageState();
        if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
    
    /**
     * Devuelve la lista de categorías.
     */
    
    class RetrieveCategoriesTask extends AsyncTask<String, Void, List<Category>> {

        private Exception exception;

        /**
         * Sends a GET for "<default_url>categorias" and flattens the reply into one list: each
         * parent category is followed directly by its subcategories. Only the parents have their
         * enabled flag and icon set. A status other than 200 or 201 returns an empty list, and an
         * exception midway keeps the entries added so far.
         */
        @Override
        protected List<Category> doInBackground(String... params) {
            List<Category> categories = new ArrayList<Category>();
            
            try {
                HttpClient httpclient = new DefaultHttpClient();
                //Preparo con que url voy a trabajar en la petición
                SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                // The stored base URL is used as a plain prefix, so it must already end with the
                // path separator.
                HttpGet httpget = new HttpGet(default_url + "categorias");
                
                httpget.setHeader("Content-Type","application/json");
                httpget.setHeader("Accept", "application/json");
                
                HttpResponse response = httpclient.execute(httpget);
                
                int status = response.getStatusLine().getStatusCode();

                switch(status) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        JSONArray jsonCategories = jsonObject.getJSONArray("categorias");
                        for (int i = 0; i < jsonCategories.length(); i++) {
                            Category category = new Category();
                            JSONObject jsonCategory = jsonCategories.getJSONObject(i);
                            category.setId(jsonCategory.getInt("cod"));
                            category.setName(jsonCategory.getString("nombre"));
                            category.setIconApp(jsonCategory.getString("icono_app"));
                            category.setEnabled(true);
                            categories.add(category);

                            // A parent without a "subcategorias" array throws here, after the
                            // parent itself has been added, which ends the whole loop.
                            JSONArray jsonSubcategories = jsonCategory.getJSONArray("subcategorias");

                            for (int j = 0; j < jsonSubcategories.length(); j++) {
                                Category subCategory = new Category();
                                JSONObject jsonSubcat = jsonSubcategories.getJSONObject(j);
                                subCategory.setId(jsonSubcat.getInt("cod"));
                                subCategory.setName(jsonSubcat.getString("nombre"));
                                categories.add(subCategory);
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            return categories;
        }

        @Override
        protected void onPostExecute(List<Category> categories) {
            try {
                // The placeholder gets id 0 and goes to index 0, which is the value that
                // validation in onCreate rejects.
                Category cat = new Category();
                cat.setEnabled(true);
                cat.setName("Selecciona una categoría:");
                cat.setId(0);
                categories.add(0, cat);
                
                selectCategory.setAdapter(new CategoriesSpinnerAdapter(UpdateOfferActivity.this, R.layout.spinner_row_layout, R.id.tvName, categories));
                
                // Only after the adapter is set does the offer load begin, so the selection loop
                // in RetrieveOfferDataTask.onPostExecute finds the categories; an exception above
                // skips this start.
                retrieveOfferDataTask = new RetrieveOfferDataTask();
                retrieveOfferDataTask.execute();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Obtiene los datos de la oferta.
     */
    class RetrieveOfferDataTask extends AsyncTask<Integer, Void, Offer> {

        /**
         * Sends a GET for "<default_url>ofertas/<idOffer>" and maps the "offer" object onto an
         * Offer. Statuses other than 200 and 201 fall out of the switch into the null return.
         */
        @Override
        protected Offer doInBackground(Integer... params) {
            // Only a wholly read offer is returned. Any failure returns null.
            Offer offer = new Offer();
            
            try {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                
                URL u = new URL(default_url + "ofertas/" + idOffer);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                // The request sends an empty body length, with caching and user interaction turned
                // off for this connection.
                c.setRequestProperty("Content-length", "0");
                c.setUseCaches(false);
                c.setAllowUserInteraction(false);
                c.connect();

                int status = c.getResponseCode();

                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        // The body is read line by line with newlines kept, and then parsed as one
                        // JSON object.
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String jsonText;
                        while ((jsonText = br.readLine()) != null) {
                            sb.append(jsonText + "\n");
                        }
                        
                        br.close();

                        JSONObject jsonResponse = new JSONObject(sb.toString());
                        JSONObject jsonOffer = jsonResponse.getJSONObject("offer");
                        
                        // The server sends dates as "yyyy-MM-dd"; onPostExecute formats them back
                        // to the on-screen "dd/MM/yyyy".
                        SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd");
                        
                        offer.setId(jsonOffer.getInt("cod"));
                        offer.setName(jsonOffer.getString("nombre"));
                        offer.setDateFrom(sdt.parse(jsonOffer.getString("desde")));
                        offer.setDateTo(sdt.parse(jsonOffer.getString("hasta")));
                        offer.setDescription(jsonOffer.getString("noticia"));
                        
                        // A null discount marks a promotion without prices. Price and offer price
                        // are then left unset and hidePrice is raised; otherwise all three values
                        // are read, and a missing one throws.
                        if (jsonOffer.isNull("descuento")) {
                            hidePrice = true;
                            offer.setDiscount(0);
                        } else {
                            offer.setPrice(jsonOffer.getDouble("precio"));
                            offer.setPriceOffer(jsonOffer.getDouble("oferta"));
                            offer.setDiscount(jsonOffer.getInt("descuento"));
                        }
                        
                        offer.setSeller(jsonOffer.getString("comercial"));
                        offer.setUrl(jsonOffer.getString("url"));
                        offer.setPicture(jsonOffer.getString("pic"));
                        offer.setIdCompany(jsonOffer.getInt("cod_emp"));
                        offer.setIdCategory(jsonOffer.getInt("idCat"));

                        return offer;
                }
            } catch (ParseException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (MalformedURLException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (JSONException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Offer offer) {
            // An offer that could not be read shows the retry panel instead of an empty form.
            if (offer == null) {
                utils.showRetry(UpdateOfferActivity.this);
                return;
            }
            // setChecked does not fire the checkbox's OnClickListener, so the price rows are
            // hidden here explicitly.
            if (hidePrice) {
                checkbox.setChecked(true);
                llPrice.setVisibility(View.GONE);
                llOfferPrice.setVisibility(View.GONE);
            } else {
                // String.valueOf on a double always includes a decimal part, so 25 shows as
                // "25.0", which Float.valueOf accepts on save.
                etPrice.setText(String.valueOf(offer.getPrice()));
                etOfferPrice.setText(String.valueOf(offer.getPriceOffer()));
            }
            
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            
            etName.setText(offer.getName());
            // The description is stored as HTML and shown as styled text; on save
            // getText().toString() sends only its plain text.
            etDescription.setText(Html.fromHtml(offer.getDescription()));
            etUrl.setText(offer.getUrl());
            
            btnStartDate.setText(sdf.format(offer.getDateFrom()));
            btnEndDate.setText(sdf.format(offer.getDateTo()));
            
            // The loop does not break, so if a parent and a subcategory share an id the later
            // entry in the list is selected.
            for (int i = 0; i < selectCategory.getAdapter().getCount(); i++) {
                Category offerCategory = (Category) selectCategory.getAdapter().getItem(i);
                if (offerCategory.getId() == offer.getIdCategory()) {
                    selectCategory.setSelection(i);
                }
            }
            
            retrieveImageOfferTask = new RetrieveImageOfferTask();
            // Absolute http or https picture values are fetched as they are; anything else is
            // treated as a name under the "default_imgs_path" preference.
            if(offer.getPicture().startsWith("http://") || offer.getPicture().startsWith("https://")) {
                retrieveImageOfferTask.execute(offer.getPicture());
            } else {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
                String default_imgs_path = prefs.getString("default_imgs_path", null);
                retrieveImageOfferTask.execute(default_imgs_path + offer.getPicture());
            }
        }
    }
    
    /**
     * Obtiene la imagen de la oferta.
     */
    class RetrieveImageOfferTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Downloads the picture and stores it straight into bmBig, so an unchanged image is
         * re-uploaded on save. On any failure or other status the earlier bmBig value is returned.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                String url = params[0];

                URL u = new URL(url);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setRequestProperty("Content-length", "0");
                c.setUseCaches(false);
                c.setAllowUserInteraction(false);
                c.connect();

                int status = c.getResponseCode();

                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        InputStream is = c.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // Decoding happens at full resolution with no sampling, because this
                        // bitmap is the upload source.
                        bmBig = BitmapFactory.decodeStream(bis);
                        break;
                }
            } catch (MalformedURLException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return bmBig;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // This step ends the load chain: the downloaded bitmap is shown and the progress panel
            // is hidden. bmSmall is not set here.
            ivOffer.setImageBitmap(result);
            progressBarContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Actualiza la oferta en la BD
     * 1. Nombre
     * 2. Descripción
     * 3. Categoría
     * 4. Precio
     * 5. Precio en oferta
     * 6. Fecha de inicio
     * 7. Fecha de fin
     * 8. Url detallada de la oportunidad
     * 9. Si es solo una promoción.
     */
    class UpdateOfferTask extends AsyncTask<String, Void, Integer> {
        /**
         * Sends the edited offer as a PUT to the same "ofertas/<idOffer>" path that was loaded.
         * The result is the server's "error" field, 1 for any other HTTP status, or -1 when
         * anything throws, for example when bmBig is still null.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int error = -1;
            
            try {
                String name = params[0];
                String description = params[1];
                String catSelId = params[2];
                String price = params[3];
                String offerPrice = params[4];
                String startDate = params[5];
                String endDate = params[6];
                String url = params[7];
                String isPromo = params[8];
                
                HttpClient httpclient = new DefaultHttpClient();
                //Preparo con que url voy a trabajar en la petición
                SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                // The saved token is sent as a Bearer Authorization header; onPostExecute handles
                // the refresh case, error code 6.
                String token = prefs.getString("token", null);
                HttpPut httpput = new HttpPut(default_url + "ofertas/" + idOffer);

                httpput.setHeader("Content-Type","application/json");
                httpput.setHeader("Accept", "application/json");
                httpput.addHeader("Authorization", "Bearer " + token);
                
                JSONObject obj = new JSONObject();
                obj.put("name", name.trim());
                obj.put("description", description.trim());
                obj.put("category", catSelId);
                obj.put("price", price);
                obj.put("offerprice", offerPrice);
                
                // The "dd/MM/yyyy" button text is reversed into "yyyy-MM-dd" by index, so
                // "05/03/YYYY" becomes "YYYY-03-05".
                String[] startDateComps = startDate.split("/");
                obj.put("startdate", startDateComps[2] + "-" + startDateComps[1] + "-" + startDateComps[0]);
                
                String[] endDateComps = endDate.split("/");
                obj.put("enddate", endDateComps[2] + "-" + endDateComps[1] + "-" + endDateComps[0]);
                obj.put("url", url.trim());
                // The company code is stored in preferences as an int, defaults to 0 when absent,
                // and is sent as a string.
                obj.put("cod_emp", String.valueOf(prefs.getInt("cod_emp", 0)));
                
                int originalWidth = bmBig.getWidth();
                int originalHeight = bmBig.getHeight();
                // The aspect ratio keeps the proportions when the width is fixed at 800; for a
                // 2000x1500 image the ratio is 1.333 and the height 800/1.333 = 600.
                float ratio = (float)originalWidth/(float)originalHeight;
                
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                
                // Every image is scaled to 800 pixels wide, smaller ones included; a portrait
                // 1500x2000 image (ratio 0.75) becomes 800x1066 after truncation.
                Bitmap bm = Bitmap.createScaledBitmap(bmBig, 800, (int)(800/ratio), false);  //Redimensiona a 800 de ancho
                bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);    //Comprime
                byte[] byteArray = stream.toByteArray();
                
                // Base64.DEFAULT wraps its output with line breaks, which the JSON encoder escapes
                // inside the "image" string.
                String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                obj.put("image", encodedImage);
                obj.put("isPromo", isPromo);
                
                // The body is encoded as UTF-8 so the accented Spanish text survives; the content
                // type was set as a header above.
                httpput.setEntity(new StringEntity(obj.toString(), "UTF-8"));

                HttpResponse response = httpclient.execute(httpput);
                
                int status = response.getStatusLine().getStatusCode();

                switch(status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        
                        // If the body lacks "error", getInt throws and the -1 set at the start is
                        // returned.
                        error = jsonObject.getInt("error");
                        break;
                    default:
                        // Any HTTP status other than 200 or 201 is reported as error 1.
                        error = 1;
                        break;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            return error;
        }

        @Override
        protected void onPostExecute(Integer error) {
            // 0 means saved. 6 refreshes the token and relaunches this screen with the same
            // intent. Every other value, including -1 and the 1 set for non-200/201 statuses, logs
            // the device out and shows the error dialog; the screen closes once it is dismissed.
            if (error == 0) {
                finish();
            } else if(error == 6) {
                // The token refresh is requested before the screen restarts with the same intent.
                utils.sendRefreshToken();
                finish();
                startActivity(getIntent());
            } else {
                utils.logoutDevice();
                invalidateOptionsMenu();
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateOfferActivity.this);
                builder.setMessage(R.string.dialog_update_offer_error_message)
                        .setTitle(R.string.dialog_update_offer_error_title)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
    
    /**
     * Fecha de inicio
     */
    public static class StartDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        
        /**
         * The picker always opens at today's date, not at the date currently on the start button.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month is zero-based, so +1. Padding keeps the dd/MM/yyyy format that validation
            // and UpdateOfferTask parse. The date goes to the button of the activity showing the
            // picker, so one recreated after a rotation writes into the new screen.
            String strDay = (day < 10) ? "0" + String.valueOf(day) : String.valueOf(day);
            String strMonth = ((month + 1) < 10) ? "0" + String.valueOf(month + 1) : String.valueOf(month + 1);
            ((UpdateOfferActivity) getActivity()).btnStartDate.setText(strDay + "/" + strMonth + "/" + year);
        }
    }
    
    /**
     * Fecha de fin
     */
    public static class EndDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        
        /**
         * As with the start picker, the dialog opens at today's date, not at the end button's
         * current text.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Same zero-based month and padding as StartDatePickerFragment, producing dd/MM/yyyy.
            String strDay = (day < 10) ? "0" + String.valueOf(day) : String.valueOf(day);
            String strMonth = ((month + 1) < 10) ? "0" + String.valueOf(month + 1) : String.valueOf(month + 1);
            ((UpdateOfferActivity) getActivity()).btnEndDate.setText(strDay + "/" + strMonth + "/" + year);
        }
    }
}
