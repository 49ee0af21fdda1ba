package com.selbetia.toolkit.ui.form;

/**
 * A rule that a form field's text must keep, with the error shown on the field when it doesn't.
 */
public abstract class iM3FormValidator {
    private final String errorMessage;

    protected iM3FormValidator() {
        this(null);
    }

    protected iM3FormValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public abstract boolean isValid(String text);

    public String getErrorMessage() {
        return errorMessage;
    }
}
