/*
 * Renders account rows for a list and reuses inflated rows through a view holder kept in each
 * row's tag. Each row shows the brand logo and a favorite marker, which appears only when
 * favorites are enabled and the account is among the application's favorites. Its subtitle is
 * either the distance from a caller-supplied location or a count of coupon templates. Setting the
 * location redraws every row.
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AccountArrayAdapter extends ArrayAdapter<PMAccount> {

	/**
	 * Caches the four child views so recycled rows skip repeated findViewById lookups.
	 */
	private class ViewHolder {
		final ImageView logo;
		final ImageView favorite;
		final TextView accountName;
		final TextView subtitle;
		
		public ViewHolder(ImageView logo, 
				ImageView favorite, 
				TextView accountName, 
				TextView subtitle) {
			
			this.logo = logo;
			this.favorite = favorite;
			this.accountName = accountName;
			this.subtitle = subtitle;
		}
	}
	
	/**
	 * Fixed at construction: true puts distance in the subtitle, false puts the coupon count
	 * there.
	 */
	private final boolean showDistance;
	private final boolean showFavorites;
	/**
	 * Last value given to setLocation; while null, distance subtitles stay blank.
	 */
	private Location location;
	
	public AccountArrayAdapter(Context context, boolean showDistance, boolean showFavorites) {
		super(context, R.layout.common_account_list_item);
		
		this.showDistance = showDistance;
		this.showFavorites = showFavorites;
	}
	
	public void setLocation(Location location) {
		this.location = location;
		// Redraws the rows so their distances use the new position.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.common_account_list_item, parent, false);
			
			holder = new ViewHolder(
					convertView.findViewById(R.id.img_logo), //logo
					convertView.findViewById(R.id.img_favorite), //favorite
					convertView.findViewById(R.id.text_account), //name
					convertView.findViewById(R.id.text_subtitle));
			
			convertView.setTag(holder);
		} else {
			// A recycled row still carries the holder stored when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		
		PMAccount account = getItem(position);
		
		// Reset first because a recycled row may still show or still load the previous account's
		// logo; only replaced when a URL is present.
		ImageLoader.getInstance().cancelDisplayTask(holder.logo);
		holder.logo.setImageResource(R.drawable.account_default);
		if(!TextUtils.isEmpty(account.getBrandImageUrl())) {
			ImageLoader.getInstance().displayImage(account.getBrandImageUrl(), holder.logo);
		}

		boolean isFavorite = false;

		// With favorites hidden, isFavorite stays false and the marker is set to GONE.
		if(showFavorites) {
			String[] favorites = MainApplication.getInstance().getFavorites();

			if (favorites != null) {
				for (String favoriteId : favorites) {
					// The account id is on the left of equals, so a null entry in favorites simply
					// fails to match.
					if (account.getAccountId().equals(favoriteId)) {
						isFavorite = true;
						break;
					}
				}
			}
		}
		
		if(isFavorite) {
			holder.favorite.setVisibility(View.VISIBLE);
		} else {
			holder.favorite.setVisibility(View.GONE);
		}
		
		holder.accountName.setText(account.getAccountName());
		if(showDistance) {
			if(location != null) {
				float[] results = new float[1];
				// Worked example: a result of 3218.68 meters divided by 1609.34 gives 2.0 for the
				// formatted string.
				Location.distanceBetween(
					location.getLatitude(), 
					location.getLongitude(), 
					account.getLatitude(), 
					account.getLongitude(), 
					results);
				// meters to miles
				holder.subtitle.setText(getContext().getString(R.string.account_details_miles_away, results[0] / 1609.34f));
			} else {
				// Cleared rather than left alone, because a recycled row may still show another
				// account's distance.
				holder.subtitle.setText("");
			}		
		} else {
			PMSearchPassTemplate[] templates = account.getTemplates();
			int couponCount = 0;
			
			// Only COUPON templates are counted; two coupons and one loyalty template give
			// couponCount 2.
			for (PMSearchPassTemplate template : templates) {
				if(template.getPassTemplateType() == PMTypes.PassType.COUPON) {
					couponCount++;
				}
			}
			
			StringBuilder subtitle = new StringBuilder();
			
			// With no coupons the builder stays empty, which clears any text left on a recycled
			// row.
			if(couponCount > 0) {
				subtitle.append(getContext().getResources().getQuantityString(R.plurals.account_details_coupons, couponCount, couponCount));
			}
			
			holder.subtitle.setText(subtitle);
		}
		
		return convertView;
	}
}
