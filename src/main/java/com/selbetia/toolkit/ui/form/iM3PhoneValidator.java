package com.selbetia.toolkit.ui.form;

/**
 * A phone number as typed or formatted, "+1 (503) 555-0123": 7 to 15 digits (the most that
 * international numbering allows), with at most a leading plus, brackets, dashes, dots and spaces.
 */
public class iM3PhoneValidator extends iM3FormValidator {
    public iM3PhoneValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(String text) {
        if (text == null || !text.trim().matches("\\+?[0-9() .\\-]+")) return false;
        int digits = text.replaceAll("\\D", "").length();
        return digits >= 7 && digits <= 15;
    }
}
