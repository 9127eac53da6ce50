package com.garnolor.bolo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * A company logs in with its e-mail and password. On success the session (token, refresh_token
 * and cod_emp) is stored and the screen closes.
 */
public class LoginActivity extends ActionBarActivity {

    private EditText etEmail;
    private EditText etPassword;
    private LinearLayout progressBarContainer;
    private Utils utils;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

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
            LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
            noConnectionLayout.setVisibility(View.VISIBLE);
            noConnectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (utils.isConnected()) {
                        Intent intent = getIntent();
                        startActivity(intent);
                        finish();
                    }
                }
            });
        } else {
            progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
            etEmail = (EditText) findViewById(R.id.etEmail);
            etPassword = (EditText) findViewById(R.id.etPassword);
            Button btnLogin = (Button) findViewById(R.id.btnLogin);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressBarContainer.setVisibility(View.VISIBLE);
                    new LoginTask().execute(etEmail.getText().toString().trim(), etPassword.getText().toString());
                }
            });
        }
    }

    /**
     * Posts the credentials with the device id. Returns true once the session is stored.
     */
    class LoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(prefs.getString("default_url", null) + "login");
                httppost.setHeader("Content-Type", "application/json");
                httppost.setHeader("Accept", "application/json");

                JSONObject obj = new JSONObject();
                obj.put("email", params[0]);
                obj.put("password", params[1]);
                obj.put("idDevice", utils.getIDDevice(LoginActivity.this));
                httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
                        if (jsonObject.getInt("error") == 0) {
                            prefs.edit()
                                    .putString("token", jsonObject.getString("token"))
                                    .putString("refresh_token", jsonObject.getString("refresh_token"))
                                    .putInt("cod_emp", jsonObject.getInt("cod_emp"))
                                    .commit();
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean loggedIn) {
            progressBarContainer.setVisibility(View.GONE);
            if (loggedIn) {
                finish();
            } else {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.dialog_login_error_title)
                        .setMessage(R.string.dialog_login_error_message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }
}
