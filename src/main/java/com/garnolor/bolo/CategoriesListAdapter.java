/*
 * Binds a list of categories to rows of the category cell layout, showing each name, its offer
 * count followed by " ofertas", and an icon. The constructor copies the given items into the
 * adapter's own list, and getView reads every row from that copy by position. Row views are
 * reused: the first inflation stores a ViewHolder in the view's tag, and later calls fetch it back
 * instead of looking the child views up again.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnolor.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoriesListAdapter extends ArrayAdapter<Category> {
    /**
     * Set lazily in getView, and only when a new row has to be inflated.
     */
    private LayoutInflater inflater;
    /**
     * A separate list, filled once in the constructor; rows are read from it rather than from the
     * list passed to the superclass.
     */
    private List<Category> categories = new ArrayList<Category>();
    private Context mContext;

    public CategoriesListAdapter(Context context, List<Category> categories) {
        super(context, R.layout.category_custom_cell, categories);
        this.categories.addAll(categories);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.category_custom_cell, null);

            holder.ivCategory = (ImageView) convertView.findViewById(R.id.ivCategory);
            holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
            holder.tvNumOffers = (TextView)convertView.findViewById(R.id.tvNumOffers);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        holder.tvName.setText(categories.get(position).getName());
        holder.tvNumOffers.setText(String.valueOf(categories.get(position).getNumOffers()) + " ofertas");
        // A Base64 icon string is decoded to bytes and then to a bitmap. Without an icon the
        // bullet drawable is set, so a reused row never keeps the previous category's image.
        if(categories.get(position).getIconApp() != null) {
            byte[] decodedByte = Base64.decode(categories.get(position).getIconApp(), Base64.DEFAULT);
            holder.ivCategory.setImageBitmap(BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length));
        }
        else {
            holder.ivCategory.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bullet));
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that each reuse skips findViewById; position is overwritten on
     * every bind.
     */
    static class ViewHolder {
        ImageView ivCategory;
        TextView tvName;
        TextView tvNumOffers;
        int position;
    }

}
