/*
 * Lists the subcategories of one category and opens the offers of the one tapped. onCreateView
 * reads the category id from the fragment arguments and, when online, starts
 * RetrieveSubcategoriesTask, which posts the stored type to the backend with the device id in the
 * path. onPostExecute shows the parsed categories and stores them in the categories field.
 * onListItemClick indexes that field to build the URL it sends to OffersListActivity.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garnolor.model.Category;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubcategoriesListFragment extends ListFragment {

    private Context mContext;
    private List<Category> categories;
    private Utils utils;
    /**
     * Shown while loading and hidden when the fetch ends; it is only set on the connected path,
     * the only one that starts a fetch.
     */
    private LinearLayout progressBarContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View contentView = inflater.inflate(R.layout.subcategory_layout, container, false);

        utils = new Utils(mContext);

        if (!utils.isConnected()) {
            LinearLayout noConnectionLayout = (LinearLayout) contentView.findViewById(R.id.noConnectionContainer);
            noConnectionLayout.setVisibility(View.VISIBLE);

            // Tapping relaunches the hosting activity's intent once a connection is back; taps
            // while offline do nothing.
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

            // A missing "id" argument gives 0, which fetches the subcategories of category 0.
            int idCategory = getArguments().getInt("id", 0);

            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.prefs_name), Context.MODE_PRIVATE);
            String default_url = prefs.getString("default_url", null);

            // The task appends "/" and the device id. For category 7 and device 42, the request
            // goes to the base followed by "subcategorias/7/42".
            new RetrieveSubcategoriesTask().execute(default_url + "subcategorias/" + idCategory);
        }

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is what Utils and the preference reads in this fragment use.
        mContext = getActivity().getApplicationContext();
        // Each fetch fills a list of its own and hands it here with the adapter, so clicks index
        // into the rows shown by position.
        categories = new ArrayList<>();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent(getActivity().getApplicationContext(), OffersListActivity.class);

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        String default_url = prefs.getString("default_url", null);
        // The position indexes the list stored by onPostExecute, which matches the adapter's rows.
        // The subcategory id ends the offers URL, after "ofertas-categoria/".
        intent.putExtra("url", default_url + "ofertas-categoria/" + categories.get(position).getId());
        // The header text passed along is the adapter's item at the same position, turned into
        // text with toString.
        intent.putExtra("viewingText", getListAdapter().getItem(position).toString());
        startActivity(intent);
    }

    /**
     * Runs the request off the main thread and hands the parsed list to onPostExecute on it.
     */
    class RetrieveSubcategoriesTask extends AsyncTask<String, Void, List<Category>> {
        @Override
        protected List<Category> doInBackground(String... params) {
            // A local list shadowing the field, so the field changes only in onPostExecute on the
            // main thread.
            List<Category> categories = new ArrayList<>();
            try {
                int idType = utils.getIDType(getActivity());
                String type = utils.getType(getActivity());
                int idDevice = utils.getIDDevice(getActivity());

                // Unlike the offers request, this one puts the device id in the path, not in the
                // body.
                String url = params[0] + "/" + idDevice;
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);

                httppost.setHeader("Content-Type", "application/json");
                httppost.setHeader("Accept", "application/json");

                JSONObject obj = new JSONObject();
                obj.put("type", type);
                obj.put("idType", idType);

                StringEntity se = new StringEntity(obj.toString(), "UTF-8");
                httppost.setEntity(se);

                HttpResponse response = httpclient.execute(httppost);

                // Only 200 and 201 are parsed; any other status returns the empty list, so no rows
                // are shown.
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        JSONArray jsonCategories = jsonObject.getJSONArray("categories");
                        for (int i = 0; i < jsonCategories.length(); i++) {
                            Category category = new Category();
                            JSONObject jsonCategory = jsonCategories.getJSONObject(i);
                            // Each entry needs "cod", "nombre" and "numOfertas"; a missing or
                            // wrongly typed one throws a JSONException, which is logged below.
                            category.setId(jsonCategory.getInt("cod"));
                            category.setName(jsonCategory.getString("nombre"));
                            category.setNumOffers(jsonCategory.getInt("numOfertas"));
                            categories.add(category);
                        }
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

            // Any failure leaves the list with whatever was added before the failure.
            return categories;
        }

        @Override
        protected void onPostExecute(List<Category> categories) {
            try {
                // The adapter and the field are set from the same list, keeping clicks and rows
                // aligned.
                setListAdapter(new CategoriesListAdapter(getActivity(), categories));
                SubcategoriesListFragment.this.categories = categories;
                progressBarContainer.setVisibility(View.GONE);
            } catch (Exception ex) {
                // Exceptions are printed, such as getActivity() being null once the fragment is
                // detached. If the adapter step threw, the spinner stays visible.
                ex.printStackTrace();
            }
        }
    }
}
