/*
 * Splash screen that prepares the app's stored settings and then opens MainActivity. Offline it
 * only shows a retry panel. Online it writes app_id, seeds the backend base URLs when absent, and
 * starts a device registration when no valid device id is stored. It then schedules a Timer task
 * that, after SPLASH_SCREEN_DELAY, waits for that registration, starts MainActivity and finishes.
 * RegisterDeviceBackendTask posts the device to the backend and stores the returned id, or 0 on
 * failure.
 */
package com.garnolor.bolo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    /**
     * In milliseconds, as Timer.schedule takes them: 3000 is three seconds.
     */
    private static final long SPLASH_SCREEN_DELAY = 3000;

    private Utils utils;

    /**
     * The registration started by onCreate, or null when the device already has its id.
     */
    private AsyncTask<String, Void, Integer> registration;

    /**
     * Kept so onDestroy can cancel the pending start of MainActivity.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
        }

        utils = new Utils(this);

        if (!utils.isConnected()) {
            LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
            noConnectionLayout.setVisibility(View.VISIBLE);

            // A tap relaunches this activity with its own intent once a connection is back; with
            // FLAG_ACTIVITY_CLEAR_TOP, activities above an existing instance in the task are
            // closed.
            noConnectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (utils.isConnected()) {
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });
        } else {
            SharedPreferences preferences = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            // app_id 2 is written on every connected launch, before any registration task that
            // sends it starts.
            prefsEditor.putInt("app_id", 2);
            prefsEditor.commit();

            String default_url = preferences.getString("default_url", null);
            String default_imgs_path = preferences.getString("default_imgs_path", null);
            // The two bases are set together. If either is missing, both are reset to the built-in
            // values, overwriting the one that was present.
            if (default_url == null || default_imgs_path == null) {
                default_url = "https://www.backend.example/api-secure/";
                default_imgs_path = "https://www.backend.example/wpm/docs/images/";
                prefsEditor.putString("default_url", default_url);
                prefsEditor.putString("default_imgs_path", default_imgs_path);
                prefsEditor.commit();
            }

            // -1 is the default returned for a value never stored.
            int IDType = preferences.getInt("idType", -1);
            int IDDevice = preferences.getInt("idDevice", -1);
            // A failed registration stored 0, so it is tried again too.
            if (IDType == -1||IDDevice <= 0) {
                // The type id and type name are committed before the task starts, ahead of its
                // utils.getIDType and utils.getType calls.
                int idType = 2106;
                prefsEditor.putInt("idType", idType);
                prefsEditor.putString("type", "association");
                prefsEditor.commit();

                // A fresh random UUID string is made on each attempt, so a retry after a failure
                // registers a new identifier.
                String device = UUID.randomUUID() + "";
                // execute returns the task itself, which is kept for the Timer thread to wait on.
                registration = new RegisterDeviceBackendTask().execute(device);
            }

            // Start the main activity and close this splash screen after a delay.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The timer's thread, not the main one, waits for the registration.
                        // onPostExecute, which stores the id, is posted to the main thread before
                        // get() returns, so it runs before MainActivity starts.
                        if (registration != null) registration.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    // Reached even when the wait threw, so MainActivity opens with whatever id is
                    // stored; finish removes the splash from the back stack.
                    Intent mainIntent = new Intent().setClass(SplashScreenActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            };

            // Timer runs the task on its own background thread. The delay runs while any
            // registration above goes on.
            timer = new Timer();
            timer.schedule(task, SPLASH_SCREEN_DELAY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash destroyed before its delay, as on rotation, opens no MainActivity of its own.
        if (timer != null) timer.cancel();
    }

    /**
     * Posts the device registration and returns the backend's id, or 0 when the call fails or the
     * status is neither 200 nor 201.
     */
    private class RegisterDeviceBackendTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            int idDevice = 0;

            try {
                String device = params[0];
                
                int idType = utils.getIDType(SplashScreenActivity.this);
                int app_id = utils.getAppID(SplashScreenActivity.this);
                String type = utils.getType(SplashScreenActivity.this);
                
                HttpClient httpclient = new DefaultHttpClient();
                SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                // "devices" is appended to the stored base, which onCreate has already seeded
                // before starting this task.
                HttpPost httpost = new HttpPost(default_url + "devices");

                httpost.setHeader("Content-Type", "application/json");
                httpost.setHeader("Accept", "application/json");
                
                // The body holds the type id, the UUID passed in params, platform "Android", the
                // type name and the app id.
                JSONObject obj = new JSONObject();
                obj.put("idType", idType);
                obj.put("device", device);
                obj.put("platform", "Android");
                obj.put("type", type);
                obj.put("app_id", app_id);

                StringEntity se = new StringEntity(obj.toString(), "UTF-8");
                httpost.setEntity(se);

                HttpResponse response = httpclient.execute(httpost);
                
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        // A 200 or 201 reply must carry an integer "id"; if it does not, getInt
                        // throws and the handlers below leave 0.
                        idDevice = jsonObject.getInt("id");
                        break;
                    default:
                        break;
                }
            } catch (MalformedURLException ex) {
                // All three handlers log at SEVERE and fall through to return 0. The narrower
                // exception types come first, as Java requires for subclasses.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }

            return idDevice;
        }

        @Override
        protected void onPostExecute(Integer idDevice) {
            SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // commit writes to storage before returning. A 0 result is written as is, replacing
            // any earlier value.
            prefsEditor.putInt("idDevice", idDevice);
            prefsEditor.commit();

        }
    }
}
