/*
 * Shows one company's contact details, fetched from a server. When connected, onCreate reads a
 * base URL from shared preferences and starts RetrieveCompanyDetailsTask, which downloads and
 * parses the company JSON in the background. Its onPostExecute then builds one block of rows per
 * office inside llContainer and starts RetrieveImageCompanyTask with the logo path. That second
 * task sets the logo and hides the progress bar, so the bar stays up until both requests finish,
 * in that order. When not connected, only the no-connection layout is shown, no task starts, and
 * the view fields stay unset.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.garnolor.model.Company;
import com.garnolor.model.Office;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are looked up only in the connected branch of onCreate, and the two inner tasks
 * use them from their onPostExecute methods on the UI thread.
 */
public class ContactActivity extends ActionBarActivity {

	private TextView tvSeller;
	private ImageView ivLogo;
	private LinearLayout llContainer;
	/**
	 * Made visible in onCreate and hidden only by RetrieveImageCompanyTask.onPostExecute, never by
	 * the details task.
	 */
	private LinearLayout progressBarContainer;
	private Utils utils;
	private Toolbar toolbar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        // setStatusBarColor exists only from API 21. The system-bar-backgrounds flag must be on
        // and the translucent flag off for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	Window window = getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    		window.setStatusBarColor(getResources().getColor(R.color.primaryColor));
         }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Shows the home item without the logo in the action bar; getSupportActionBar has a value
		// here because setSupportActionBar was just called.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
        
        utils = new Utils(this);
        
        // In this branch no request is made, and tvSeller, ivLogo, llContainer and
        // progressBarContainer are never assigned.
        if (!utils.isConnected()){
			LinearLayout noConnectionLayout = (LinearLayout)findViewById(R.id.noConnectionContainer);
			noConnectionLayout.setVisibility(LinearLayout.VISIBLE);
			noConnectionLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Connectivity is checked again on each tap. If it is back, the same intent,
					// with the same idCompany extra, is started as a new instance of this
					// activity.
					if (utils.isConnected()){
						Intent intent = getIntent();
						ContactActivity.this.startActivity(intent);
					}
				}
			});
		}else{
			progressBarContainer = (LinearLayout)findViewById(R.id.progressBarContainer);
			progressBarContainer.setVisibility(LinearLayout.VISIBLE);
			
			// A missing extra gives 0, so the request then asks for "empresas/0".
			int idCompany = getIntent().getIntExtra("idCompany", 0);
	        
	        tvSeller = (TextView)findViewById(R.id.tvSeller);  
	    	ivLogo = (ImageView)findViewById(R.id.ivLogo);
	    	llContainer = (LinearLayout)findViewById(R.id.llContainer);
	    	
	    	SharedPreferences prefs = this.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
			// With no stored base, null is concatenated as the text "null". For example,
			// "nullempresas/7" has no protocol, so the task's URL constructor throws and the task
			// returns an unfilled Company.
			String default_url = prefs.getString("default_url", null);
			
	    	// For a base ending in "/" and idCompany 7, the URL passed is the base followed by
	    	// "empresas/7". The result arrives in onPostExecute below.
	    	new RetrieveCompanyDetailsTask().execute(default_url + "empresas/" + idCompany);
		}

	}
    
    @Override
    protected void onStart() {
       super.onStart();
       // Paired with reportActivityStop in onStop, so Google Analytics sees each visible period of
       // this screen.
       GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
       super.onStop();
       GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
	/**
	 * Downloads the logo image on a background thread and shows it in ivLogo. Any failure or
	 * unexpected status leaves the result null.
	 */
	class RetrieveImageCompanyTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = null;
	        try {
	            // Stays -1 only until getResponseCode replaces it; it is not read before then.
	            int response = -1;
	     
	            URL url = new URL(params[0]);
	            
	            
	            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            
	            connection.setRequestMethod("GET");  
	            connection.setRequestProperty("Content-length", "0");  
	            // Turns off the HTTP cache, so every logo request goes to the network.
	            connection.setUseCaches(false);  
	            connection.setAllowUserInteraction(false);  
	            
	            connection.connect();           
	              
	            response = connection.getResponseCode();
	            
	            // Only 200 and 201 read the body. Every other status falls to default, and the
	            // method returns null.
	            switch (response) {
	                case HttpURLConnection.HTTP_OK:
	                case HttpURLConnection.HTTP_CREATED:
	                    InputStream is = connection.getInputStream();
	                    BufferedInputStream bis = new BufferedInputStream(is);
	                    // decodeStream returns null when the bytes cannot be decoded as an image,
	                    // and that null is passed on like a failed request.
	                    bm = BitmapFactory.decodeStream(bis);
	                    break;
	                default:
	                    break;
	            }
	        } catch (MalformedURLException ex) {
	            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
	        } catch (SocketTimeoutException ex) {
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
			// A null result leaves ivLogo without an image, but the progress bar below is still
			// hidden.
			ivLogo.setImageBitmap(result);
			
			progressBarContainer.setVisibility(LinearLayout.GONE);
		}
		
		

	}
	
	/**
	 * Requests the company JSON, maps it into a Company with its Office list, and builds the
	 * contact rows from it. The Company is created before the try, so a failure returns it partly
	 * filled: fields set before the failing key keep their values.
	 */
	class RetrieveCompanyDetailsTask extends AsyncTask<String, Void, Company> {

		@Override
		protected Company doInBackground(String... params) {
			Company company = new Company();
			
			try {
	            int response = -1;
	     
	            URL url = new URL(params[0]);
	            
	            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            
	            connection.setRequestMethod("GET");  
	            connection.setRequestProperty("Content-length", "0");  
	            connection.setUseCaches(false);  
	            connection.setAllowUserInteraction(false);  
	            
	            connection.connect();           
	              
	            response = connection.getResponseCode();
	            
	            switch (response) {
	                case HttpURLConnection.HTTP_OK:
	                case HttpURLConnection.HTTP_CREATED:
	                    // readLine drops line endings, so each line is re-joined with "\n" before
	                    // the whole text is parsed as one JSON object.
	                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	                    String jsonText;
	                    StringBuilder sb = new StringBuilder ();
	                    
	                    while ((jsonText = br.readLine()) != null) {
	                    	sb.append(jsonText + "\n");	
	                    }
	                    
	                    br.close();
	                    
	                    
	                    JSONObject jsonResponse = new JSONObject(sb.toString());
						
						// getInt and getString throw JSONException when a key is missing, which
						// skips the remaining setters. Android's getString returns the text "null"
						// for a JSON null, which is why onPostExecute compares values with "null".
						company.setId(jsonResponse.getInt("cod"));
						company.setName(jsonResponse.getString("nombre"));
						company.setLogo(jsonResponse.getString("logo"));
						company.setWeb(jsonResponse.getString("paginaweb"));
						
						JSONArray jsonOffices = jsonResponse.getJSONArray("offices"); 
						
						List<Office> offices = new ArrayList<Office>();
						
						for (int i = 0; i < jsonOffices.length(); i++){
							JSONObject jsonOffice = jsonOffices.getJSONObject(i);
							
							Office office = new Office();
							
							office.setName(jsonOffice.getString("nombre"));
							office.setPhone(jsonOffice.getString("tel"));
							office.setFax(jsonOffice.getString("fax"));
							office.setCell(jsonOffice.getString("movil"));
							office.setEmail(jsonOffice.getString("email"));
							office.setSchedule(jsonOffice.getString("horario"));
							// Coordinates arrive as strings; "40.41" becomes 40.41. A non-numeric
							// value throws NumberFormatException, which the final catch handles,
							// and the office list is then never set.
							office.setLatitude(Double.valueOf(jsonOffice.getString("lat")));
							office.setLongitude(Double.valueOf(jsonOffice.getString("lng")));
							office.setCity(jsonOffice.getString("poblacion"));
							office.setProvince(jsonOffice.getString("provincia"));
							office.setAddress(jsonOffice.getString("calle"));
							office.setPostalCode(jsonOffice.getString("cpostal"));
							
							offices.add(office);	
						}
						
						// Offices are attached only after every entry parsed, so a failure inside
						// the loop leaves the company's offices untouched.
						company.setOffices(offices);
                        
	                    break;
	                default:
	                    break;
	            }
	        } catch (MalformedURLException ex) {
	            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
	        } catch (JSONException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
				
			} catch (IOException ex) {
	        	Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
	        } catch (Exception e) {
				e.printStackTrace();
			}
			// Returned on success and on every caught failure alike.
			return company;
		}

		@Override
		protected void onPostExecute(Company company) {
			
			// Runs on the UI thread, so views can be created and added here.
			tvSeller.setText(company.getName());
			
			// Each office adds rows to llContainer in a fixed order: name, address, postal line,
			// email, web, phone, schedule. The first three rows are always added. The rest are
			// added only when their value is present.
			for (int i = 0; i < company.getOffices().size(); i++){
				//Office name
				LinearLayout nameLayout = new LinearLayout(ContactActivity.this);
				nameLayout.setOrientation(LinearLayout.VERTICAL); 
				LinearLayout.LayoutParams layoutNameLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// These full-width params with a 10 px bottom margin are reused by this office's
				// name row and every detail row below.
				layoutNameLayout.setMargins(0, 0, 0, 10);
				nameLayout.setLayoutParams(layoutNameLayout);
				
				LinearLayout.LayoutParams layoutNameTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				TextView nameView = new TextView(ContactActivity.this);
				// A JSON null name arrives as "null" and is replaced by the label "Dirección".
				if (company.getOffices().get(i).getName().equals("null"))
					nameView.setText("Dirección");
				else
					nameView.setText(company.getOffices().get(i).getName());
				nameView.setPadding(10, 5, 0, 0);
				nameView.setLayoutParams(layoutNameTextView);
				nameView.setTextSize(getResources().getDimension(R.dimen.h2size));
				
				// This later call replaces the dimension-based size set just above, so the name
				// shows at 16 sp.
				nameView.setTextSize(16.f);
				nameView.setTextColor(Color.rgb(0,0,0));
				nameView.setTypeface(null, Typeface.BOLD);
				
				nameLayout.addView(nameView);
				
				llContainer.addView(nameLayout);
				
				//Address
				LinearLayout addressLayout = new LinearLayout(ContactActivity.this);
				addressLayout.setOrientation(LinearLayout.HORIZONTAL);
				addressLayout.setLayoutParams(layoutNameLayout);
				
				// Icon column: 64 px wide, stretched to the row height, with 40 px before the
				// text.
				LinearLayout.LayoutParams layoutAddressImageView = new LinearLayout.LayoutParams(64, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutAddressImageView.setMargins(0, 0, 40, 0);
				ImageView addressIcon = new ImageView(ContactActivity.this);
				addressIcon.setAdjustViewBounds(true);
				addressIcon.setScaleType(ScaleType.FIT_CENTER);
				addressIcon.setLayoutParams(layoutAddressImageView);
				addressIcon.setImageResource(R.drawable.house);
				
				LinearLayout.LayoutParams layoutAddressTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Gravity is set on the icon's params object, which the icon already holds, so it
				// applies when the row is laid out.
				layoutAddressImageView.gravity = Gravity.LEFT;
				
				TextView addressView = new TextView(ContactActivity.this);
				addressView.setText(company.getOffices().get(i).getAddress());
				addressView.setPadding(10, 5, 0, 0);
				addressView.setLayoutParams(layoutAddressTextView);
				addressView.setTextSize(16.f);
				addressView.setTextColor(Color.rgb(128,128,128));
				
				addressLayout.addView(addressIcon);
				addressLayout.addView(addressView);
				
				llContainer.addView(addressLayout);
				
				//Postal Code
				LinearLayout postalLayout = new LinearLayout(ContactActivity.this);
				postalLayout.setOrientation(LinearLayout.HORIZONTAL);
				postalLayout.setLayoutParams(layoutNameLayout);
				
				LinearLayout.LayoutParams layoutPostalImageView = new LinearLayout.LayoutParams(64, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutPostalImageView.setMargins(0, 0, 40, 0);
				ImageView postalIcon = new ImageView(ContactActivity.this);
				postalIcon.setAdjustViewBounds(true);
				postalIcon.setScaleType(ScaleType.FIT_CENTER);
				postalIcon.setLayoutParams(layoutPostalImageView);
				postalIcon.setImageResource(R.drawable.book);
				
				LinearLayout.LayoutParams layoutPostalTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutPostalImageView.gravity = Gravity.LEFT;
				
				TextView postalView = new TextView(ContactActivity.this);
				// Joins three fields. For example, postal code "28001", city "Madrid" and province
				// "Madrid" give "28001 Madrid (Madrid)".
				postalView.setText(company.getOffices().get(i).getPostalCode() + " " + company.getOffices().get(i).getCity() + " (" + company.getOffices().get(i).getProvince() + ")");
				postalView.setPadding(10, 5, 0, 0);
				postalView.setLayoutParams(layoutPostalTextView);
				postalView.setTextSize(16.f);
				postalView.setTextColor(Color.rgb(128,128,128));
				
				postalLayout.addView(postalIcon);
				postalLayout.addView(postalView);
				
				llContainer.addView(postalLayout);
				
				//Email
				LinearLayout emailLayout = new LinearLayout(ContactActivity.this);
				emailLayout.setOrientation(LinearLayout.HORIZONTAL); 
				emailLayout.setLayoutParams(layoutNameLayout);
				
				LinearLayout.LayoutParams layoutEmailImageView = new LinearLayout.LayoutParams(64, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutEmailImageView.setMargins(0, 0, 40, 0);
				ImageView emailIcon = new ImageView(ContactActivity.this);
				emailIcon.setAdjustViewBounds(true);
				emailIcon.setScaleType(ScaleType.FIT_CENTER);
				emailIcon.setLayoutParams(layoutEmailImageView);
				emailIcon.setImageResource(R.drawable.email);
				
				
				LinearLayout.LayoutParams layoutEmailTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutEmailImageView.gravity = Gravity.LEFT;
				
				TextView emailView = new TextView(ContactActivity.this);
				emailView.setText(company.getOffices().get(i).getEmail());
				emailView.setPadding(10, 5, 0, 0);
				emailView.setLayoutParams(layoutEmailTextView);
				emailView.setTextSize(16.f);
				emailView.setTextColor(Color.rgb(128,128,128));
				
				emailLayout.addView(emailIcon);
				emailLayout.addView(emailView);
				
				// The email row is always built but attached only when the value is not "null". An
				// empty string is still shown.
				if (!company.getOffices().get(i).getEmail().equals("null"))
					llContainer.addView(emailLayout);
				
				//Web
				LinearLayout webLayout = new LinearLayout(ContactActivity.this);
				webLayout.setOrientation(LinearLayout.HORIZONTAL); 
				webLayout.setLayoutParams(layoutNameLayout);
				
				LinearLayout.LayoutParams layoutWebImageView = new LinearLayout.LayoutParams(64, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutWebImageView.setMargins(0, 0, 40, 0);
				ImageView webIcon = new ImageView(ContactActivity.this);
				webIcon.setAdjustViewBounds(true);
				webIcon.setScaleType(ScaleType.FIT_CENTER);
				webIcon.setLayoutParams(layoutWebImageView);
				webIcon.setImageResource(R.drawable.web);
				
				LinearLayout.LayoutParams layoutWebTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutWebImageView.gravity = Gravity.LEFT;
				
				TextView webView = new TextView(ContactActivity.this);
				// Web is a company field, not an office field, so the same web row is repeated
				// under every office.
				webView.setText(company.getWeb());
				webView.setPadding(10, 5, 0, 0);
				webView.setLayoutParams(layoutWebTextView);
				webView.setTextSize(16.f);
				webView.setTextColor(Color.rgb(128,128,128));
				
				webLayout.addView(webIcon);
				webLayout.addView(webView);
				
				// The web row is skipped for a JSON null ("null") and for an empty string.
				if (!company.getWeb().equals("null") && !company.getWeb().equals(""))
					llContainer.addView(webLayout);
				
				//Phone
				LinearLayout phoneLayout = new LinearLayout(ContactActivity.this);
				phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
				phoneLayout.setLayoutParams(layoutNameLayout);
				
				LinearLayout.LayoutParams layoutPhoneImageView = new LinearLayout.LayoutParams(64, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutPhoneImageView.setMargins(0, 0, 40, 0);
				ImageView phoneIcon = new ImageView(ContactActivity.this);
				phoneIcon.setAdjustViewBounds(true);
				phoneIcon.setScaleType(ScaleType.FIT_CENTER);
				phoneIcon.setLayoutParams(layoutPhoneImageView);
				phoneIcon.setImageResource(R.drawable.phone);
				
				LinearLayout.LayoutParams layoutPhoneTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutPhoneImageView.gravity = Gravity.LEFT;
				
				TextView phoneView = new TextView(ContactActivity.this);
				phoneView.setText(company.getOffices().get(i).getPhone());
				phoneView.setPadding(10, 5, 0, 0);
				phoneView.setLayoutParams(layoutPhoneTextView);
				phoneView.setTextSize(16.f);
				phoneView.setTextColor(Color.rgb(128,128,128));
				
				phoneLayout.addView(phoneIcon);
				phoneLayout.addView(phoneView);
				
				// The phone row is attached only when the phone is neither "null" nor empty.
				if (!company.getOffices().get(i).getPhone().equals("null") && !company.getOffices().get(i).getPhone().equals(""))
					llContainer.addView(phoneLayout);
				
				//Schedule
				if (company.getOffices().get(i).getSchedule() != null && !company.getOffices().get(i).getSchedule().equals("null") && !company.getOffices().get(i).getSchedule().equals("")){
					LinearLayout scheduleLayout = new LinearLayout(ContactActivity.this);
					scheduleLayout.setOrientation(LinearLayout.HORIZONTAL);
					scheduleLayout.setLayoutParams(layoutNameLayout);
					
					LinearLayout.LayoutParams layoutScheduleImageView = new LinearLayout.LayoutParams(64, LinearLayout.LayoutParams.MATCH_PARENT);
					layoutScheduleImageView.setMargins(0, 0, 40, 0);
					ImageView scheduleIcon = new ImageView(ContactActivity.this);
					scheduleIcon.setAdjustViewBounds(true);
					// FIT_START and TOP gravity keep the icon level with the first line of a
					// multi-line schedule rather than centered.
					scheduleIcon.setScaleType(ScaleType.FIT_START);
					scheduleIcon.setLayoutParams(layoutScheduleImageView);
					scheduleIcon.setImageResource(R.drawable.schedule);
					
					LinearLayout.LayoutParams layoutScheduleTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					layoutScheduleImageView.gravity = Gravity.TOP;
					
					TextView scheduleView = new TextView(ContactActivity.this);
					// The schedule is rendered as HTML, so markup such as line breaks inside it
					// takes effect.
					scheduleView.setText(Html.fromHtml(company.getOffices().get(i).getSchedule()));
					scheduleView.setPadding(10, 5, 0, 0);
					scheduleView.setLayoutParams(layoutScheduleTextView);
					scheduleView.setTextSize(16.f);
					scheduleView.setTextColor(Color.rgb(128,128,128));
					
					scheduleLayout.addView(scheduleIcon);
					scheduleLayout.addView(scheduleView);
					
					llContainer.addView(scheduleLayout);
				}
			}
			
			// The image base path lives in the same preferences file as default_url.
			SharedPreferences prefs = ContactActivity.this.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
			String default_imgs_path = prefs.getString("default_imgs_path", null);
			
			// Started only after all rows are added, so the progress bar hidden by this task
			// covers both requests. With no stored path, the "null" prefix makes the URL
			// malformed, and the logo stays empty.
			new RetrieveImageCompanyTask().execute(default_imgs_path + company.getLogo());
		}
	}
}
