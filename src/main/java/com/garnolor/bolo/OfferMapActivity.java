/*
 * Shows the offices passed in the offices extra on a map, one at a time. onCreate builds the
 * spinner names, picks the first office and adds a map fragment. onMapReady then centres on that
 * office and marks it, and later spinner selections move the camera and the marker. selectedOffice
 * is shared by the spinner listener, onMapReady and the info-window click, so a tap always routes
 * to the office currently chosen. The extra has to hold at least one office, because the first one
 * is read in every case.
 */
package com.garnolor.bolo;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garnolor.model.Office;

import java.util.ArrayList;
import java.util.List;

public class OfferMapActivity extends ActionBarActivity implements OnMapReadyCallback {

	private GoogleMap map;
	private SupportMapFragment mapFragment;
	/**
	 * The office that the camera, the marker and the route intent all refer to; it starts as the
	 * first office.
	 */
	private Office selectedOffice;
	private ArrayList<Office> offices;
	private LinearLayout progressBarContainer;
	private Utils utils;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_map);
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
		if (!utils.isConnected()) {
			final LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
			noConnectionLayout.setVisibility(View.VISIBLE);
			noConnectionLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping relaunches only once a connection is back; while still offline the
					// tap is ignored.
					if (utils.isConnected()) {
						Intent intent = getIntent();
						startActivity(intent);
						finish();
					}
				}
			});			
		} else {
			progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
			progressBarContainer.setVisibility(View.VISIBLE);
			offices = getIntent().getParcelableArrayListExtra("offices");
			List<String> officesNames = new ArrayList<String>();
			for (Office office : offices) {
				// A name that is the literal string null is listed as Central, and any other name
				// is used as is; getName must not return null here, since equals is called on it.
				if (office.getName().equals("null")) {
					officesNames.add("Central");					
				} else {
					officesNames.add(office.getName());
				}
			}
			Spinner officeSelection = (Spinner) findViewById(R.id.officeSelection);			
			// The spinner appears only with two or more offices; with one office it is hidden and
			// never fires a selection.
			if (officesNames.size() > 1) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, officesNames);
				officeSelection.setAdapter(adapter);
				officeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						selectedOffice = offices.get(pos);
						// The first selection can come before the map is ready; onMapReady then
						// shows the chosen office.
						if (map == null) return;
						map.clear();
						// Zoom 13 matches the initial camera in onMapReady, and animating shows
						// the move from one office to the next.
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedOffice.getLatitude(), selectedOffice.getLongitude()), 13));
						String name = selectedOffice.getName();
						// Both a null name and the literal string null become Central on the
						// marker.
						if (name == null || name.equals("null")) {
							name = "Central";
						}
						Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(selectedOffice.getLatitude(), selectedOffice.getLongitude()))
	                            .title(name).snippet(selectedOffice.getAddress() + " (" + selectedOffice.getPhone() + ")"));
						marker.showInfoWindow();
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});				
			} else {
				officeSelection.setVisibility(View.GONE);
			}
			// Set after the spinner setup; an empty offices list makes get(0) throw.
			selectedOffice = offices.get(0);
			mapFragment = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.mapContainer, mapFragment);
			fragmentTransaction.commit();
			// The map arrives later through onMapReady, which also hides the progress panel.
			mapFragment.getMapAsync(this);			
		}
	}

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
	public void onMapReady(GoogleMap googleMap) {
		map = mapFragment.getMap();		
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedOffice.getLatitude(), selectedOffice.getLongitude()), 13));
		GoogleMapOptions options = new GoogleMapOptions();
		options.mapType(GoogleMap.MAP_TYPE_SATELLITE)
		.compassEnabled(true)
		.rotateGesturesEnabled(true)
		.tiltGesturesEnabled(true);
		
		Marker marker;
		// With several offices the marker title is the office name; with a single office the title
		// carries the address and phone instead. In both cases the info window invites a tap.
		if (offices.size() > 1) {
			marker = map.addMarker(new MarkerOptions().position(new LatLng(selectedOffice.getLatitude(), selectedOffice.getLongitude()))
					.title(selectedOffice.getName()).snippet(selectedOffice.getAddress() + " (" + selectedOffice.getPhone() + ")").snippet("Pulsa para ver la ruta hasta aquí"));			
		} else {
			marker = map.addMarker(new MarkerOptions().position(new LatLng(selectedOffice.getLatitude(), selectedOffice.getLongitude()))
					.title(selectedOffice.getAddress() + " (" + selectedOffice.getPhone() + ")").snippet("Pulsa para ver la ruta hasta aquí"));
		}
	    marker.showInfoWindow();
	    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A geo URI at 0,0 with a query of latitude,longitude lets a maps app search those
                // coordinates; selectedOffice is read at tap time, so it follows the latest
                // spinner choice.
                intent.setData(Uri.parse("geo:0,0?q=" + selectedOffice.getLatitude() + "," + selectedOffice.getLongitude()));
                startActivity(intent);
            }
        });
	    progressBarContainer.setVisibility(View.GONE);		
	}
}
