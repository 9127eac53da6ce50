package com.garnolor.bolo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garnolor.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen. Its content starts as OffersListFragment; the drawer switches it to the last-chance
 * offers, the categories configuration or a category's subcategories.
 */
public class MainActivity extends ActionBarActivity {

    private Utils utils;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    /**
     * The drawer rows: the three fixed screens, then the categories loaded from the server.
     */
    private List<Object> drawerItems = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        utils = new Utils(this);

        drawerItems.add(getString(R.string.nearby_offers));
        drawerItems.add(getString(R.string.last_offers));
        drawerItems.add(getString(R.string.my_categories));
        drawerList = (ListView) findViewById(R.id.drawerList);
        drawerList.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, drawerItems));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showContent(position);
                drawerLayout.closeDrawers();
            }
        });

        // Each fragment shows its own retry panel when offline; the drawer's panel stands for the
        // categories that could not be loaded.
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
            new RetrieveCategoriesTask().execute();
        }

        if (savedInstanceState == null) {
            showContent(0);
        }
    }

    /**
     * Replaces the content with the screen of the drawer row at this position.
     */
    private void showContent(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new OffersListFragment();
                break;
            case 1:
                fragment = new LastOffersListFragment();
                break;
            case 2:
                fragment = new ConfigurationFragment();
                break;
            default:
                fragment = new SubcategoriesListFragment();
                Bundle args = new Bundle();
                args.putInt("id", ((Category) drawerItems.get(position)).getId());
                fragment.setArguments(args);
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        setTitle(drawerItems.get(position).toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from LoginActivity the session may have changed.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        if (prefs.getString("token", null) != null) {
            getMenuInflater().inflate(R.menu.menu_main2, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_login:
                startActivity(new Intent(this, LoginActivity.class));
                return true;
            case R.id.action_myoffers:
                startActivity(new Intent(this, MyOffersActivity.class));
                return true;
            case R.id.action_add:
                startActivity(new Intent(this, NewOfferActivity.class));
                return true;
            case R.id.action_logout:
                utils.logoutDevice();
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the top-level categories into the drawer.
     */
    class RetrieveCategoriesTask extends AsyncTask<String, Void, List<Category>> {

        @Override
        protected List<Category> doInBackground(String... params) {
            List<Category> categories = new ArrayList<Category>();
            try {
                HttpClient httpclient = new DefaultHttpClient();
                SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                HttpGet httpget = new HttpGet(default_url + "categorias");
                httpget.setHeader("Content-Type", "application/json");
                httpget.setHeader("Accept", "application/json");
                HttpResponse response = httpclient.execute(httpget);

                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
                        JSONArray jsonCategories = jsonObject.getJSONArray("categorias");
                        for (int i = 0; i < jsonCategories.length(); i++) {
                            JSONObject jsonCategory = jsonCategories.getJSONObject(i);
                            Category category = new Category();
                            category.setId(jsonCategory.getInt("cod"));
                            category.setName(jsonCategory.getString("nombre"));
                            categories.add(category);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return categories;
        }

        @Override
        protected void onPostExecute(List<Category> categories) {
            drawerItems.addAll(categories);
            ((ArrayAdapter<?>) drawerList.getAdapter()).notifyDataSetChanged();
        }
    }
}
