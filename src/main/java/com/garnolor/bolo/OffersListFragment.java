/*
 * Shows a list of offers near the device, fetched from the backend. onCreate starts a Google
 * location client, and onCreateView builds the offers URL from the stored backend base. Each of
 * onResume, onConnected and onConnectionFailed then starts a RetrieveOffersTask with the latest
 * coordinates. The task posts the device settings read through Utils, parses the JSON reply into
 * Offer objects, and fills the list, restoring the scroll position saved by onPause. The
 * coordinates, scroll fields and offers list are shared between the lifecycle callbacks and the
 * task's background thread.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OffersListFragment extends ListFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Base URL with "ofertas" appended, set in onCreateView only when a connection is available;
     * each task adds "/latitude&longitude" to it.
     */
    public String url;
    private Context mContext;
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    /**
     * First visible row and its pixel offset from the list top, saved in onPause and restored
     * after each fetch so a refresh keeps the user's place in the list.
     */
    private int indexScroll, topScroll;
    /**
     * Coordinates sent in every request; written by onCreate, onConnected and onResume on the main
     * thread and read by the task's background thread.
     */
    private double longitude, latitude;
    private LinearLayout progressBarContainer;
    /**
     * Reassigned to a new list at the start of each fetch and filled as offers are parsed.
     */
    private List<Offer> offers;
    private Utils utils;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View contentView = inflater.inflate(R.layout.offers_list_fragment, container, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
        }
        
        // mContext is already set here, because onCreate runs before onCreateView.
        utils = new Utils(mContext);

        if (!utils.isConnected()) {
            LinearLayout noConnectionLayout = (LinearLayout) contentView.findViewById(R.id.noConnectionContainer);
            noConnectionLayout.setVisibility(View.VISIBLE);

            // Tapping the no-connection panel relaunches the hosting activity's own intent, but
            // only once a connection is back; while still offline the tap does nothing.
            noConnectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (utils.isConnected()) {
                        Intent intent = getActivity().getIntent();
                        startActivity(intent);
                    }
                }
            });
        } else {
            progressBarContainer = (LinearLayout) contentView.findViewById(R.id.progressBarContainer);
            progressBarContainer.setVisibility(View.VISIBLE);

            emptyText = (TextView) contentView.findViewById(android.R.id.empty);

            // Base URL stored by the splash screen; the offers path is the base followed by
            // "ofertas".
            String default_url = mContext.getSharedPreferences(mContext.getString(R.string.prefs_name), Context.MODE_PRIVATE).getString("default_url", null);

            url = default_url + "ofertas";
        }

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Drops the adapter left from an earlier start, so stale rows are not shown while the
        // fetch started in onResume runs.
        if (getListAdapter() != null) {
            setListAdapter(null);
        }

        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client connected in onCreate is let go with the fragment.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default location used until a real one is available
        latitude = 40.416875;
        longitude = -3.703308;

        mContext = getActivity().getApplicationContext();

        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first visible position and how far its top sits from the top padding, or 0
        // with no visible child. Example: row 5 with its top at -20 px and a 10 px top padding
        // gives indexScroll 5 and topScroll -30.
        indexScroll = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        topScroll = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starting from the current coordinates means a null last location leaves them unchanged.
        double new_latitude = latitude;
        double new_longitude = longitude;

        LocationManager locationManager = (LocationManager)  mContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // The fused location is read only once the client has connected (the first resume comes
        // before onConnected) and a GPS or network provider is on. Otherwise the previous
        // coordinates, initially the defaults, are kept.
        if (mGoogleApiClient.isConnected() && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                new_latitude = mLastLocation.getLatitude();
                new_longitude = mLastLocation.getLongitude();
            }
            latitude = new_latitude;
            longitude = new_longitude;
        }

        // Runs on every resume, the first included, so each return to the fragment refreshes the
        // list.
        new RetrieveOffersTask().execute(url);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // Reads the Offer from the list view's adapter, so the position matches the row shown, and
        // passes its id to OfferDetailsActivity under "idOffer".
        Offer selectedOffer = (Offer) getListView().getItemAtPosition(position);
        final int idOffer = selectedOffer.getId();

        Intent intent = new Intent(getActivity().getApplicationContext(), OfferDetailsActivity.class);
        intent.putExtra("idOffer", idOffer);
        startActivity(intent);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // This second fetch refetches with the device location once the client is connected; a
        // null last location keeps the earlier coordinates.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();
        }

        new RetrieveOffersTask().execute(url);
    }

    /**
     * A suspended connection starts no fetch, and the coordinates stay as they were.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Without a location client the fetch still runs, using the default or earlier coordinates.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Called whenever the API client fails to connect.
        new RetrieveOffersTask().execute(url);
    }

    /**
     * Fetches offers for the current coordinates: doInBackground builds the request and parses the
     * reply off the main thread, and onPostExecute updates the views on it.
     */
    class RetrieveOffersTask extends AsyncTask<String, Void, List<Offer>> {
        @Override
        protected List<Offer> doInBackground(String... params) {
            offers = new ArrayList<>();

            try {
                String url = params[0];
                HttpClient httpclient = new DefaultHttpClient();
                // The coordinates go in the path, joined by "&"; with the defaults the path ends
                // in "ofertas/40.416875&-3.703308".
                HttpPost httppost = new HttpPost(url + "/" + latitude + "&" + longitude);

                httppost.setHeader("Content-Type", "application/json");
                httppost.setHeader("Accept", "application/json");

                // The body carries the stored type, type id and device id, so the backend can tell
                // which registered device is asking.
                int idType = utils.getIDType(getActivity());
                int idDevice = utils.getIDDevice(getActivity());
                String type = utils.getType(getActivity());

                JSONObject obj = new JSONObject();
                obj.put("type", type);
                obj.put("idType", idType);
                obj.put("device", idDevice);

                StringEntity se = new StringEntity(obj.toString(), "UTF-8");
                httppost.setEntity(se);

                HttpResponse response = httpclient.execute(httppost);

                // Only 200 and 201 are parsed; any other status leaves the list empty, which
                // onPostExecute shows as the empty text.
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        JSONArray jsonOffers = jsonObject.getJSONArray("offers");
                        // The "desde" and "hasta" values must match this pattern; a mismatch
                        // throws a ParseException, which is caught below and ends the parse with
                        // the offers added so far.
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
                            // isNull is true for both a JSON null and an absent key, so either
                            // case becomes discount 0.
                            if (jsonOffer.isNull("descuento")) {
                                offer.setDiscount(0);
                            } else {
                                offer.setDiscount(jsonOffer.getInt("descuento"));
                            }
                            offer.setSeller(jsonOffer.getString("comercial"));
                            offer.setPicture(jsonOffer.getString("pic"));
                            offer.setIdCompany(jsonOffer.getInt("cod_emp"));
                            offer.setDistance(jsonOffer.getDouble("distancia"));
                            offers.add(offer);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                // Any failure, whether network, JSON or date, is printed, and the offers parsed
                // before it are still returned.
                ex.printStackTrace();
            }

            return offers;
        }

        @Override
        protected void onPostExecute(List<Offer> offers) {
            try {
                // The spinner is hidden whatever the result.
                progressBarContainer.setVisibility(View.GONE);

                // A non-empty result replaces the adapter and restores the scroll saved in
                // onPause; an empty one leaves the list as it is and shows the empty text.
                if (offers.size() > 0) {
                    setListAdapter(new OffersListAdapter(getActivity().getApplicationContext(), offers));
                    getListView().setSelectionFromTop(indexScroll, topScroll);
                    emptyText.setVisibility(View.INVISIBLE);
                } else
                    emptyText.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Exceptions here are printed and the remaining view updates skipped. One example
                // is getActivity() being null once the fragment is detached.
                e.printStackTrace();
            }
        }
    }

}
