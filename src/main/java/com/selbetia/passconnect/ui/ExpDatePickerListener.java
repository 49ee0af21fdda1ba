/*
 * Takes the month and year picked in the expiry dialog, stores the first day of that month on the
 * purchase activity, and shows it in the expiry field as MM/yy.
 */
package com.selbetia.passconnect.ui;

import com.selbetia.toolkit.views.iM3MonthYearPicker;
import com.selbetia.toolkit.views.iM3MonthYearPickerDialog;

import java.util.Calendar;

class ExpDatePickerListener implements iM3MonthYearPickerDialog.OnDateSetListener {
    final ExpDateClickListener outer;

    ExpDatePickerListener(ExpDateClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onDateSet(iM3MonthYearPicker view, int year, int monthOfYear) {
        Calendar date = Calendar.getInstance();
        // Sets day 1 at midnight but leaves the milliseconds from getInstance, so the stored
        // instant can be up to a second past midnight.
        date.set(year, monthOfYear, 1, 0, 0, 0);
        outer.activity.expDate = date.getTime();
        outer.activity.expDateField.setText(GiftPurchaseSenderActivity.expDateFormat.format(outer.activity.expDate));
    }
}
