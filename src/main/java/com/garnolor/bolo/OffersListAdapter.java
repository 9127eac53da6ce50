/*
 * Draws each offer row from the adapter's own copy of the list. A row shows the name, the original
 * price struck through beside the offer price and discount, and the seller in capitals. It also
 * shows a time-left text chosen by how far off the end date is, the distance in km, and an image
 * loaded by Glide. Rows are recycled through a ViewHolder kept in the view tag, so every branch
 * sets each varying view state again.
 */
package com.garnolor.bolo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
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

public class OffersListAdapter extends ArrayAdapter<Offer> {
	/**
	 * Copy made at construction; getView reads rows from this copy, not from the list held by the
	 * superclass.
	 */
	private List<Offer> offers = new ArrayList<Offer>();
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Spanish month names indexed by Calendar.MONTH, where 0 is January.
	 */
	private String[] months = { "Enero", "Febrero", "Marzo", "Abril", "Mayo",
			"Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre",
			"Diciembre" };

	public OffersListAdapter(Context context, List<Offer> objects) {
		super(context, R.layout.offer_custom_cell, objects);
		this.offers.addAll(objects);
		this.mContext = context;
	}

	/**
	 * Cached child views of one row, stored in its tag; timeLeftColors keeps the layout's original
	 * colour for the time text.
	 */
	static class ViewHolder {
		int position;
		ImageView ivOffer;
		TextView tvName;
		TextView tvPrice;
		TextView tvPriceOffer;
		TextView tvDistance;
		TextView tvTimeLeft;
		TextView tvSeller;
		TextView tvDiscount;
		ColorStateList timeLeftColors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Currency format for the device locale, built on each call, with at most two decimals.
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
		nf.setMaximumFractionDigits(2);
		if (convertView == null) {
			holder = new ViewHolder();
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the root layout params from the XML are not applied.
			convertView = inflater.inflate(R.layout.offer_custom_cell, null);
			holder.ivOffer = (ImageView) convertView.findViewById(R.id.ivOffer);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			holder.tvPriceOffer = (TextView) convertView.findViewById(R.id.tvPriceOffer);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
			holder.tvTimeLeft = (TextView) convertView.findViewById(R.id.tvTimeLeft);
			holder.timeLeftColors = holder.tvTimeLeft.getTextColors();
			holder.tvSeller = (TextView) convertView.findViewById(R.id.tvSeller);
			holder.tvDiscount = (TextView) convertView.findViewById(R.id.tvDiscount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.position = position;
		holder.tvName.setText(offers.get(position).getName());
		// A price of exactly 0.0 marks a promotion row, which shows no price and no discount.
		if (offers.get(position).getPrice() == 0.0) {
			holder.tvPrice.setVisibility(View.GONE);
			holder.tvPriceOffer.setText("PROMOCIÓN");
			holder.tvDiscount.setVisibility(View.GONE);
		} else {
			holder.tvPrice.setVisibility(View.VISIBLE);
			holder.tvPrice.setText(nf.format(offers.get(position).getPrice()));
			// Sets the flag rather than adding it, replacing any other paint flags on this view.
			holder.tvPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.tvPriceOffer.setText(nf.format(offers.get(position)
					.getPriceOffer()));
			holder.tvDiscount.setVisibility(View.VISIBLE);
			holder.tvDiscount.setText(" (" + offers.get(position).getDiscount()
					+ "%)");
		}
		// Uppercased using the default locale.
		holder.tvSeller.setText(offers.get(position).getSeller().toUpperCase());

		// Show time left
		Date dateTo = offers.get(position).getDateTo();
		Date now = new Date();
		// Example: 2d 5h 30m ahead is 192,600,000 ms, giving minutes 30, hours 53 % 24 = 5 and
		// days 2. Days are whole days, as hours and minutes are, so 36h gives diffDays 1 with
		// diffHours 12.
		long diff = dateTo.getTime() - now.getTime();
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		int diffDays = (int) (diff / (24 * 60 * 60 * 1000));

		String timeLeft;
		// A reused row may have been drawn red for an expired offer, so the others get the
		// layout's colour back.
		holder.tvTimeLeft.setTextColor(holder.timeLeftColors);
		// The cases run in order: a past end date in red with its day/month/year; under 3 days as
		// d/h/m with leading zero units dropped; under 30 days as whole days, so 10 days gives
		// "Quedan 10 días"; under 180 days as day and month name; anything later as active.
		if (diff < 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateTo);
			timeLeft = "Oferta caducada el " + calendar.get(Calendar.DATE)
					+ "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
					+ calendar.get(Calendar.YEAR);
			holder.tvTimeLeft.setTextColor(Color.rgb(255, 0, 0));
		} else if (diffDays < 3) {
			if (diffDays > 0) {
				timeLeft = "Quedan " + diffDays + "d " + diffHours + "h "
						+ diffMinutes + "m";
			} else if (diffHours > 0) {
				timeLeft = "Quedan " + diffHours + "h " + diffMinutes + "m";
			} else {
				timeLeft = "Quedan " + diffMinutes + "m";
			}
		} else if (diffDays < 30) {
			timeLeft = "Quedan " + diffDays + " días";
		} else if (diffDays < 180) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateTo);
			timeLeft = "Válido hasta el " + calendar.get(Calendar.DATE)
					+ " de " + months[calendar.get(Calendar.MONTH)];
		} else {
			timeLeft = "Oferta activa";
		}
		if (!timeLeft.equals(null)) {
			holder.tvTimeLeft.setText(timeLeft);
		}

		// Distance and image
		holder.ivOffer.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image));
		holder.tvDistance.setText(String.valueOf(offers.get(position)
				.getDistance()) + " km");
		// http and https addresses load as they are; any other value is prefixed with the stored
		// default_imgs_path.
		if (offers.get(position).getPicture().startsWith("http://") || offers.get(position).getPicture().startsWith("https://") ) {
	        Glide.with(mContext)
		        .load(offers.get(position).getPicture())
		        .centerCrop()
		        .placeholder(R.drawable.no_image)
		        .crossFade()
		        .into(holder.ivOffer);
		} else {
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.prefs_name), Context.MODE_PRIVATE);
			String default_imgs_path = prefs.getString("default_imgs_path", null);
			Glide.with(mContext)
	        .load(default_imgs_path + offers.get(position).getPicture())
	        .centerCrop()
	        .placeholder(R.drawable.no_image)
	        .crossFade()
	        .into(holder.ivOffer);
		}
		
		return convertView;
	}
}
