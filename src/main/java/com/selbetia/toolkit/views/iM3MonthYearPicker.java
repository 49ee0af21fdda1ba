package com.selbetia.toolkit.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Picks a month, by its short name, and a year from this one to twenty years ahead (or from an
 * earlier year it starts at).
 */
public class iM3MonthYearPicker extends LinearLayout {
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;

    public iM3MonthYearPicker(Context context, int year, int monthOfYear) {
        super(context);
        setGravity(Gravity.CENTER);
        monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        monthPicker.setValue(monthOfYear);
        yearPicker = new NumberPicker(context);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        yearPicker.setMinValue(Math.min(year, thisYear));
        yearPicker.setMaxValue(Math.max(year, thisYear) + 20);
        yearPicker.setValue(year);
        addView(monthPicker);
        addView(yearPicker);
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    /** The month, 0 for January. */
    public int getMonth() {
        return monthPicker.getValue();
    }
}
