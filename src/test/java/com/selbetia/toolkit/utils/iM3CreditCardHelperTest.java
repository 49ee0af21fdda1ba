/*
 * Unit tests for iM3CreditCardHelper, checking card-number validation against known valid and
 * altered numbers, and the security-code length chosen from a number.
 */
package com.selbetia.toolkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class iM3CreditCardHelperTest {
    @Test
    public void isValidNumberChecksLuhnDigitAndLength() {
        assertTrue(iM3CreditCardHelper.isValidNumber("4111111111111111"));
        assertTrue(iM3CreditCardHelper.isValidNumber("378282246310005"));
        assertTrue(iM3CreditCardHelper.isValidNumber("5555555555554444"));
        // This is the valid 4111111111111111 with its last digit changed from 1 to 2, so only the
        // check digit is wrong and it must be rejected.
        assertFalse(iM3CreditCardHelper.isValidNumber("4111111111111112"));
        assertFalse(iM3CreditCardHelper.isValidNumber("79927398710"));
        // Grouping spaces make the number fail even though its digits are the valid first case, so
        // callers must strip separators first.
        assertFalse(iM3CreditCardHelper.isValidNumber("4111 1111 1111 1111"));
        assertFalse(iM3CreditCardHelper.isValidNumber(""));
    }

    @Test
    public void cvvLengthIsFourForAmericanExpressOnly() {
        assertEquals(4, iM3CreditCardHelper.getCvvLength("378282246310005"));
        assertEquals(4, iM3CreditCardHelper.getCvvLength("341111111111111"));
        assertEquals(3, iM3CreditCardHelper.getCvvLength("4111111111111111"));
        // An empty number falls to the default length of 3 rather than failing.
        assertEquals(3, iM3CreditCardHelper.getCvvLength(""));
    }
}
