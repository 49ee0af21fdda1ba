/*
 * Parses and formats a birthday held as year, month and day shorts. The public constructor matches
 * the text against a four-digit, two-digit, two-digit pattern, then range-checks month and day.
 * The Builder goes through a private constructor that checks nothing. toString writes the same
 * form back, so parsed text round-trips.
 */
package com.selbetia.passconnect.api.domainobjects;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A birthday as the profile stores it, in the text form yyyy-MM-dd. Months count from 1.
 */
public final class PMBirthday {
    /**
     * matches() needs the whole text to fit, so "1990-3-7" or text with surrounding spaces fails;
     * Java's \d matches only ASCII digits by default.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");

    private final short mYear;
    private final short mMonth;
    private final short mDay;

    /**
     * Throws IllegalArgumentException for text that is not a date in the yyyy-MM-dd form.
     */
    public PMBirthday(String text) {
        Matcher matcher = PATTERN.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a birthday: " + text);
        }
        mYear = Short.parseShort(matcher.group(1));
        mMonth = Short.parseShort(matcher.group(2));
        mDay = Short.parseShort(matcher.group(3));
        // Only ranges are checked, month 1 to 12 and day 1 to 31 whatever the month; "1990-13-01"
        // throws.
        if (mMonth < 1 || mMonth > 12 || mDay < 1 || mDay > 31) {
            throw new IllegalArgumentException("Not a birthday: " + text);
        }
    }

    /**
     * No checks here: a Builder with unset fields gives year, month and day 0, which toString
     * prints as "0000-00-00".
     */
    private PMBirthday(short year, short month, short day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public short getYear() {
        return mYear;
    }

    public short getMonth() {
        return mMonth;
    }

    public short getDay() {
        return mDay;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale, so the output matches
        // PATTERN again; for example 1990, 3, 7 prints as "1990-03-07".
        return String.format(Locale.US, "%04d-%02d-%02d", mYear, mMonth, mDay);
    }

    public static final class Builder {
        private short mYear;
        private short mMonth;
        private short mDay;

        public Builder setYear(short year) {
            mYear = year;
            return this;
        }

        public Builder setMonth(short month) {
            mMonth = month;
            return this;
        }

        public Builder setDay(short day) {
            mDay = day;
            return this;
        }

        public PMBirthday build() {
            return new PMBirthday(mYear, mMonth, mDay);
        }
    }
}
