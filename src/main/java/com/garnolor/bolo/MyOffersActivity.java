/*
 * Shows the offers held by the device's stored account, loaded from a server together with the
 * current position, and lets the user open, edit or delete each one. onCreate either shows a retry
 * panel when offline, or prepares the list and connects a Google location client. onResume,
 * onConnected and onConnectionFailed each start RetrieveOffersTask. That task reads the latitude
 * and longitude fields when it runs, so the most recent coordinates go into the request. It posts
 * the stored token and account ids, parses the reply into Offer objects and hands them to a
 * MyOffersListAdapter on the UI thread, where the scroll position saved in onPause is restored.
 * Deletion runs from a row's context menu through a confirm dialog to DeleteOfferTask, which drops
 * the matching rows from the adapter.
 */
package com.garnolor.bolo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.garnolor.model.Offer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyOffersActivity  extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * The offers behind the current adapter. The context menu turns a row position into a server
     * id through this list, so it has to stay in the same order as the rows. It is null until a
     * fetch returns at least one offer.
     */
    private List<Offer> offers;
    private ListView listView;
    private Utils utils;
    private LinearLayout progressBarContainer;
    private TextView emptyText;
    private Toolbar toolbar;
    /**
     * indexScroll and topScroll hold the first visible row and its pixel offset. They are written
     * in onPause and applied after the next load, so a refreshed list keeps its place.
     */
    private int indexScroll;
    private int topScroll;
    /**
     * The last fix from the fused location provider; it is null when the provider had none.
     */
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Coordinates sent with every fetch. They start at the fixed values set in onCreate and are
     * overwritten whenever a last known location is available.
     */
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_offers_list_activity);

        // From Lollipop on, the status bar colour can be set directly, but only with system bar
        // backgrounds drawn and translucency cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        utils = new Utils(this);

        // Offline, only the retry panel is wired up, and the list views and the location client
        // are left null.
        if (!utils.isConnected()){
            LinearLayout noConnectionLayout =
                    (LinearLayout) findViewById(R.id.noConnectionContainer);
            noConnectionLayout.setVisibility(View.VISIBLE);

            noConnectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap retries only when a connection is now up, by starting a fresh instance
                    // of this screen; otherwise the tap does nothing.
                    if (utils.isConnected()) {
                        Intent intent = new Intent(MyOffersActivity.this,
                                MyOffersActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        else {
            //Progressbar
            progressBarContainer = (LinearLayout)findViewById(R.id.progressBarContainer);
            progressBarContainer.setVisibility(View.VISIBLE);
            emptyText = (TextView)findViewById(android.R.id.empty);
            listView = (ListView)findViewById(R.id.list);
            // A tap opens the detail screen for the offer in that row, passing its server id as
            // the idOffer extra.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View item, int position,
                                        long id) {

                    Offer obj = (Offer) listView.getItemAtPosition(position);
                    int idOffer = obj.getId();
                    Intent intent = new Intent(getApplicationContext(), MyOfferDetailsActivity.class);

                    intent.putExtra("idOffer", idOffer);
                    startActivity(intent);
                }
            });

            // Obtenemos la latitud y longitud
            latitude = 40.416875;
            longitude = -3.703308;
            // Connecting is asynchronous. Later, onConnected or onConnectionFailed fires, and each
            // one starts a fetch of its own.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
            mGoogleApiClient.connect();
        }

        // This runs with or without a connection. When both the GPS and the network providers are
        // off, a dialog offers to open the system location settings, and Cancel just closes it.
        LocationManager lm =
                (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(!gps_enabled && !network_enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
            builder.setMessage(R.string.dialog_no_location_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Offline no client was built.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sin conexión la lista no llega a crearse
        if (listView == null) return;
        // Almacenemos la posición del listview
        indexScroll = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // The first child's top minus the list's top padding is the offset that
        // setSelectionFromTop expects. For example, a row scrolled 20 px above a list with 8 px
        // padding gives -28. With no visible child the offset is 0.
        topScroll = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main3, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){

            case R.id.action_myoffers:
                // Reopens this screen and finishes the current instance, so the list reloads
                // without stacking a second copy.
                Intent intent1 = new Intent(this, MyOffersActivity.class);
                startActivity(intent1);
                finish();
                return true;

            case R.id.action_logout:
                // Logs the device out, rebuilds the menu for the new state and leaves this screen.
                utils.logoutDevice();
                invalidateOptionsMenu();
                finish();
                return true;

            case R.id.action_add:
                // This screen stays open underneath, so coming back from the new offer screen runs
                // onResume and fetches the list again.
                Intent intent2 = new Intent(this, NewOfferActivity.class);
                startActivity(intent2);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These start from the current coordinates and are replaced only if the location client
        // exists (offline it is not built) and has connected (not yet on the first resume), a
        // provider is enabled and a last location exists. The fetch below runs on every resume,
        // and onConnected starts another one, so the list may be fetched twice.
        double new_latitude = latitude;
        double new_longitude = longitude;

        LocationManager lm =
                (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(mGoogleApiClient != null && mGoogleApiClient.isConnected() && (gps_enabled || network_enabled)) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);

            if(mLastLocation != null){
                new_latitude = mLastLocation.getLatitude();
                new_longitude = mLastLocation.getLongitude();
            }
            latitude = new_latitude;
            longitude = new_longitude;
        }
        new RetrieveOffersTask().execute();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs once the location client connects. A null last location leaves the current
        // coordinates in place, and the fetch still goes ahead.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);

        if(mLastLocation != null){
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();
        }
        new RetrieveOffersTask().execute();
    }
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without a location client the list is still loaded, using the coordinates already held.
        new RetrieveOffersTask().execute();
    }
    // Obtenemos las ofertas del servidor
    private class RetrieveOffersTask extends AsyncTask<String, Void, List<Offer>> {

        @Override
        protected List<Offer> doInBackground(String... urls) {
            // A list of this fetch's own. The activity's field, which the context menu looks up by
            // list position, takes it in onPostExecute together with the adapter, so it always
            // holds the rows shown.
            List<Offer> offers = new ArrayList<>();

            try {
                HttpClient httpclient = new DefaultHttpClient();
                // The server base URL and the bearer token come from the app's private preferences
                // and are read fresh for each fetch.
                SharedPreferences prefs  = getSharedPreferences(
                        getString(R.string.prefs_name),
                        Context.MODE_PRIVATE);
                String token = prefs.getString("token", null);
                String default_url = prefs.getString("default_url", null);

                // The coordinates go into the path, joined by '&'. With the starting values the
                // URL ends in mis-ofertas/40.416875&-3.703308.
                HttpPost httppost = new HttpPost(default_url + "mis-ofertas/" + latitude + "&" +longitude);
                httppost.addHeader("Content-Type", "application/json");
                httppost.addHeader("Accept", "application/json");
                httppost.addHeader("Authorization","Bearer " + token);

                // The body identifies the account and the device from stored preferences; a
                // missing int preference is sent as -1.
                JSONObject obj = new JSONObject();
                obj.put("type", prefs.getString("type", null));
                obj.put("idType", prefs.getInt("idType", -1));
                obj.put("idDevice", prefs.getInt("idDevice", -1));
                obj.put("idComp", prefs.getInt("cod_emp", -1));

                StringEntity body = new StringEntity(obj.toString(), "UTF-8");
                httppost.setEntity(body);
                HttpResponse response = httpclient.execute(httppost);

                int statusCode = response.getStatusLine().getStatusCode();
                // Only 200 and 201 are read; any other status returns the empty list.
                switch (statusCode) {
                    case 200:
                    case 201:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        // An error field of 0 means success. A value of 6 refreshes the token and
                        // restarts this screen, and any other value logs the device out and closes
                        // the screen.
                        if (jsonObject.getInt("error") == 0){
                            JSONArray jsonOffers = jsonObject.getJSONArray("offers");
                            // Dates are parsed as "yyyy-MM-dd HH:mm" in the device's default time
                            // zone. A value that does not match throws, which skips the rest of
                            // the array but keeps the offers already added.
                            SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            for (int i = 0; i < jsonOffers.length(); i++) {
                                Offer offer = new Offer();
                                JSONObject jsonOffer = jsonOffers.getJSONObject(i);
                                offer.setId(jsonOffer.getInt("cod"));
                                offer.setName(jsonOffer.getString("nombre"));
                                offer.setDateFrom(sdt.parse(jsonOffer.getString("desde")));
                                offer.setDateTo(sdt.parse(jsonOffer.getString("hasta")));
                                offer.setPrice(jsonOffer.getDouble("precio"));
                                offer.setPriceOffer(jsonOffer.getDouble("oferta"));
                                // A null discount is stored as 0, because getInt on a JSON null
                                // would throw.
                                if(jsonOffer.isNull("descuento")) offer.setDiscount(0);
                                else offer.setDiscount(jsonOffer.getInt("descuento"));
                                offer.setSeller(jsonOffer.getString("comercial"));
                                offer.setPicture(jsonOffer.getString("pic"));
                                offer.setIdCompany(jsonOffer.getInt("cod_emp"));
                                offer.setDistance(jsonOffer.getInt("distancia"));

                                offers.add(offer);
                            }
                        }else if (jsonObject.getInt("error") == 6) {
                            utils.sendRefreshToken();
                            finish();
                            startActivity(getIntent());
                        }else {
                            utils.logoutDevice();
                            invalidateOptionsMenu();
                            finish();
                        }
                    default:
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return offers;
        }
        @Override
        protected void onPostExecute(List<Offer> offers) {
            try {
                //Progressbar
                progressBarContainer.setVisibility(View.GONE);

                // A non-empty result sets the field and a new adapter together, keeping row
                // positions and list indexes aligned; an empty result shows the empty-state text.
                if (offers.size() > 0) {
                    MyOffersActivity.this.offers = offers;
                    MyOffersListAdapter adapterList = new MyOffersListAdapter(MyOffersActivity.this,
                            getApplicationContext(), offers);
                    listView.setAdapter(adapterList);
                    // Restores the place saved in onPause. Before any pause both values are 0, so
                    // the list starts at the top.
                    listView.setSelectionFromTop(indexScroll, topScroll);
                    // Long-press menus are enabled only once there are rows to act on.
                    registerForContextMenu(listView);
                    emptyText.setVisibility(View.INVISIBLE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
// Menú contextual
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // One menu serves every row; the row that was pressed arrives later in the item's
        // AdapterContextMenuInfo.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // info.position is the row that was pressed. It indexes offers because that list
                // and the adapter were set together.
                int index = info.position;
                Intent intent = new Intent(MyOffersActivity.this, UpdateOfferActivity.class);
                intent.putExtra("idOffer", offers.get(index).getId());
                startActivity(intent);
                return true;

            case R.id.action_delete:
                AdapterView.AdapterContextMenuInfo infoDel =
                        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Only the position is captured here; the offer's id is read from offers when the
                // user confirms.
                final int indexDel = infoDel.position;

                AlertDialog.Builder builder = new AlertDialog.Builder(MyOffersActivity.this);
                builder.setMessage(R.string.dialog_remove_message)
                        .setTitle(R.string.dialog_remove_title);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DeleteOfferTask().execute(offers.get(indexDel).getId());
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // The dialog's buttons exist only after show(), so their text colour is set here
                // rather than on the builder.
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(Color.rgb(60,60,60));
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(Color.rgb(60, 60, 60));
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

//Borrar la oferta del servidor
    private class DeleteOfferTask extends AsyncTask<Integer, Void, Boolean> {

        /**
         * Kept on the task so that onPostExecute knows which rows to drop.
         */
        private int idOffer;

        @Override
        protected Boolean doInBackground(Integer... ids) {
            Boolean deleted = false;
            try {
                idOffer = ids[0];

                HttpClient httpclient = new DefaultHttpClient();
                SharedPreferences prefs  = getSharedPreferences(
                        getString(R.string.prefs_name),
                        Context.MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                String token = prefs.getString("token", null);

                HttpDelete httpdelete = new HttpDelete(
                        default_url + "ofertas/" + idOffer);
                httpdelete.setHeader("Content-Type", "application/json");
                httpdelete.setHeader("Accept", "application/json");
                httpdelete.addHeader("Authorization", "Bearer " + token);
                HttpResponse response = httpclient.execute(httpdelete);

                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    case 200:
                    case 201:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);

                        if (jsonObject.getInt("error") == 0) deleted = true;
                        else if (jsonObject.getInt("error") == 6) {
                            utils.sendRefreshToken();
                            finish();
                            startActivity(getIntent());
                        }else {
                            utils.logoutDevice();
                            invalidateOptionsMenu();
                            finish();
                        }

                    default:
                }
            }catch (Exception ex){
                // Any failure, from the network or from parsing, leaves deleted false, so the list
                // stays unchanged.
                Log.i("", "error");
            }
            return deleted;
        }
        @Override
        protected void onPostExecute(Boolean deleted) {
            try{
                // Confirms the removal, then drops each row whose id matches.
                // adapter.offers.remove(i) takes the row out of the list that getCount and getView
                // read, and adapter.remove takes the same object out of the list the adapter was
                // built with.
                if (deleted) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyOffersActivity.this);
                    builder.setMessage(R.string.offer_remove_message)
                            .setTitle(R.string.dialog_remove_title);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    MyOffersListAdapter adapter = (MyOffersListAdapter)listView.getAdapter();
                    for(int i=0;i<offers.size();i++){
                        if(offers.get(i).getId() == idOffer) {
                            adapter.remove(adapter.offers.remove(i));
                        }
                    }
                    // Redraws the list with the shorter count.
                    adapter.notifyDataSetChanged();

                    if(offers.size() == 0){
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
