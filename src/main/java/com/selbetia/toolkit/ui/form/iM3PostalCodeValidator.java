package com.selbetia.toolkit.ui.form;

import java.util.Locale;

/**
 * A postal code in the form of the locale's country: five digits or ZIP+4 for the United States,
 * "A1A 1A1" for Canada, and elsewhere 2 to 10 letters, digits, spaces and dashes.
 */
public class iM3PostalCodeValidator extends iM3FormValidator {
    private Locale locale;

    public iM3PostalCodeValidator(String errorMessage, Locale locale) {
        super(errorMessage);
        this.locale = locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public boolean isValid(String text) {
        if (text == null) return false;
        String country = locale == null ? "" : locale.getCountry();
        String pattern;
        if (country.equals("US")) pattern = "\\d{5}(-?\\d{4})?";
        else if (country.equals("CA")) pattern = "[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d";
        else pattern = "[A-Za-z0-9][A-Za-z0-9 \\-]{0,8}[A-Za-z0-9]";
        return text.trim().matches(pattern);
    }
}
