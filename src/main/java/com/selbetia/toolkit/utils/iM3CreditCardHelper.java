package com.selbetia.toolkit.utils;

/**
 * Checks on payment card numbers.
 */
public final class iM3CreditCardHelper {
    /** A number of 12 to 19 digits, with no separators, whose Luhn check digit is right. */
    public static boolean isValidNumber(String number) {
        if (number == null || !number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            // Every second digit from the right, the check digit being the first, is doubled.
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** American Express cards (34, 37) have a four-digit security code, the other brands three. */
    public static int getCvvLength(String number) {
        return number != null && (number.startsWith("34") || number.startsWith("37")) ? 4 : 3;
    }
}
