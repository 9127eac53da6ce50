/*
 * Shows the device's category and subcategory settings in an expandable list. When the view is
 * created, connectivity decides the path. Offline, a panel is shown whose tap relaunches the host
 * activity once a connection exists. Online, a progress bar is shown and RetrieveCategoriesTask
 * starts; it fetches and parses the device's categories off the main thread. Its onPostExecute
 * then either installs a ConfigurationListAdapter or shows a retry panel. Analytics start and stop
 * are reported from onStart and onStop.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.garnolor.model.Category;
import com.garnolor.model.Subcategory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationFragment extends Fragment {

    private LinearLayout progressBarContainer;
    private ExpandableListView expandableListView;
    /**
     * Created in onCreateView and used by the connectivity checks and by the background task to
     * read the device id, so it must exist before the task runs.
     */
    private Utils utils;
    /**
     * Replaced with a fresh list each time the task runs in the background.
     */
    private List<Category> categories = new ArrayList<Category>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View contentView = inflater.inflate(R.layout.config, container, false);
        utils = new Utils(getActivity().getApplicationContext());
        // Only one of the two panels is made visible here. The list view and progress container
        // are looked up only on the online path, and the task's callbacks rely on them being set.
        if(!utils.isConnected()) {
            LinearLayout noConnectionLayout = (LinearLayout) contentView.findViewById(R.id.noConnectionContainer);
            noConnectionLayout.setVisibility(View.VISIBLE);
            noConnectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(utils.isConnected()) {
                        // Relaunches the hosting activity with the intent that started it, so the
                        // screen is built again while connected.
                        Intent intent = getActivity().getIntent();
                        startActivity(intent);
                    }
                }
            });

        } else {
            progressBarContainer = (LinearLayout) contentView.findViewById(R.id.progressBarContainer);
            progressBarContainer.setVisibility(View.VISIBLE);

            expandableListView = (ExpandableListView) contentView.findViewById(R.id.expandableListView);
            new RetrieveCategoriesTask().execute();
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    /**
     * Downloads and parses in doInBackground off the main thread, then hands the result to
     * onPostExecute on the main thread.
     */
    class RetrieveCategoriesTask extends AsyncTask<String, Void, List<Category>> {

        @Override
        protected List<Category> doInBackground(String... params) {

            categories = new ArrayList<Category>();
            try {
                // The device id forms the end of the request path; for example, id 42 gives
                // default_url + "categorias/42". default_url comes from the app's shared
                // preferences and is read as null if it was never stored.
                int idDevice = utils.getIDDevice(getActivity());
                HttpClient httpclient = new DefaultHttpClient();
                SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.prefs_name),
                        Context.MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                HttpGet httpget = new HttpGet(default_url + "categorias/" + idDevice);
                httpget.setHeader("Content-Type", "application/json");
                httpget.setHeader("Accept", "application/json");

                HttpResponse response = httpclient.execute(httpget);
                int status = response.getStatusLine().getStatusCode();
                // Only 200 and 201 are parsed. Any other status is a failed load.
                switch (status) {
                    case 200:
                    case 201:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        // Category names come under "name" and subcategory names under "nombre",
                        // matching the keys the server sends. A missing key throws inside the
                        // loop.
                        JSONArray jsonCategories = jsonObject.getJSONArray("categories");

                        for(int i = 0; i < jsonCategories.length(); i++) {

                            Category category = new Category();
                            JSONObject jsonCategory = jsonCategories.getJSONObject(i);
                            // "cod" becomes the category id that the configuration list uses in
                            // its row tags and in the paths of its update requests.
                            category.setId(jsonCategory.getInt("cod"));
                            category.setName(jsonCategory.getString("name"));
                            category.setIconApp(jsonCategory.getString("icono_app"));

                            JSONArray jsonSubcategories = jsonCategory.getJSONArray("subcategories");
                            List<Subcategory> subcats = new ArrayList<Subcategory>();
                            for(int j = 0; j < jsonSubcategories.length(); j++) {
                                Subcategory subcat = new Subcategory();
                                JSONObject jsonSubcat = jsonSubcategories.getJSONObject(j);
                                subcat.setId(jsonSubcat.getInt("cod"));
                                subcat.setName(jsonSubcat.getString("nombre"));
                                // The server marks a subcategory as enabled with the integer 1;
                                // any other value counts as disabled.
                                subcat.setEnabled((jsonSubcat.getInt("enabled") == 1));
                                subcats.add(subcat);
                            }
                            category.setSubcategories(subcats);
                            // Counts the enabled subcategories so that the category is marked
                            // enabled only when all of them are. For example, 3 of 4 leaves the
                            // flag unset and 4 of 4 sets it. A category with no subcategories
                            // gives 0 == 0 and is marked enabled.
                            int subcatEnabled = 0;
                            for(int k = 0; k < subcats.size(); k++) {
                                if(subcats.get(k).isEnabled()) {
                                    subcatEnabled++;
                                }
                            }
                            if(subcatEnabled == subcats.size()) {
                                category.setEnabled(true);
                            }
                            // This adds to the fragment's field, so the list is stored on the
                            // fragment as well as returned.
                            categories.add(category);
                        }

                        break;
                    default:
                        return null;
                }

            } catch(Exception ex) {
                // Network and JSON failures are logged and, like a bad status, return null
                // rather than an empty or partial list.
                ex.printStackTrace();
                return null;
            }

            return categories;
        }

        @Override
        protected void onPostExecute(List<Category> categories) {
            // Any exception while updating the views is only printed, so it does not propagate out
            // of the callback.
            try {
                // A failed load shows the retry panel, whose tap loads the categories again.
                if (categories == null) {
                    progressBarContainer.setVisibility(View.GONE);
                    // The retry panel is fetched through getView, because the online path of
                    // onCreateView never looked it up.
                    final View retry = getView().findViewById(R.id.noConnectionContainer);
                    retry.setVisibility(View.VISIBLE);
                    retry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retry.setVisibility(View.GONE);
                            progressBarContainer.setVisibility(View.VISIBLE);
                            // A new task instance is needed for each attempt, and it reuses the
                            // same progress container and list view fields.
                            new RetrieveCategoriesTask().execute();
                        }
                    });
                    return;
                }
                // The adapter receives the application context, which it also uses to read
                // preferences and the device id for its own requests.
                expandableListView.setAdapter(new ConfigurationListAdapter(getActivity().getApplicationContext(), expandableListView, categories));
                progressBarContainer.setVisibility(View.GONE);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
