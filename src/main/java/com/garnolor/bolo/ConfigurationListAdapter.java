/*
 * Drives an expandable list in which each group is a category and each child is one of its
 * subcategories, with a toggle on each row bound to the enabled flag of that model object. On API
 * 14 and later the toggle is a Switch; on earlier versions it is a CheckBox. Changing a group
 * toggle sets the category and all its subcategories, updates the visible child toggles of that
 * category, and posts the new state to the server. Changing a child toggle sets only that
 * subcategory and posts it. NotifyCategoryTask and NotifySubcategoryTask send the requests, using
 * the base URL from shared preferences and the device id from Utils. The adapter modifies the
 * Category objects it was given.
 */
package com.garnolor.bolo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.garnolor.model.Category;
import com.garnolor.model.Subcategory;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ConfigurationListAdapter extends BaseExpandableListAdapter {

    private Context ctx;
    private List<Category> categories;
    /**
     * Kept so that the group toggle listeners can walk the rows currently on screen and update
     * child toggles in place.
     */
    private ExpandableListView expandableListView;
    /**
     * Supplies the device id for both notify tasks.
     */
    private Utils utils;

    public ConfigurationListAdapter(Context context, ExpandableListView expandableListView, List<Category> categories) {
        this.ctx = context;
        this.categories = categories;
        this.expandableListView = expandableListView;
        this.utils = new Utils(ctx);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getSubcategories().get(childPosition);
    }

    /**
     * A child's id is its index within its group, so the first subcategory of every category has
     * id 0; getGroupId likewise returns the position.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categories.get(groupPosition).getSubcategories().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Group toggle for the CheckBox variant. A click listener runs only on user clicks, so the
     * setChecked calls in getGroupView never send requests.
     */
    private void addClickListenerCheckbox1(View view, final int position) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean checked = ((CheckBox)view).isChecked();
                categories.get(position).setEnabled(checked);
                for(Subcategory subcat : categories.get(position).getSubcategories()) {
                    subcat.setEnabled(checked);
                }
                // Only rows on screen exist as child views of the list, so only those are updated
                // here; rows scrolled off screen read the new state from the model when
                // getChildView binds them. For example, first 5 and last 12 give numVisibleItems
                // 7, and i runs from 0 to 7, covering all 8 visible rows.
                int firstPos = expandableListView.getFirstVisiblePosition();
                int lastPos = expandableListView.getLastVisiblePosition();
                int numVisibleItems = lastPos - firstPos;
                for(int i = 0; i <= numVisibleItems; i++) {
                    View v = expandableListView.getChildAt(i);
                    // Child rows carry their parent category's id under TAG_POS_PARENT, and group
                    // rows never set it, so only this category's subcategory rows match. Checking
                    // or unchecking their boxes fires each child's own listener, which also posts
                    // that subcategory's new state whenever it changes.
                    if(v != null && v.getTag(R.id.TAG_POS_PARENT) != null && (Integer) v.getTag(R.id.TAG_POS_PARENT) == categories.get(position).getId()) {
                        CheckBox ch2 = (CheckBox) v.findViewById(R.id.checkbox2);
                        if(ch2 != null) {
                            ch2.setChecked(checked);
                        }
                    }
                }
                // The request carries the category id together with 1 for checked or 0 for
                // unchecked.
                if(checked) {
                    new NotifyCategoryTask().execute(new Integer[]{categories.get(position).getId(), 1});
                } else {
                    new NotifyCategoryTask().execute(new Integer[]{categories.get(position).getId(), 0});
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void addCheckedChangeListenerSW1(Switch sw, final int position) {
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                categories.get(position).setEnabled(checked);
                for(Subcategory subcat : categories.get(position).getSubcategories()) {
                    subcat.setEnabled(checked);
                }
                int firstPos = expandableListView.getFirstVisiblePosition();
                int lastPos = expandableListView.getLastVisiblePosition();
                int numVisibleItems = lastPos - firstPos;
                for(int i = 0; i <= numVisibleItems; i++) {
                    View v = expandableListView.getChildAt(i);
                    if(v != null && v.getTag(R.id.TAG_POS_PARENT) != null && (Integer) v.getTag(R.id.TAG_POS_PARENT) == categories.get(position).getId()) {
                        Switch sw2 = (Switch) v.findViewById(R.id.switch2);
                        if(sw2 != null) {
                            sw2.setChecked(checked);
                        }
                    }
                }
                if(checked) {
                    new NotifyCategoryTask().execute(new Integer[]{categories.get(position).getId(), 1});
                } else {
                    new NotifyCategoryTask().execute(new Integer[]{categories.get(position).getId(), 0});
                }
            }
        });
    }

    /**
     * Child toggle: it updates only this subcategory's flag and posts its id with 1 or 0, leaving
     * the category's own flag unchanged.
     */
    private void addCheckedChangeListenerCheckbox2(CheckBox ch, final int parentPosition, final int childPosition) {
        ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked) {
                    categories.get(parentPosition).getSubcategories().get(childPosition).setEnabled(true);
                    new NotifySubcategoryTask().execute(new Integer[]{categories.get(parentPosition).getSubcategories().get(childPosition).getId(), 1});
                } else {
                    categories.get(parentPosition).getSubcategories().get(childPosition).setEnabled(false);
                    new NotifySubcategoryTask().execute(new Integer[]{categories.get(parentPosition).getSubcategories().get(childPosition).getId(), 0});
                }
            }
        });
    }

    /**
     * Switch counterpart of addCheckedChangeListenerCheckbox2, with the same model update and
     * request.
     */
    private void addCheckedChangeListenerSW2(Switch sw, final int parentPosition, final int childPosition) {
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked) {
                    categories.get(parentPosition).getSubcategories().get(childPosition).setEnabled(true);
                    new NotifySubcategoryTask().execute(new Integer[]{categories.get(parentPosition).getSubcategories().get(childPosition).getId(), 1});
                } else {
                    categories.get(parentPosition).getSubcategories().get(childPosition).setEnabled(false);
                    new NotifySubcategoryTask().execute(new Integer[]{categories.get(parentPosition).getSubcategories().get(childPosition).getId(), 0});
                }
            }
        });
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled group row is rebound completely below, toggle included, because it may last
        // have shown another category.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.configuration_group_cell, parent, false);
        }
        ImageView ivCategory = (ImageView)convertView.findViewById(R.id.ivCategory);
        TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
        TextView tvNumSubcategories = (TextView)convertView.findViewById(R.id.tvNumSubcategories);
        // The icon is sent as Base64 text.
        byte[] decodedByte = Base64.decode(categories.get(position).getIconApp(), Base64.DEFAULT);
        ivCategory.setImageBitmap(BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length));
        tvName.setText(categories.get(position).getName().trim());
        tvNumSubcategories.setText(String.valueOf(categories.get(position).getSubcategories().size()) + " subcategorías");

        // The Switch is used only from API 14 on; older devices use the CheckBox found in the same
        // inflated row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Switch sw1 = (Switch)convertView.findViewById(R.id.switch1);
            // Clearing the listener first stops setChecked on a recycled row from firing the
            // listener of the category it showed before and posting a change the user never made.
            sw1.setOnCheckedChangeListener(null);
            if(categories.get(position).isEnabled()) {
                sw1.setChecked(true);
            } else {
                sw1.setChecked(false);
            }
            addCheckedChangeListenerSW1(sw1, position);
        } else {
            CheckBox ch1 = (CheckBox) convertView.findViewById(R.id.checkbox1);
            ch1.setOnCheckedChangeListener(null);
            if (categories.get(position).isEnabled()) {
                ch1.setChecked(true);
            } else {
                ch1.setChecked(false);
            }
            // The CheckBox's earlier click listener is replaced here; the setChecked calls above
            // never trigger it.
            addClickListenerCheckbox1(ch1, position);
        }

        // TAG_ID holds the category id. The toggle code matches rows only by TAG_POS_PARENT, which
        // group rows never set.
        convertView.setTag(R.id.TAG_ID, categories.get(position).getId());
        return convertView;
    }


    @Override
    public View getChildView(final int parentPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.configuration_child_cell, parent, false);
        }
        TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
        tvName.setText(categories.get(parentPosition).getSubcategories().get(childPosition).getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Switch sw2 = (Switch)convertView.findViewById(R.id.switch2);
            // Same reset as in getGroupView, so that binding a reused child row does not post a
            // request for the subcategory it showed before.
            sw2.setOnCheckedChangeListener(null);
            if(categories.get(parentPosition).getSubcategories().get(childPosition).isEnabled()) {
                sw2.setChecked(true);
            } else {
                sw2.setChecked(false);
            }
            addCheckedChangeListenerSW2(sw2, parentPosition, childPosition);
        } else {
            CheckBox ch2 = (CheckBox) convertView.findViewById(R.id.checkbox2);
            ch2.setOnCheckedChangeListener(null);
            if(categories.get(parentPosition).getSubcategories().get(childPosition).isEnabled()) {
                ch2.setChecked(true);
            } else {
                ch2.setChecked(false);
            }
            addCheckedChangeListenerCheckbox2(ch2, parentPosition, childPosition);
        }
        convertView.setTag(R.id.TAG_ID, categories.get(parentPosition).getSubcategories().get(childPosition).getId());
        // This tag holds the parent category's id, not its position, and the group toggles compare
        // it with getId.
        convertView.setTag(R.id.TAG_POS_PARENT, categories.get(parentPosition).getId());
        return convertView;
    }



    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Posts one category's state: params[0] is the category id and params[1] is 1 or 0. The
     * response is not read and any exception is only printed, so the toggle stays changed locally
     * even if the request fails.
     */
    private class NotifyCategoryTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                int idCategory = params[0];
                int state = params[1];
                int idDevice = utils.getIDDevice(ctx);
                HttpClient httpclient = new DefaultHttpClient();
                SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                // For example, enabling category 7 from device 42 posts to default_url +
                // "categorias/7" with idDevice 42 and value 1 in the JSON body.
                HttpPost httppost = new HttpPost(default_url + "categorias/" + idCategory);
                httppost.setHeader("Content-Type", "application/json");
                httppost.setHeader("Accept", "application/json");
                JSONObject obj = new JSONObject();
                obj.put("idDevice", idDevice);
                obj.put("value", state);
                // The body is sent as UTF-8 JSON text to match the Content-Type header.
                httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
                httpclient.execute(httppost);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Works like NotifyCategoryTask, but sends the subcategory id under the "subcategorias/" path;
     * the response is likewise ignored and failures are only printed.
     */
    private class NotifySubcategoryTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                int idSubcategory = params[0];
                int state = params[1];
                int idDevice = utils.getIDDevice(ctx);
                HttpClient httpclient = new DefaultHttpClient();
                SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE);
                String default_url = prefs.getString("default_url", null);
                HttpPost httppost = new HttpPost(default_url + "subcategorias/" + idSubcategory);
                httppost.setHeader("Content-Type", "application/json");
                httppost.setHeader("Accept", "application/json");
                JSONObject obj = new JSONObject();
                obj.put("idDevice", idDevice);
                obj.put("value", state);
                httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
                httpclient.execute(httppost);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }



}
