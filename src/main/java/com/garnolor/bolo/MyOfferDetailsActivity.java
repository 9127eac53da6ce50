/*
 * Shows the details of one offer, whose id comes from the launching intent, and lets the user open
 * the offer's online shop or site. When there is no connection it shows a panel that relaunches
 * the screen when tapped; otherwise it shows a progress panel and starts a background task that
 * fetches the offer JSON from the stored base URL with a bearer token. When that task finishes, it
 * fills the text views, an HTML web view and the shop button, then starts a second task that
 * downloads the offer picture and hides the progress panel when done. The parsed offer is kept in
 * selectedOffer, and the shop button opens its URL. The toolbar menu leads to the offers list or
 * the new-offer screen, or logs the device out.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.garnolor.model.Offer;
import com.garnolor.model.Office;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOfferDetailsActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Preferences file named by R.string.prefs_name; both tasks read the token and the image path
     * from it.
     */
    private SharedPreferences prefs;
    private Utils utils;
    /**
     * Taken from the "idOffer" extra; it is 0 when the extra is missing, and that value is still
     * appended to the request path.
     */
    private int idOffer;
    /**
     * Filled by the details task in the order the server lists the offices; created only on the
     * connected path of onCreate.
     */
    private ArrayList<Office> offices;
    /**
     * Set only in the details task's onPostExecute after a successful parse; onClick reads the
     * shop URL from here.
     */
    private Offer selectedOffer;

    private Button btnOnlineShop;
    private TextView tvSeller;
    private TextView tvTitle;
    private TextView tvPrice;
    private TextView tvPriceOffer;
    private TextView tvDiscount;
    private ImageView ivOffer;
    private LinearLayout progressBarContainer;

    private RetrieveOfferDetailsTask retrieveOfferDetailsTask;
    private RetrieveImageOfferTask retrieveImageOfferTask;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myoffer_details);

        prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);

        // The status bar colour only takes effect when the window draws system bar backgrounds and
        // the status bar is not translucent, so both flag changes come before setStatusBarColor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        utils = new Utils(this);

        // On this path none of the views, the offices list or the tasks below are set up, so those
        // fields stay null.
        if (!utils.isConnected()){
            LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
            noConnectionLayout.setVisibility(View.VISIBLE);
            noConnectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting this activity's own intent keeps the same idOffer extra, so the new
                    // instance retries the same offer; this instance is not finished.
                    Intent intent = getIntent();
                    startActivity(intent);
                }
            });
        }else {

            // The panel stays visible until the image task ends or the offer turns out to have no
            // picture.
            progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
            progressBarContainer.setVisibility(View.VISIBLE);

            offices = new ArrayList<>();
            idOffer = getIntent().getIntExtra("idOffer", 0);
            tvSeller = (TextView) findViewById(R.id.tvSeller);
            tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvPrice = (TextView) findViewById(R.id.tvPrice);
            tvPriceOffer = (TextView) findViewById(R.id.tvPriceOffer);
            tvDiscount = (TextView) findViewById(R.id.tvDiscount);
            ivOffer = (ImageView) findViewById(R.id.ivOffer);

            btnOnlineShop = (Button) findViewById(R.id.btnOnlineShop);
            btnOnlineShop.setOnClickListener(this);

            retrieveOfferDetailsTask = new RetrieveOfferDetailsTask();
            // Reads the same preferences file as prefs. With base B and id 42, the request goes to
            // B + "ofertas/42".
            String default_url = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE).getString("default_url", null);
            retrieveOfferDetailsTask.execute(new String[]{default_url + "ofertas/" + idOffer});
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics counts the time this screen is
        // visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onClick(View v) {
        // Only the shop button is handled. Its URL is wrapped in an ACTION_VIEW intent, which the
        // system hands to an app that can show that URI.
        switch (v.getId()){
            case R.id.btnOnlineShop:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedOffer.getUrl()));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu clears this menu and inflates menu_main2 each time the menu is
        // prepared, so the items shown come from menu_main2.
        getMenuInflater().inflate(R.menu.menu_main3, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three app items count as handled; any other id, such as home, goes to the
        // superclass, which decides the return value.
        boolean handled = true;
        int id = item.getItemId();
        switch (id){
            case R.id.action_myoffers: //clicked on MY OFFERS button
                Intent intent = new Intent(this,MyOffersActivity.class);
                startActivity(intent);
                // The list replaces this screen instead of stacking on top of it.
                finish();
                break;
            case R.id.action_logout: //clicked on LOGOUT button
                utils.logoutDevice();
                // Rebuilds the menu after logout, before the screen closes.
                invalidateOptionsMenu();
                finish();
                break;
            case R.id.action_add:
                // Unlike the list item, this leaves the details screen on the back stack.
                intent = new Intent(this,NewOfferActivity.class);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_main2, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads one offer and its offices with the stored bearer token. It hands onPostExecute null
     * when the status is not 200/201, the answer is an error or parsing fails.
     */
    class RetrieveOfferDetailsTask extends AsyncTask<String, Void, Offer> {
        @Override
        protected Offer doInBackground(String... params) {
            // Filled field by field, but returned only once the offer and all its offices have
            // been parsed.
            Offer offer = new Offer();
            try {
                String url = params[0];
                HttpClient httpclient = new DefaultHttpClient();

                // Sent as "Bearer " plus the stored token on the request below.
                String token = prefs.getString("token", null);
                HttpGet httpget = new HttpGet(url);
                httpget.setHeader("Content-Type", "application/json");
                httpget.setHeader("Accept", "application/json");
                httpget.addHeader("Authorization", "Bearer " + token);

                // A blocking network call, which is why it runs in doInBackground.
                HttpResponse response = httpclient.execute(httpget);
                int status = response.getStatusLine().getStatusCode();
                // Any other status falls through and returns null.
                switch (status) {
                    case 200:
                    case 201:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        // Code 0 parses the offer. Code 6 asks for a new token and relaunches the
                        // screen, and any other code logs the device out and closes it. Both
                        // non-zero cases reach the break and return null, so onPostExecute still
                        // runs showRetry.
                        if (jsonObject.getInt("error") == 0) {
                            JSONObject jsonOffer = jsonObject.getJSONObject("offer");
                            // Uses the default locale and time zone. A date that does not fit the
                            // pattern throws ParseException and the task yields null.
                            SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            offer.setId(jsonOffer.getInt("cod"));
                            offer.setName(jsonOffer.getString("nombre"));
                            offer.setDateFrom(sdt.parse(jsonOffer.getString("desde")));
                            offer.setDateTo(sdt.parse(jsonOffer.getString("hasta")));
                            offer.setDescription(jsonOffer.getString("noticia"));
                            offer.setPrice(jsonOffer.getDouble("precio"));
                            offer.setPriceOffer(jsonOffer.getDouble("oferta"));
                            // A JSON null discount is stored as 0, so a priced offer then shows
                            // "(0%)".
                            if (jsonOffer.isNull("descuento"))
                                offer.setDiscount(0);
                            else
                                offer.setDiscount(jsonOffer.getInt("descuento"));
                            offer.setSeller(jsonOffer.getString("comercial"));
                            offer.setUrl(jsonOffer.getString("url"));
                            offer.setPicture(jsonOffer.getString("pic"));
                            offer.setIdCompany(jsonOffer.getInt("cod_emp"));
                            // Only the integer 1 means true for the shop and domain flags; any
                            // other value is false.
                            offer.setHasShop(jsonOffer.getInt("shop") == 1);
                            offer.setHasDomain(jsonOffer.getInt("domain") == 1);

                            // A missing "offices" key throws JSONException and the whole result
                            // becomes null, even though the offer fields were already read.
                            JSONArray jsonOffices = jsonObject.getJSONArray("offices");
                            for (int i=0; i<jsonOffices.length(); i++){
                                JSONObject jsonOffice = jsonOffices.getJSONObject(i);
                                Office office = new Office();
                                office.setName(jsonOffice.getString("nombre"));
                                office.setPhone(jsonOffice.getString("tel"));
                                office.setFax(jsonOffice.getString("fax"));
                                office.setCell(jsonOffice.getString("movil"));
                                office.setEmail(jsonOffice.getString("email"));
                                office.setSchedule(jsonOffice.getString("horario"));
                                // Coordinates arrive as strings. Text that is not a number throws
                                // NumberFormatException, which only the generic catch below
                                // handles, so the result is null.
                                office.setLatitude(Double.valueOf(jsonOffice.getString("lat")));
                                office.setLongitude(Double.valueOf(jsonOffice.getString("lng")));
                                office.setCity(jsonOffice.getString("poblacion"));
                                office.setProvince(jsonOffice.getString("provincia"));
                                office.setAddress(jsonOffice.getString("calle"));
                                office.setPostalCode(jsonOffice.getString("cpostal"));

                                // Offices are added to the activity's list as they are parsed, so
                                // a failure partway leaves the earlier ones in it.
                                offices.add(office);
                            }
                            return offer;
                        }else if (jsonObject.getInt("error") == 6){
                            //SE HA EXPIRADO EL TOKEN. HAY QUE GENERAR UNO NUEVO
                            utils.sendRefreshToken();
                            // Closes this instance and starts a new one with the same intent and
                            // extras after asking for a fresh token.
                            finish();
                            startActivity(getIntent());
                        }else{
                            utils.logoutDevice();
                            invalidateOptionsMenu();
                            finish();
                        }
                        break;
                }
            }catch (ParseException ex){
                // Every catch only logs the error and falls through to the final return null.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }catch (MalformedURLException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }catch (JSONException ex){
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Offer offer) {
            // Formats amounts as currency for the device locale with at most two decimals; for
            // example, 19.999 rounds to 20.00 plus the currency symbol.
            NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
            nf.setMaximumFractionDigits(2);

            // An offer that could not be read shows the retry panel instead of an empty one.
            if (offer == null) {
                utils.showRetry(MyOfferDetailsActivity.this);
                return;
            }
            selectedOffer = offer;

            tvSeller.setText(offer.getSeller());
            tvTitle.setText(offer.getName());
            // A price of 0 is shown as a promotion with no struck price or discount.
            if (offer.getPrice() == 0) {
                tvPriceOffer.setText("PROMOCIÓN");
                tvPrice.setVisibility(View.GONE);
                tvDiscount.setVisibility(View.GONE);
            }else {
                tvPrice.setText(nf.format(offer.getPrice()));
                // Sets the strike-through paint flag so the original price shows crossed out next
                // to the offer price.
                tvPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                tvPriceOffer.setText(nf.format(offer.getPriceOffer()));
                // A discount of 25 shows as "(25%)".
                tvDiscount.setText("(" + offer.getDiscount() + "%)");
            }

            String description = offer.getDescription();
            WebView wv = (WebView) findViewById(R.id.webview);
            // The description is HTML from the server and is rendered as a page, not as plain
            // text.
            wv.loadData(description, "text/html", null);

            // Shop plus domain gives the online-store label, and a domain without a shop gives the
            // website label. Every other case, including a shop without a domain, hides the
            // button.
            if (offer.hasShop() && offer.hasDomain())
                btnOnlineShop.setText("IR A MI TIENDA ONLINE");
            else if (!offer.hasShop() && offer.hasDomain())
                btnOnlineShop.setText("IR A MI WEB");
            else
                btnOnlineShop.setVisibility(View.GONE);

            retrieveImageOfferTask = new RetrieveImageOfferTask();
            // An absolute http or https address is fetched as is. Any other value is appended to
            // the stored image path, so path P and picture "a.jpg" fetch P + "a.jpg".
            if (offer.getPicture()!= null){
                if (offer.getPicture().startsWith("http://") || offer.getPicture().startsWith("https://")){
                    retrieveImageOfferTask.execute(new String[] {offer.getPicture()});
                }else {
                    String default_imgs_path = prefs.getString("default_imgs_path", null);
                    retrieveImageOfferTask.execute(new String[]{default_imgs_path + offer.getPicture()});
                }
            }else{
                // No image task runs on this branch, so the progress panel is hidden here instead
                // of in the image task.
                ivOffer.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_image));
                progressBarContainer.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Downloads the offer picture and decodes it into a bitmap. It returns null when the status is
     * not 200 or 201, the download fails, or the data cannot be decoded.
     */
    class RetrieveImageOfferTask extends AsyncTask<String, Void, Bitmap> {
        private Exception exception;

        protected Bitmap doInBackground(String... params) {
            Bitmap bm = null;
            try {
                URL u;
                String url = params[0];
                u = new URL(url);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setRequestProperty("Content-length","0");
                // Skips the HTTP cache so each screen load fetches the picture again.
                c.setUseCaches(false);
                c.setAllowUserInteraction(false);
                c.connect();
                int status = c.getResponseCode();

                switch (status) {
                    case 200:
                    case 201:
                        InputStream is = c.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // decodeStream returns null when the bytes are not an image format it can
                        // read.
                        bm =  BitmapFactory.decodeStream(bis);
                        break;
                    default:
                        break;
                }
            }catch (MalformedURLException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }catch (Exception e) {
                this.exception = e;
            }
            return bm;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the image view; the progress panel is hidden whether or not a
            // bitmap arrived.
            ivOffer.setImageBitmap(result);
            progressBarContainer.setVisibility(View.GONE);
        }
    }

}
