/*
 * Shows, in a list fragment, the offers a server returns for the device's position. onCreate sets
 * default coordinates and starts a location client. onCreateView builds the offers url from shared
 * preferences and shows a progress container, or a tap-to-retry panel when offline. onResume,
 * onConnected and onConnectionFailed each launch a RetrieveOffersTask, which posts device data to
 * the url with latitude and longitude appended, parses the JSON reply into Offer objects and sets
 * the list adapter. onPause saves the scroll position, which the task reapplies after each reload,
 * and the task reads the shared coordinate fields.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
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
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LastOffersListFragment extends ListFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    private LinearLayout progressBarContainer;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Replaced by a new list at the start of every background fetch; onPostExecute works on the
     * list handed to it.
     */
    private List<Offer> offers;
    private Utils utils;
    private TextView emptyText;
    private Context mContext;
	private Location mLastLocation; 
	/**
	 * Appended to the request path; they hold the defaults from onCreate until a last known
	 * location overwrites them.
	 */
	private double latitude;
    private double longitude;
    /**
     * First visible row and its pixel offset from the list's top padding, saved in onPause and
     * passed to setSelectionFromTop after a reload.
     */
    private int indexScroll;
    private int topScroll;
    /**
     * Base url from preferences plus the offers path; not assigned when the view is created
     * offline.
     */
    public String url;
	
	/**
	 * Relies on mContext, which onCreate assigns before the view is created.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.last_offers_list_fragment, container, false);
    	
    	// From Lollipop on, the status bar color is set directly, which needs the system bar flag
    	// set and the translucent flag cleared.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getActivity().getWindow();
	    	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    	window.setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
		}
		
    	utils = new Utils(mContext);
    	
    	// Offline only the retry panel is set up, and progressBarContainer, emptyText and url are
    	// left unassigned.
    	if (!utils.isConnected()) {
    		LinearLayout noConnectionLayout = (LinearLayout) view.findViewById(R.id.noConnectionContainer);
        	noConnectionLayout.setVisibility(View.VISIBLE);
        	
        	noConnectionLayout.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				if (utils.isConnected()) {
    					// Once the connection is back, the hosting activity's own intent is
    					// started again, so the whole screen is rebuilt.
    					Intent intent = getActivity().getIntent();	
    			    	startActivity(intent);
    				}
    			}
    		});
    	}
		else {			
			progressBarContainer = (LinearLayout) view.findViewById(R.id.progressBarContainer);			
	        progressBarContainer.setVisibility(View.VISIBLE);
	
	       	emptyText = (TextView)view.findViewById(android.R.id.empty);		
	        
	        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.prefs_name), Context.MODE_PRIVATE);
	        // With no stored value, default_url is null and the concatenation below yields the
	        // text null followed by the path.
	        String default_url = pref.getString("default_url", null);
	        url = default_url + "ultima-oportunidad/ofertas";
		}
        
        return view;
    }
	
	@Override
    public void onStart() {
        super.onStart();
        
        // Dropping the adapter on each start leaves the list empty until the fetch started in
        // onResume delivers offers.
        if (getListAdapter() != null) {
        	setListAdapter(null);
        }
        
        // Paired with reportActivityStop in onStop, so analytics sees the hosting activity's
        // visible span.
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
    
    /**
     * Runs before onCreateView, so mContext and the default coordinates exist when Utils and the
     * view are built.
     */
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        //Ubicacion por defecto
        latitude = 40.416875;
        longitude = -3.703308;
        
        mContext = getActivity().getApplicationContext();
        
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
			.addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
		// connect() returns at once; onConnected or onConnectionFailed fires later and starts a
		// further fetch on top of the one from onResume.
		mGoogleApiClient.connect();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The child at index 0 is the view of the first visible row; for example a row 12 whose
    	// top sits at -30 in a list with 8 pixels of padding gives indexScroll 12 and topScroll
    	// -38. With no rows it gives 0.
    	indexScroll = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		topScroll = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Seeded with the stored coordinates, so a null last location writes the same values back
    	// below.
    	double new_latitude = latitude;
    	double new_longitude = longitude;
    	
    	//Buscar ubicacion actual
    	LocationManager locationManager = (LocationManager) mContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    	
    	// The fused location is only read once the client has connected (the first resume comes
    	// before onConnected) and a GPS or network provider is enabled. Otherwise the stored
    	// coordinates stay as they are.
    	if (mGoogleApiClient.isConnected() && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
    		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(mLastLocation != null) {
            	new_latitude = mLastLocation.getLatitude();
            	new_longitude = mLastLocation.getLongitude();
            }
            
            latitude = new_latitude;
            longitude = new_longitude;
    	}
    	
    	// Runs on every resume; at startup this fetch and the one from onConnected can both run,
    	// and whichever finishes last sets the adapter.
    	new RetrieveOffersTask().execute(url);
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    
	    // The adapter's item at that row is an Offer; only its id goes to the details screen,
	    // under the key idOffer.
	    Offer selectedOffer = (Offer) getListView().getItemAtPosition(position);
	    int idOffer = selectedOffer.getId();
	    
	    Intent intent = new Intent(getActivity().getApplicationContext(), OfferDetailsActivity.class);
        intent.putExtra("idOffer", idOffer);
	    startActivity(intent);	    
	}
    
    /**
     * Runs doInBackground off the main thread, reading latitude, longitude and utils there, and
     * onPostExecute on the main thread to fill the list.
     */
    class RetrieveOffersTask extends AsyncTask<String, Void, List<Offer>> {

        protected List<Offer> doInBackground(String... url) {

        	// A fresh list per run; the catch below still returns it, so the result holds whatever
        	// offers were parsed before any exception.
        	offers = new ArrayList<Offer>();
        	
        	try {
                //Peticion POST
        		String strurl = url[0];
        		
        		HttpClient httpclient = new DefaultHttpClient();        		
        		
        		Log.i("", strurl + "/" + latitude + "&" + longitude);
        		// The coordinates are joined as base/latitude&longitude in Java's default double
        		// text, for example .../ofertas/40.416875&-3.703308.
        		HttpPost httppost = new HttpPost(strurl + "/" + latitude + "&" + longitude);
        		httppost.setHeader("Content-Type", "application/json");
        		httppost.setHeader("Accept", "application/json");
        		
        		//Obtener ID del dispositivo
        		int idType = utils.getIDType(getActivity());
    			int idDevice = utils.getIDDevice(getActivity());
    			
    			//Obtener tipo de dispositivo
    			String type = utils.getType(getActivity());
    			
    			//Obtener la fecha actual
    			Calendar calendar = Calendar.getInstance(); 
    			// Today's date on the device clock, formatted as year-month-day for the request
    			// body.
    			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
    			String date = simpleDateFormat.format(calendar.getTime());
    			
    			//Crear JSON
        		JSONObject obj = new JSONObject();
    			obj.put("idType", idType);
    			obj.put("idDevice", idDevice);
    			obj.put("type", type);
    			obj.put("date", date);
        		
                // The body is encoded as UTF-8, and the Content-Type header set above marks it as
                // JSON.
                StringEntity se = new StringEntity(obj.toString(), "UTF-8");
                httppost.setEntity(se);

                HttpResponse response = httpclient.execute(httppost);                
                int status = response.getStatusLine().getStatusCode();
                
                // Only 200 and 201 are parsed; any other status returns an empty list and raises
                // no error.
                switch (status) {
                case 200://OK:
                case 201://CREATED:
                    String jsonResponse = EntityUtils.toString(response.getEntity());
            		JSONObject jsonObject = new JSONObject(jsonResponse);
            		JSONArray jsonOffers = jsonObject.getJSONArray("offers");
            		// desde and hasta must match this pattern; a parse failure throws, and the
            		// catch keeps only the offers added so far.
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
	            		
	            		// isNull is true for both a missing and a JSON null descuento, and both
	            		// give discount 0; the other fields are required, and a missing one
	            		// throws.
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

            } catch (Exception e) {
				e.printStackTrace();
			}
        	
        	return offers;
        }        

        @Override
        protected void onPostExecute(List<Offer> offers) {
			try {
				// Any exception in this block is printed and the list keeps its previous state.
				progressBarContainer.setVisibility(View.GONE);
				
				if (offers.size() > 0) {
					setListAdapter(new OffersListAdapter(getActivity().getApplicationContext(), offers));
					// Before any pause both saved values are 0, which puts the list at its top.
					getListView().setSelectionFromTop(indexScroll, topScroll);
					emptyText.setVisibility(View.INVISIBLE);
				}
				else emptyText.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
    }
    
    /**
     * Reads the last location without the provider check made in onResume, then fetches again with
     * it or with the unchanged coordinates.
     */
    public void onConnected(Bundle connectionHint) {
    	mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if(mLastLocation != null) {
        	latitude = mLastLocation.getLatitude();
        	longitude = mLastLocation.getLongitude();
        }
        
        new RetrieveOffersTask().execute(url);
	}
	
	/**
	 * A suspension starts nothing; later resumes still fetch with the coordinates last stored.
	 */
	public void onConnectionSuspended(int cause) {}
	
	/**
	 * Without a location client the offers are still fetched, using the coordinates already
	 * stored.
	 */
	public void onConnectionFailed(ConnectionResult result) {
		new RetrieveOffersTask().execute(url);
	}
}
