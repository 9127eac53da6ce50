/*
 * Shows one offer fetched from a server whose base address is stored in shared preferences under
 * default_url, with the offer id taken from the launching intent's idOffer extra. onCreate starts
 * RetrieveOfferDetailsTask. Its onPostExecute fills the views and only then starts the image
 * download and the company offer count, so those two never run before the offer is read. The three
 * tasks share the activity's fields, and the progress panel is hidden by whichever finishing
 * callback finds the other two tasks already FINISHED. The buttons pass the parsed offer and its
 * offices to other screens.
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
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferDetailsActivity extends ActionBarActivity implements View.OnClickListener {

	private TextView tvSeller;
	private TextView tvTitle;
	private TextView tvPrice;
	private TextView tvPriceOffer;
	private TextView tvDiscount;
	private Button btnRoute;
	private Button btnMoreOffers;
	private Button btnOnlineShop;
	private Button btnContact;
	private ImageView ivOffer;
	/**
	 * Null until the details task has delivered an offer; three of the four click handlers read
	 * it, so those buttons rely on that task having finished.
	 */
	private Offer selectedOffer;
	/**
	 * Filled by the details task on its background thread with one Office per entry of the
	 * response's offices array, then passed whole to the map screen.
	 */
	private ArrayList<Office> offices;
	/**
	 * Defaults to 0 when the intent carries no idOffer extra, and 0 is then used in the request
	 * path as is.
	 */
	private int idOffer;
	/**
	 * An AsyncTask instance can run only once; all three are created together in onCreate, and
	 * their getStatus values decide when the progress panel goes away.
	 */
	private RetrieveNumOffersCompanyTask retrieveNumOffersCompanyTask;
	private RetrieveOfferDetailsTask retrieveOfferDetailsTask;
	private RetrieveImageOfferTask retrieveImageOfferTask;
	private LinearLayout progressBarContainer;
	private Utils utils;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_details);
		// From Lollipop the window draws its own status bar background so the primary dark colour
		// can be applied; earlier versions keep the default bar.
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
		// Without a connection only the retry panel is set up: no views are looked up and no task
		// runs, so the view fields stay null in that case.
		if (!utils.isConnected()) {
			final LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
			noConnectionLayout.setVisibility(View.VISIBLE);
			noConnectionLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Starts the same intent again, so a new instance repeats the connectivity
					// check, and closes this one. No check is made before relaunching.
					Intent intent = getIntent();
		            startActivity(intent);
		            finish();
				}
			});			
		} else {
			progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
			// Stays visible until the last of the three tasks finishes.
			progressBarContainer.setVisibility(View.VISIBLE);
			offices = new ArrayList<Office>();
			idOffer = getIntent().getIntExtra("idOffer", 0);
			tvSeller = (TextView) findViewById(R.id.tvSeller);
			tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvPrice = (TextView) findViewById(R.id.tvPrice);
			tvPriceOffer = (TextView) findViewById(R.id.tvPriceOffer);
			tvDiscount = (TextView) findViewById(R.id.tvDiscount);
			ivOffer = (ImageView) findViewById(R.id.ivOffer);
			btnRoute = (Button) findViewById(R.id.btnRoute);
			btnMoreOffers = (Button) findViewById(R.id.btnMoreOffers);
			btnOnlineShop = (Button) findViewById(R.id.btnOnlineShop);
			btnContact = (Button) findViewById(R.id.btnContact);
			btnRoute.setOnClickListener(this);
			btnMoreOffers.setOnClickListener(this);
			btnOnlineShop.setOnClickListener(this);
			btnContact.setOnClickListener(this);
			retrieveOfferDetailsTask = new RetrieveOfferDetailsTask();
			retrieveImageOfferTask = new RetrieveImageOfferTask();
			retrieveNumOffersCompanyTask = new RetrieveNumOffersCompanyTask();
			// The path is default_url followed by ofertas/ and the id, so id 42 gives default_url
			// + "ofertas/42"; no separator is added, so the stored value has to end with a slash.
			SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
			String default_url = prefs.getString("default_url", null);
			retrieveOfferDetailsTask.execute(default_url + "ofertas/" + idOffer);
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
	public void onClick(View v) {
		// Dispatches by view id; a click on any other view falls through the switch and does
		// nothing.
		switch (v.getId()) {
		case R.id.btnMoreOffers:
			Intent intent = new Intent(getApplicationContext(), MoreOffersActivity.class);
			SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
			String default_url = prefs.getString("default_url", null);
			// Company id 7 gives default_url + "ofertas-empresa/7"; the seller name travels as a
			// separate extra for the next screen.
			intent.putExtra("url", default_url + "ofertas-empresa/" + selectedOffer.getIdCompany());
			intent.putExtra("seller", selectedOffer.getSeller());
			startActivity(intent);
			break;

		case R.id.btnRoute:
			Intent intent1 = new Intent(getApplicationContext(), OfferMapActivity.class);
			// The offices go as a parcelable list, so the map screen receives exactly the offices
			// parsed with this offer.
			intent1.putParcelableArrayListExtra("offices", offices);
			startActivity(intent1);
			break;

		case R.id.btnOnlineShop:
			Intent webIntent;
			if (selectedOffer.getUrl().startsWith("http")) {
				webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedOffer.getUrl()));
			} else {
				webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + selectedOffer.getUrl()));
			}
			startActivity(webIntent);
			break;			
			
		case R.id.btnContact:
			Intent contactIntent = new Intent(getApplicationContext(), ContactActivity.class);
			contactIntent.putExtra("idCompany", selectedOffer.getIdCompany());
			startActivity(contactIntent);
			break;
		}
	}
	
	/**
	 * Asks the company endpoint for its offer count and uses it to decide whether the more-offers
	 * button is shown.
	 */
	class RetrieveNumOffersCompanyTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Starts at 0 and is set only on a 200 or 201 reply, so any other status or any exception
		 * yields 0.
		 */
		private int numOffers;
		@Override
		protected Integer doInBackground(String... params) {
			try {
				String url = params[0];
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				// The body must be a JSON object with an integer num_offers; otherwise the
				// JSONException is caught by the last handler and the count stays 0.
				httpget.setHeader("Content-Type","application/json");
				httpget.setHeader("Accept","application/json");
				HttpResponse response = httpclient.execute(httpget);
				int status = response.getStatusLine().getStatusCode();
				switch (status) {
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:
						String jsonResponse = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(jsonResponse);
						numOffers = jsonObject.getInt("num_offers");
						break;
					
				}
			} catch (MalformedURLException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return numOffers;
		}
		
		@Override
		protected void onPostExecute(Integer numOffers) {
			// The button appears only when the company has more than this one offer; a count of 1
			// or 0 hides it.
			if (numOffers > 1) {
				btnMoreOffers.setVisibility(View.VISIBLE);
			} else {
				btnMoreOffers.setVisibility(View.GONE);
			}
			
			// This task's own status is not tested because AsyncTask marks a task FINISHED only
			// after onPostExecute returns; the panel goes away if the other two are already done.
			if (retrieveOfferDetailsTask.getStatus() == AsyncTask.Status.FINISHED && retrieveImageOfferTask.getStatus() == AsyncTask.Status.FINISHED) {
				progressBarContainer.setVisibility(View.GONE);				
			}
		}		
	}
	
	/**
	 * Downloads the offer picture and decodes it into a Bitmap.
	 */
	class RetrieveImageOfferTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// Stays null on any status other than 200 or 201, on any exception, or when
			// decodeStream cannot decode the bytes.
			Bitmap bm = null;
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
				case 200:
				case 201:
					InputStream is = c.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					bm = BitmapFactory.decodeStream(bis);
				}
			} catch (MalformedURLException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result leaves the image view with no bitmap rather than a placeholder.
			ivOffer.setImageBitmap(result);

			// Same rule as the count task: the panel is hidden only if the other two tasks are
			// already FINISHED.
			if (retrieveNumOffersCompanyTask.getStatus() == AsyncTask.Status.FINISHED && retrieveOfferDetailsTask.getStatus() == AsyncTask.Status.FINISHED) {
				progressBarContainer.setVisibility(View.GONE);				
			}
		}		
	}
	
	/**
	 * Parses the offer and its offices. Only a wholly read offer is returned; any failure returns
	 * null.
	 */
	class RetrieveOfferDetailsTask extends AsyncTask<String, Void, Offer> {

		@Override
		protected Offer doInBackground(String... params) {
			Offer offer = new Offer();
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

				// Only 200 and 201 read a body; any other status skips the switch and reaches the
				// final return null.
				switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(
							(c.getInputStream())));
					StringBuilder sb = new StringBuilder();
					String jsonText;
					// Lines are joined with a newline so the whole body reaches the JSON parser as
					// one string.
					while ((jsonText = br.readLine()) != null) {
						sb.append(jsonText + "\n");
					}
					br.close();
					JSONObject jsonResponse = new JSONObject(sb.toString());
					JSONObject jsonOffer = jsonResponse.getJSONObject("offer");
					// Both dates must match this pattern; a value that does not throws
					// ParseException, and the offer comes back null.
					SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					offer.setId(jsonOffer.getInt("cod"));
					offer.setName(jsonOffer.getString("nombre"));
					offer.setDateFrom(sdt.parse(jsonOffer.getString("desde")));
					offer.setDateTo(sdt.parse(jsonOffer.getString("hasta")));
					offer.setDescription(jsonOffer.getString("noticia"));
					offer.setPrice(jsonOffer.getDouble("precio"));
					offer.setPriceOffer(jsonOffer.getDouble("oferta"));
					// isNull is true for a JSON null and for an absent key alike, so both give a
					// discount of 0.
					if (jsonOffer.isNull("descuento")) {
						offer.setDiscount(0);
					} else {
						offer.setDiscount(jsonOffer.getInt("descuento"));
					}
					offer.setSeller(jsonOffer.getString("comercial"));
					offer.setUrl(jsonOffer.getString("url"));
					offer.setPicture(jsonOffer.getString("pic"));
					offer.setIdCompany(jsonOffer.getInt("cod_emp"));
					// Integer flags: 1 means true, any other number false.
					offer.setHasShop(jsonOffer.getInt("shop") == 1);
					offer.setHasDomain(jsonOffer.getInt("domain") == 1);
					
					JSONArray jsonOffices = jsonResponse.getJSONArray("offices");
					// Each office is appended to the activity's offices list rather than a local
					// one, which is what the route button later passes on.
					for (int i = 0; i < jsonOffices.length(); i++) {
						JSONObject jsonOffice = jsonOffices.getJSONObject(i);
						
						Office office = new Office();
						office.setName(jsonOffice.getString("nombre"));
						office.setPhone(jsonOffice.getString("tel"));
						office.setFax(jsonOffice.getString("fax"));
						office.setCell(jsonOffice.getString("movil"));
						office.setEmail(jsonOffice.getString("email"));
						office.setSchedule(jsonOffice.getString("horario"));
						// Coordinates arrive as strings and are converted here; a non-numeric
						// value throws NumberFormatException, caught by the last handler, so the
						// whole offer comes back null.
						office.setLatitude(Double.valueOf(jsonOffice.getString("lat")));
						office.setLongitude(Double.valueOf(jsonOffice.getString("lng")));
						office.setCity(jsonOffice.getString("poblacion"));
						office.setProvince(jsonOffice.getString("provincia"));
						office.setAddress(jsonOffice.getString("calle"));
						office.setPostalCode(jsonOffice.getString("cpostal"));
						offices.add(office);
					}
					return offer;
				}
			} catch (ParseException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (MalformedURLException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (JSONException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Offer offer) {
			// An offer that could not be read shows the retry panel, and no company is asked for.
			if (offer == null) {
				utils.showRetry(OfferDetailsActivity.this);
				return;
			}
			// Currency format of the device locale with at most two decimals; in a US locale 12.5
			// prints as $12.50.
			NumberFormat nf = NumberFormat
					.getCurrencyInstance(Locale.getDefault());
			nf.setMaximumFractionDigits(2);
			SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
			String default_url = prefs.getString("default_url", null);
			// The count is requested only now because its path needs the company id from the
			// offer, so id 7 gives default_url + "empresas/7".
			retrieveNumOffersCompanyTask.execute(default_url + "empresas/" + offer.getIdCompany());
			selectedOffer = offer;
			tvSeller.setText(offer.getSeller());
			tvTitle.setText(offer.getName());
			// A price of exactly 0 marks a promotion: the label takes the offer price's place and
			// the original price and discount are hidden. Otherwise the original price is struck
			// through beside the offer price, and a discount of 20 shows as (20%).
			if (offer.getPrice() == 0) {
				tvPriceOffer.setText("PROMOCIÓN");
				tvPrice.setVisibility(View.GONE);
				tvDiscount.setVisibility(View.GONE);
			} else {
				tvPrice.setText(nf.format(offer.getPrice()));
				tvPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				tvPriceOffer.setText(nf.format(offer.getPriceOffer()));
				tvDiscount.setText("(" + offer.getDiscount() + "%)");
			}
			String description = offer.getDescription();
			WebView webview = (WebView) findViewById(R.id.webview);
			webview.getSettings().setDefaultTextEncodingName("utf-8");
			// From Ice Cream Sandwich the description loads with an explicit UTF-8 encoding and no
			// base URL; older versions use loadData instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				webview.loadDataWithBaseURL(null, description , "text/html", "UTF-8", null);
			} else{
				webview.loadData(description, "text/html", null);
			}
			// A non-empty url relabels the shop button; a null or empty one hides it, so the
			// online-shop handler is only reached with some url.
			if (offer.getUrl() != null && !offer.getUrl().equals("")) {
				btnOnlineShop.setText("IR A MI WEB");
			} else {
				btnOnlineShop.setVisibility(View.GONE);
			}
			
			if (offer.getPicture() != null) {
				// Absolute http or https addresses are fetched as is; anything else is appended to
				// the default_imgs_path preference, so a.jpg gives default_imgs_path + "a.jpg".
				if (offer.getPicture().startsWith("http://") || offer.getPicture().startsWith("https://")) {
					retrieveImageOfferTask.execute(offer.getPicture());
				} else {
					String default_imgs_path = prefs.getString("default_imgs_path", null);
					retrieveImageOfferTask.execute(default_imgs_path + offer.getPicture());					
				}
			} else {
				// With no picture the image task never runs and stays PENDING, so the other
				// callbacks can never see it FINISHED; the panel is hidden here directly instead.
				ivOffer.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_image));
				progressBarContainer.setVisibility(View.GONE);
			}

			if (retrieveNumOffersCompanyTask.getStatus() == AsyncTask.Status.FINISHED && retrieveImageOfferTask.getStatus() == AsyncTask.Status.FINISHED) {
				progressBarContainer.setVisibility(View.GONE);				
			}
		}
	}
}
