/*
 * Rejects null, empty and all-blank text.
 */
package com.selbetia.toolkit.ui.form;

/**
 * A required field: anything but blanks.
 */
public class iM3NotEmptyValidator extends iM3FormValidator {
    public iM3NotEmptyValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(String text) {
        // For example, "   " fails, because it trims to length 0.
        return text != null && text.trim().length() > 0;
    }
}
