/*
 * Accepts text that, once trimmed, matches the platform's e-mail pattern.
 */
package com.selbetia.toolkit.ui.form;

import android.util.Patterns;

/**
 * An e-mail address.
 */
public class iM3EmailValidator extends iM3FormValidator {
    public iM3EmailValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(String text) {
        // A null value fails; spaces around the address are ignored.
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }
}
