/*
 * A form spinner that builds its own list of countries and refuses any adapter set from outside.
 * Position 0 holds a null entry that acts as a placeholder. It is followed by each Locale key of
 * LocaleData.STATES_BY_COUNTRY, in the map's iteration order. The adapter shows the placeholder
 * with a label in a light color in the closed spinner and with an empty-spinner string in the
 * drop-down list. Each country appears under its display name.
 */
package com.selbetia.passconnect.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.constants.LocaleData;
import com.selbetia.toolkit.ui.form.iM3SimpleFormSpinner;

import java.util.Locale;

public class CountrySpinner extends iM3SimpleFormSpinner
{
	public CountrySpinner(Context context)
	{
		super(context);
		// Every constructor builds the adapter, whichever one inflation or code calls.
		setupAdapter(context);
	}

	public CountrySpinner(Context context, int mode)
	{
		super(context, mode);
		setupAdapter(context);
	}

	public CountrySpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupAdapter(context);
	}

	public CountrySpinner(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setupAdapter(context);
	}

	public CountrySpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setupAdapter(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CountrySpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode)
	{
		super(context, attrs, defStyleAttr, defStyleRes, mode);
		setupAdapter(context);
	}

	private void setupAdapter(Context context)
	{
		Adapter adapter = new Adapter(context);
		// The null entry at position 0 stands for "no country chosen".
		adapter.add(null);
		for(Locale locale : LocaleData.STATES_BY_COUNTRY.keySet())
		{
			adapter.add(locale);
		}
		// super is required here, because the overridden setAdapter throws.
		super.setAdapter(adapter);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		// This keeps the country list and its null placeholder from being replaced.
		throw new UnsupportedOperationException("I've got my own adapter.");
	}

	public static class Adapter extends ArrayAdapter<Locale>
	{
		public Adapter(Context context)
		{
			super(context, R.layout.profile_edit_spinner_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view;
			// A recycled row is reused, and only its text and color change.
			if(convertView == null)
			{
				view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.profile_edit_spinner_item, parent, false);
			}
			else
			{
				view = (TextView) convertView;
			}
			Locale item = getItem(position);
			if(item == null)
			{
				view.setText(R.string.edit_profile_label_country);
				// The placeholder row gets the light color, and real countries get the dark color
				// below, because a recycled view keeps whatever color it had before.
				view.setTextColor(getContext().getResources().getColor(R.color.text_lightest));
			}
			else
			{
				// getDisplayCountry gives the country name in the device's default locale.
				view.setText(item.getDisplayCountry());
				view.setTextColor(getContext().getResources().getColor(R.color.text_dark));
			}
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			TextView view;
			if(convertView == null)
			{
				view = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}
			else
			{
				view = (TextView) convertView;
			}
			Locale item = getItem(position);
			if(item == null)
			{
				view.setText(getContext().getString(R.string.edit_profile_empty_spinner));
			}
			else
			{
				view.setText(item.getDisplayCountry());
			}
			return view;
		}
	}
}
