/*
 * Turns a list of Offer objects into list rows showing each offer's picture, name and how long it
 * stays valid. The constructor copies the given offers into the public offers list, which getCount
 * and getView read and which the activity edits when deleting. getView recycles rows through a
 * ViewHolder stored as the row's tag. It loads the picture with Glide from either an absolute URL
 * or a stored base path, and turns the time left before the end date into Spanish text chosen by
 * how far off that date is.
 */
package com.garnolor.bolo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garnolor.model.Offer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyOffersListAdapter extends ArrayAdapter<Offer> {

    private Context mContext;
    private Activity mActivity;
    private LayoutInflater inflater;
    /**
     * Spanish month names, indexed by Calendar.MONTH, which runs from 0 for January to 11.
     */
    private String [] months = {"Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio", "Agosto","Septiembre","Octubre","Noviembre","Diciembre"};
    /**
     * Kept apart from the list passed to the superclass. addAll fills it in the constructor, and
     * getCount and getView read their rows from it.
     */
    public List<Offer> offers = new ArrayList<Offer>();

    public MyOffersListAdapter(Activity act,Context context, List<Offer> objects) {
        super(context, R.layout.offer_custom_cell, objects);
        offers.addAll(objects);
        mContext  = context;
        mActivity = act;
    }
    public int getCount() {
        return offers.size();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(2);
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // views are looked up once and kept in the holder.
        if (convertView == null) {
            holder = new ViewHolder();
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.my_offer_custom_cell, null);

            holder.ivOffer = (ImageView)convertView.findViewById(R.id.ivOffer);
            holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
            holder.tvTimeLeft = (TextView)convertView.findViewById(R.id.tvTimeLeft);
            // Captured before anything can recolour the view.
            holder.timeLeftColors = holder.tvTimeLeft.getTextColors();

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }
        holder.position = position;

        holder.tvName.setText(offers.get(position).getName());

        //image
		holder.ivOffer.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image));
		if(offers.get(position).getPicture().startsWith("http://") || offers.get(position).getPicture().startsWith("https://")){
            Glide.with(mContext)
                    .load(offers.get(position).getPicture())
                    .centerCrop()
                    .placeholder(R.drawable.no_image)
                    .crossFade()
                    .into(holder.ivOffer);



		}else{
            SharedPreferences prefs  = mContext.getSharedPreferences(
                    mContext.getString(R.string.prefs_name),
                    Context.MODE_PRIVATE);
            String default_imgs_path = prefs.getString("default_imgs_path", null);
			Glide.with(mContext).load(default_imgs_path + offers.get(position).getPicture())
                    .centerCrop()
                    .placeholder(R.drawable.no_image)
                    .crossFade()
                    .into(holder.ivOffer);
		}

        // Obtenemos el tiempo de caducidad de la oferta
        Date dateTo = offers.get(position).getDateTo();
        Date now = new Date();
        // diff is in milliseconds and negative once the offer has ended. Minutes and hours are
        // remainders, and days are whole days. For example, 90 minutes left gives minutes 30,
        // hours 1 and days 0, which shows "Quedan 1h 30m".
        long diff = dateTo.getTime() - now.getTime();
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        int diffDays = (int) (diff / (24 * 60 * 60 * 1000));

        String timeLeft;
        // A reused row may have been drawn red for an expired offer, so the others get the
        // layout's colour back.
        holder.tvTimeLeft.setTextColor(holder.timeLeftColors);
        // Expiry is tested on diff itself, because diffDays truncates toward zero and is 0 on both
        // sides of the end.
        if (diff < 0){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateTo);
            // Calendar.MONTH counts from 0, hence the +1 in the day/month/year text.
            timeLeft = "Oferta caducada el " + calendar.get(Calendar.DAY_OF_MONTH)
                    + "/" + (calendar.get(Calendar.MONTH)+1) + "/" + calendar.get(Calendar.YEAR);
            holder.tvTimeLeft.setTextColor(Color.rgb(255,0,0));
        }else if (diffDays < 3) {
            // With 2 days 5 hours 7 minutes left this shows Quedan 2d 5h 7m. With 0 days it drops
            // the days, and with 0 hours as well it shows only minutes, such as Quedan 45m.
            if (diffDays > 0) timeLeft = "Quedan " + diffDays + "d " + diffHours + "h " + diffMinutes + "m";
            else if (diffHours > 0) timeLeft = "Quedan " + diffHours + "h " + diffMinutes + "m";
            else timeLeft = "Quedan " + diffMinutes + "m";
        }else if (diffDays < 30) {
            // < 1 mes
            timeLeft = "Quedan " + diffDays + " d&iacute;as";
        }else if (diffDays < 180){
            // < 6 meses
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateTo);
            // months is indexed directly by the zero-based month, so there is no +1 here.
            timeLeft = "V&aacute;lido hasta el " + calendar.get(Calendar.DAY_OF_MONTH)
                    + " de " + months[calendar.get(Calendar.MONTH)];
        }else{
            // When the end is 180 or more days away, no date is shown.
            timeLeft = "Oferta activa";
        }
        // Texts carry HTML entities such as &iacute;, so they go through Html.fromHtml.
        if(!timeLeft.equals(null))
        holder.tvTimeLeft.setText(Html.fromHtml(timeLeft));

        return convertView;
    }
    static class ViewHolder {
        ImageView ivOffer;
        TextView tvName;
        TextView tvTimeLeft;
        ColorStateList timeLeftColors;
        int position;
    }
}
