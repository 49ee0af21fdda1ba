package com.selbetia.toolkit.ui.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A choice field of an iM3Form. Its text is the selected item's, empty when that is null, and its
 * error shows on the selected item's view.
 */
public class iM3SimpleFormSpinner extends Spinner {
    public iM3SimpleFormSpinner(Context context) {
        super(context);
    }

    public iM3SimpleFormSpinner(Context context, int mode) {
        super(context, mode);
    }

    public iM3SimpleFormSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public iM3SimpleFormSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public iM3SimpleFormSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public iM3SimpleFormSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }
}
