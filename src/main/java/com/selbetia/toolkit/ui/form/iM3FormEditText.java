package com.selbetia.toolkit.ui.form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field of an iM3Form, which shows the field's error.
 */
public class iM3FormEditText extends EditText {
    public iM3FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
