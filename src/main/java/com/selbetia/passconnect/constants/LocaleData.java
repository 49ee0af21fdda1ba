package com.selbetia.passconnect.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The countries an address may be in, each with its state or province codes, in the order the
 * country spinner shows them. The keys are the Locale.US and Locale.CANADA constants themselves,
 * because callers compare countries by reference.
 */
public final class LocaleData {
    public static final Map<Locale, String[]> STATES_BY_COUNTRY;

    static {
        Map<Locale, String[]> states = new LinkedHashMap<>();
        states.put(Locale.US, new String[]{
                "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA",
                "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM",
                "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA",
                "WV", "WI", "WY"});
        states.put(Locale.CANADA, new String[]{
                "AB", "BC", "MB", "NB", "NL", "NS", "NT", "NU", "ON", "PE", "QC", "SK", "YT"});
        STATES_BY_COUNTRY = Collections.unmodifiableMap(states);
    }

    private LocaleData() {
    }
}
