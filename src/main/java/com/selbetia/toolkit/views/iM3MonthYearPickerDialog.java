package com.selbetia.toolkit.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that picks a month and a year, such as a card's expiry, and hands them to its listener
 * when the user confirms.
 */
public class iM3MonthYearPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final iM3MonthYearPicker picker;
    private final OnDateSetListener listener;

    /** @param monthOfYear the month shown first, 0 for January. */
    public iM3MonthYearPickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear) {
        super(context);
        this.listener = listener;
        picker = new iM3MonthYearPicker(context, year, monthOfYear);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            // Takes in a value still being typed into a picker.
            picker.clearFocus();
            listener.onDateSet(picker, picker.getYear(), picker.getMonth());
        }
    }

    public interface OnDateSetListener {
        /** @param monthOfYear 0 for January. */
        void onDateSet(iM3MonthYearPicker view, int year, int monthOfYear);
    }
}
