package com.selbetia.passconnect.ui;

import android.view.View;

import com.selbetia.toolkit.views.iM3MonthYearPickerDialog;

import java.util.Calendar;

/**
 * Opens the month/year picker for the card's expiry date, starting at the date already picked or
 * else at this month. ExpDatePickerListener stores the choice.
 */
class ExpDateClickListener implements View.OnClickListener {
    final GiftPurchaseSenderActivity activity;

    ExpDateClickListener(GiftPurchaseSenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Calendar date = Calendar.getInstance();
        if (activity.expDate != null) {
            date.setTime(activity.expDate);
        }
        new iM3MonthYearPickerDialog(activity, new ExpDatePickerListener(this), date.get(Calendar.YEAR), date.get(Calendar.MONTH)).show();
    }
}
