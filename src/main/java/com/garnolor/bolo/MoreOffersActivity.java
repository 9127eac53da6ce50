/*
 * Lists the offers of one seller, whose url and name arrive as intent extras. When online,
 * onCreate sets up the toolbar, the list's click handler, default coordinates and a location
 * client; offline it only shows a retry panel. onResume, onConnected and onConnectionFailed each
 * start a RetrieveOffersTask, which sends a GET to the url with latitude and longitude appended,
 * parses the JSON offers and sets the list adapter. onPause saves the scroll position that each
 * reload restores.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreOffersActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private LinearLayout progressBarContainer;
	private GoogleApiClient mGoogleApiClient;
    private List<Offer> offers;
    private Utils utils;
    private ListView listOffers;
    private TextView emptyText;        
    private Toolbar toolbar;
	private Location mLastLocation;
	private double latitude;
    private double longitude;
    private int indexScroll;
    private int topScroll;
    /**
     * Read from the url extra; unassigned when the activity starts offline.
     */
    public String url;
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.more_offers_list_activity);
	    
	    // From Lollipop on, the status bar is colored directly, which needs the system bar flag
	    // set and the translucent flag cleared.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
		
		// Offline, the location client, list listener, coordinates, url and seller name are all
		// left unset.
		if (!utils.isConnected()) {
    		LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
        	noConnectionLayout.setVisibility(View.VISIBLE);
        	noConnectionLayout.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				if (utils.isConnected()) {
    					// Starts a new instance of this activity, with the same url and seller extras, once the
    					// connection is back.
    					Intent intent = getIntent();
    			        startActivity(intent);
    				}
    			}
    		});
    	}
		else {
			progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);			
	        progressBarContainer.setVisibility(View.VISIBLE);
	        
	        //Listeners a la lista
	        listOffers = (ListView) findViewById(R.id.list);
	        listOffers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                    @Override
	            			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
	            				// The adapter argument is the list itself, so the item is the
	            				// Offer at the tapped row; only its id is passed on, under
	            				// idOffer.
	            				Offer selectedOffer = (Offer) adapter.getItemAtPosition(position);
	            				int idOffer = selectedOffer.getId();
	                            
	                            Intent intent = new Intent(getApplicationContext(), OfferDetailsActivity.class);
	                            intent.putExtra("idOffer", idOffer);
	            				startActivity(intent);
	            			}
	            	   	}
	        	);
	        
	        //Ubicacion por defecto
	        latitude = 40.416875;
	        // These stay in use until a last known location is read, and are sent as they are when
	        // none is available.
	        longitude = -3.703308;
	        
	        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
	        // connect() returns at once; onConnected or onConnectionFailed later starts its own
	        // fetch.
	        mGoogleApiClient.connect();
	    
	       	emptyText = (TextView)findViewById(android.R.id.empty);
	        TextView tvSeller = (TextView)findViewById(R.id.tvSeller);	 
	        
	        Intent intent = getIntent();
	        // Callers must start this activity with url and seller extras; an intent with no
	        // extras makes getExtras() return null and the next line throw.
	        Bundle extras = intent.getExtras();     
	        url = extras.getString("url");
	        String seller = extras.getString("seller");
	        tvSeller.setText(seller);
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with reportActivityStop in onStop, so analytics sees when this activity is
	    // visible.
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
    	//Sin conexion la lista no se ha inicializado
    	if (listOffers == null) return;
    	// For example, a row 5 whose top sits at -20 under 4 pixels of padding saves indexScroll 5
    	// and topScroll -24; an empty list saves 0.
    	indexScroll = listOffers.getFirstVisiblePosition();
		View v = listOffers.getChildAt(0);
		topScroll = (v == null) ? 0 : (v.getTop() - listOffers.getPaddingTop());
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Seeded with the stored coordinates, so a null last location leaves them unchanged below.
    	double new_latitude = latitude;
    	double new_longitude = longitude;
    	
    	//Buscar ubicacion actual
    	LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    	
    	// mGoogleApiClient is null when the activity was created offline, and not yet connected on
    	// the first resume; the location lookup is then skipped.
    	if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
    		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(mLastLocation != null) {
            	new_latitude = mLastLocation.getLatitude();
            	new_longitude = mLastLocation.getLongitude();
            }
            
            latitude = new_latitude;
            longitude = new_longitude;
    	}
    	
    	// Runs on every resume; at startup this fetch and the one from onConnected can both run,
    	// and the last to finish sets the adapter.
    	new RetrieveOffersTask().execute(url);
    }
    
    public void onConnected(Bundle connectionHint) {
    	// Reads the last location without the provider check made in onResume, then fetches with
    	// it or with the coordinates already stored.
    	mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if(mLastLocation != null) {
        	latitude = mLastLocation.getLatitude();
        	longitude = mLastLocation.getLongitude();
        }
        
        new RetrieveOffersTask().execute(url);
	}
	
	/**
	 * A suspension starts nothing; the next resume still fetches with the coordinates stored.
	 */
	public void onConnectionSuspended(int cause) {}
	
	/**
	 * The offers are fetched even without a location client, using the stored coordinates.
	 */
	public void onConnectionFailed(ConnectionResult result) {
		new RetrieveOffersTask().execute(url);
	}
    
    /**
     * Sends no request body; the only inputs are the url and the two coordinates in its path.
     */
    class RetrieveOffersTask extends AsyncTask<String, Void, List<Offer>> {

        protected List<Offer> doInBackground(String... url) {

        	// A fresh list per run, returned even after an exception, so onPostExecute never
        	// receives null.
        	offers = new ArrayList<Offer>();
        	
        	try {
                //Peticion GET
        		String strurl = url[0];
        		HttpClient httpclient = new DefaultHttpClient();

        		// Only the base url is logged; the coordinates are appended on the next line.
        		Log.i("", strurl);        		
        		// Builds base/latitude&longitude with Java's default double text, for example
        		// .../40.416875&-3.703308.
        		HttpGet httpget = new HttpGet(strurl + "/" + latitude + "&" + longitude);
        		httpget.setHeader("Content-Type", "application/json");
        		httpget.setHeader("Accept", "application/json");
        		
                HttpResponse response = httpclient.execute(httpget);
                int status = response.getStatusLine().getStatusCode();
                
                // Only 200 and 201 are parsed; any other status returns an empty list and raises
                // no error.
                switch (status) {
                case 200://OK:
                case 201://CREATED:
                    String jsonResponse = EntityUtils.toString(response.getEntity());
                    
            		JSONObject jsonObject = new JSONObject(jsonResponse);
            		JSONArray jsonOffers = jsonObject.getJSONArray("offers");
            		// desde and hasta must match this pattern, or the parse throws and only the
            		// offers added so far are kept.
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
	            		
	            		// isNull covers both a missing and a JSON null descuento, giving discount
	            		// 0; every other field is required.
	            		if (jsonOffer.isNull("descuento"))
	            			offer.setDiscount(0);
	            		else
	            			offer.setDiscount(jsonOffer.getInt("descuento"));
	            		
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
				// Exceptions here are printed and the list keeps its previous adapter.
				progressBarContainer.setVisibility(View.GONE);
				
				if (offers.size() > 0) {
					listOffers.setAdapter(new OffersListAdapter(getApplicationContext(), offers));
					// Puts back the row and offset saved in onPause; before any pause both are 0,
					// the top of the list.
					listOffers.setSelectionFromTop(indexScroll, topScroll);
					emptyText.setVisibility(View.INVISIBLE);
				}
				else emptyText.setVisibility(View.VISIBLE); 
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
    }
}
