/*
 * Supplies the drop-down rows of a category spinner and reuses a recycled row when one is given.
 * Each row's tag is set to the category id, and its style depends on isEnabled. Enabled entries
 * are clickable, bold italic and padded 40 pixels on the left. Other entries are not clickable,
 * plain and padded 80 pixels.
 */
package com.garnolor.bolo;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnolor.model.Category;

import java.util.List;

public class CategoriesSpinnerAdapter extends ArrayAdapter<Category> {

    private List<Category> categories;
    private Activity activity;

    public CategoriesSpinnerAdapter(Activity context, int simpleSpinnerItem, int row, List<Category> categories) {
        super(context, simpleSpinnerItem, row, categories);
        this.activity = context;
        // The list is kept by reference rather than copied, so drop-down rows read the same list
        // that was handed to the superclass.
        this.categories = categories;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.spinner_row_layout, null);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        convertView.setTag(categories.get(position).getId());
        tvName.setText((categories.get(position).getName()));
        // Both branches set clickability, typeface and padding, because a recycled row may still
        // carry the other style from its last use.
        if(categories.get(position).isEnabled()) {
            //Header
            convertView.setClickable(true);
            tvName.setTypeface(null, Typeface.BOLD_ITALIC);
            tvName.setPadding(40, 10, 10, 10);
        } else {
            convertView.setClickable(false);
            tvName.setTypeface(null, Typeface.NORMAL);
            tvName.setPadding(80, 10, 10, 10);
        }

        return convertView;
    }
}
