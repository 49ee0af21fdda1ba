/*
 * A form spinner listing the states of one country, starting with only a null placeholder.
 * setCountryAndState refills the list from LocaleData.STATES_BY_COUNTRY. It enables the spinner
 * only when the country has a states entry, selects the matching state, and records the country
 * for getCountry. The adapter shows the placeholder with a light label in the closed spinner and
 * an empty-spinner string in the drop-down list.
 */
package com.selbetia.passconnect.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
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

public class StateSpinner extends iM3SimpleFormSpinner
{
	/**
	 * The country given to the last setCountryAndState call, or null before any call.
	 */
	private Locale country;

	public StateSpinner(Context context)
	{
		super(context);
		setupAdapter(context);
	}

	public StateSpinner(Context context, int mode)
	{
		super(context, mode);
		setupAdapter(context);
	}

	public StateSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupAdapter(context);
	}

	public StateSpinner(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setupAdapter(context);
	}

	public StateSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setupAdapter(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public StateSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode)
	{
		super(context, attrs, defStyleAttr, defStyleRes, mode);
		setupAdapter(context);
	}

	private void setupAdapter(Context context)
	{
		Adapter adapter = new Adapter(context);
		// Until setCountryAndState runs, the only entry is the null placeholder.
		adapter.add(null);
		super.setAdapter(adapter);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		// This keeps the state list managed only through setCountryAndState.
		throw new UnsupportedOperationException("I've got my own adapter.");
	}

	public Locale getCountry()
	{
		return country;
	}

	public void setCountryAndState(@Nullable Locale country, @Nullable String state)
	{
		Adapter adapter = (Adapter) getAdapter();
		// The list is rebuilt from scratch, so the states of the previous country don't remain.
		adapter.clear();
		adapter.add(null);
		String[] states = LocaleData.STATES_BY_COUNTRY.get(country);
		int selectedPosition = 0;
		if(states != null)
		{
			setEnabled(true);
			for(int i = 0; i < states.length; i++)
			{
				adapter.add(states[i]);
				if(states[i].equalsIgnoreCase(state))
				{
					// The placeholder shifts every state down by one. For states {"A","B","C"} and
					// state "b", the match is at i=1, so position 2 is selected. If more than one
					// entry matches, the last one wins.
					selectedPosition = i + 1;
				}
			}
		}
		else
		{
			// With no states entry the spinner is disabled, leaving only the placeholder at
			// position 0.
			setEnabled(false);
		}
		// If state is null or not found, position 0, the placeholder, is selected.
		setSelection(selectedPosition);
		this.country = country;
	}

	public static class Adapter extends ArrayAdapter<String>
	{
		public Adapter(Context context)
		{
			super(context, R.layout.profile_edit_spinner_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view;
			if(convertView == null)
			{
				view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.profile_edit_spinner_item, parent, false);
			}
			else
			{
				view = (TextView) convertView;
			}
			String item = getItem(position);
			if(item == null)
			{
				view.setText(R.string.edit_profile_label_state);
				// The placeholder row gets the light color, and real states get the dark color
				// below, because a recycled view keeps whatever color it had before.
				view.setTextColor(getContext().getResources().getColor(R.color.text_lightest));
			}
			else
			{
				view.setText(item);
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
			String item = getItem(position);
			if(item == null)
			{
				view.setText(getContext().getString(R.string.edit_profile_empty_spinner));
			}
			else
			{
				view.setText(item);
			}
			return view;
		}
	}
}
