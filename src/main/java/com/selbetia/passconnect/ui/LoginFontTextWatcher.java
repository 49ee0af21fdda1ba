package com.selbetia.passconnect.ui;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a login field's hint in the default typeface while the field is empty, and its text in the
 * field's own typeface (monospace for a password field) once something is typed.
 */
public class LoginFontTextWatcher implements TextWatcher {

    private final EditText field;
    private final Typeface fieldTypeface;

    public LoginFontTextWatcher(EditText field) {
        this.field = field;
        this.fieldTypeface = field.getTypeface();
        applyTypeface(field.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        applyTypeface(s);
    }

    private void applyTypeface(CharSequence text) {
        field.setTypeface(text.length() == 0 ? Typeface.DEFAULT : fieldTypeface);
    }
}
