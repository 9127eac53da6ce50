/*
 * Shows a list of offers fetched from a server, sending the device's coordinates and identity with
 * each request. onCreate picks the URL either from the launching intent's extras or from the
 * stored default base plus "ofertas". It saves that URL and the header text to shared preferences
 * and starts connecting the location client. onResume, onConnected and onConnectionFailed each
 * start a RetrieveOffersTask, which posts to the URL with latitude and longitude appended and
 * fills the shared offers field in the background. onPostExecute then replaces the list adapter or
 * shows the empty text, and onPause records the scroll position that each refresh restores.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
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

/**
 * Lists the offers of url, asked for with the device coordinates. A fetch starts
 * on every resume, on location connect and on connection failure. Each finished fetch replaces the
 * list adapter.
 */
public class OffersListActivity extends ActionBarActivity implements
		ConnectionCallbacks, OnConnectionFailedListener {
	
	/**
	 * Endpoint base for the offers request; assigned in onCreate only when the network is
	 * connected, and passed to every fetch.
	 */
	public String url;
	
	private GoogleApiClient mGoogleApiClient;
	private Location mLastLocation;
	private Toolbar toolbar;
	/**
	 * Coordinates sent with each request; they start at the default set in onCreate, are updated
	 * by onConnected and onResume, and are read on the background thread when the request path is
	 * built.
	 */
	private double longitude;
	private double latitude;
	private LinearLayout progressBarContainer;
	private ListView listOffers;
	/**
	 * Written by the background task, which replaces it with a fresh list at the start of each
	 * fetch.
	 */
	private List<Offer> offers;
	private Utils utils;
	private TextView emptyText;
	/**
	 * Saved by onPause as the first visible row index and its pixel offset from the list's top
	 * padding, then reapplied after each new adapter is set.
	 */
	private int topScroll;
	private int indexScroll;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.offers_list_activity);
		
		//Color the status bar on Lollipop and later
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);    
	        window.setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
		}
		
		//Default coords: Madrid
		latitude = 40.416875;
		longitude = -3.703308;
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		
		utils = new Utils(this);
		// Test network connection
		if (!utils.isConnected()) {
			LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
			noConnectionLayout.setVisibility(View.VISIBLE);
			noConnectionLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (utils.isConnected()) {
						// Relaunches this activity with the same intent, extras included, once the
						// network is back; this instance is not finished here.
						Intent intent = getIntent();
						startActivity(intent);
					}
				}
			});
		} else {
			progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
			progressBarContainer.setVisibility(View.VISIBLE);
			
			listOffers = (ListView) findViewById(R.id.list);
			listOffers.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v,
						int position, long id) {
					// Rows hold the Offer objects given to the adapter; only the id is passed on
					// to the details screen, under the "idOffer" key.
					Offer selectedOffer = (Offer) adapter.getItemAtPosition(position);
					int idOffer = selectedOffer.getId();
					Intent intent = new Intent(getApplicationContext(),
							OfferDetailsActivity.class);
					intent.putExtra("idOffer", idOffer);
					startActivity(intent);
				}
			});
			emptyText = (TextView) findViewById(android.R.id.empty);
			
			String viewingText = null;
			TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
			
			Intent intent = getIntent();
			// A url extra marks a launch for a chosen list; otherwise the default listing is used
			// with a fixed header.
			if(intent != null && intent.getExtras() != null && intent.getExtras().getString("url") != null) {
				Bundle extras = intent.getExtras();
				url = extras.getString("url");
				viewingText = extras.getString("viewingText");
				tvHeader.setText(viewingText);
			} else {
				SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
				String default_url = prefs.getString("default_url", null);
				// The suffix is appended directly, so a stored base ending in "/" yields
				// ".../ofertas".
				url = default_url + "ofertas";
                Log.i("", url);
                viewingText = "Todas las categorías";
				tvHeader.setText(viewingText);
			}
			
			// Stores the chosen url and header text; commit writes them synchronously before the
			// location client is created.
			SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString("url", url);
			editor.putString("viewingText", viewingText);
			editor.commit();
			
			// Create an instance of GoogleAPIClient.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
			// Connection is asynchronous; its result arrives in onConnected or onConnectionFailed,
			// and each of those starts another fetch.
			mGoogleApiClient.connect();
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Start and stop reports are paired in onStart and onStop so analytics covers the visible
	    // lifetime of this screen.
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
		// listOffers is null when the activity was created offline.
		if (listOffers != null) {
			indexScroll = listOffers.getFirstVisiblePosition();
			View v = listOffers.getChildAt(0);
			// The offset of the first row's top below the padding is negative when that row is
			// partly scrolled off, and 0 when there are no rows.
			topScroll = (v == null) ? 0 : (v.getTop() - listOffers.getPaddingTop());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starting from the current values means a missing last fix keeps them unchanged.
		double new_latitude = this.latitude;
		double new_longitude = this.longitude;
		
		LocationManager locationManager = (LocationManager) getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Coordinates change only when the location client exists (offline it is not built) and
		// has connected (not yet on the first resume), a provider is enabled and a last fix exists.
		// Otherwise the previous values, at first the Madrid default, are sent.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && (isGPSEnabled || isNetworkEnabled)) {
			mLastLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
			if (mLastLocation != null) {
				new_latitude = mLastLocation.getLatitude();
				new_longitude = mLastLocation.getLongitude();
	        }
			this.latitude = new_latitude;
			this.longitude = new_longitude;
		}
		// Fetches on every resume, including the first one and each return from a details screen.
		new RetrieveOffersTask().execute(this.url);
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The last fix may be null when the device has none, in which case the current coordinates
		// stay.
		mLastLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null) {
			this.latitude = mLastLocation.getLatitude();
			this.longitude = mLastLocation.getLongitude();
		}
		// Fetches again, now with the device coordinates when a fix was available.
		new RetrieveOffersTask().execute(this.url);
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Without location the list is still fetched, using the current coordinates.
		new RetrieveOffersTask().execute(this.url);
	}

	/**
	 * Runs the offers request off the UI thread and hands the list to onPostExecute on the UI
	 * thread; an AsyncTask instance runs only once, so each fetch creates a new one.
	 */
	class RetrieveOffersTask extends AsyncTask<String, Void, List<Offer>> {

		@Override
		protected List<Offer> doInBackground(String... params) {
			// Assigns the activity's field, and this same list is what gets returned.
			offers = new ArrayList<Offer>();
			try {
				String url = params[0];
				HttpClient httpclient = new DefaultHttpClient();
				// The path is url/lat&lon; for the default coordinates that is
				// url/40.416875&-3.703308, using Double's string form.
				HttpPost httppost = new HttpPost(url + "/" + latitude + "&"
						+ longitude);
				httppost.setHeader("Content-Type", "application/json");
				httppost.setHeader("Accept", "application/json");

				// Get device type and device id
				int idType = utils.getIDType(OffersListActivity.this);
				String type = utils.getType(OffersListActivity.this);
				int idDevice = utils.getIDDevice(OffersListActivity.this);

				// Device identification sent in the request body
				JSONObject obj = new JSONObject();
				obj.put("type", type);
				obj.put("idType", idType);
				obj.put("device", idDevice);

				// Set data
				httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
				
				// Get HTTP response
				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();

				// Only 200 and 201 are parsed; any other status returns an empty list, which shows
				// the empty text.
				switch (status) {
				case HttpStatus.SC_OK:
				case HttpStatus.SC_CREATED:
					String jsonResponse = EntityUtils.toString(response.getEntity());
					JSONObject jsonObject = new JSONObject(jsonResponse);
					JSONArray jsonOffers = jsonObject.getJSONArray("offers");
					// Dates are parsed to the minute in the device's default time zone.
					SimpleDateFormat sdt = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					for (int i = 0; i < jsonOffers.length(); i++) {
						Offer offer = new Offer();
						JSONObject jsonOffer = jsonOffers.getJSONObject(i);
						offer.setId(jsonOffer.getInt("cod"));
						offer.setName(jsonOffer.getString("nombre"));
						offer.setDateFrom(sdt.parse(jsonOffer.getString("desde")));
						offer.setDateTo(sdt.parse(jsonOffer.getString("hasta")));
						offer.setPrice(jsonOffer.getDouble("precio"));
						offer.setPriceOffer(jsonOffer.getDouble("oferta"));
						// A null discount becomes 0. The other fields are required: a missing one
						// throws, stops the loop, and keeps the offers already added.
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
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return offers;
		}

		@Override
		protected void onPostExecute(List<Offer> offers) {
			try {
				progressBarContainer.setVisibility(View.GONE);
				// An empty result keeps the previous adapter and only shows the empty text.
				if (offers.size() > 0) {
					listOffers.setAdapter(new OffersListAdapter(getApplicationContext(), offers));
					// Restores the position saved in onPause; before any pause both values are 0,
					// which is the top of the list.
					listOffers.setSelectionFromTop(indexScroll, topScroll);
					emptyText.setVisibility(View.INVISIBLE);
				} else {
					emptyText.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
