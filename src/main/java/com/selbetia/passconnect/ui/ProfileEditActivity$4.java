package com.selbetia.passconnect.ui;

import android.view.View;
import android.widget.AdapterView;

import com.selbetia.passconnect.views.CountrySpinner;

import java.util.Locale;

class ProfileEditActivity$4 implements AdapterView.OnItemSelectedListener {
    final ProfileEditActivity activity;

    ProfileEditActivity$4(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
        // Maps the picked position to its Locale and reapplies that country's state list and
        // postal code input type. Selections made with setSelection land here too.
        Locale locale = ((CountrySpinner.Adapter)activity.countrySpinner.getAdapter()).getItem(i);
        activity.selectCountry(locale);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterview) {
    }
}
