/*
 * Tests the form validators and how iM3Form applies them. Each validator is built with the message
 * it reports and answers isValid for a string. Phone numbers may contain punctuation and spaces
 * but must hold seven to fifteen digits, and the postal code rules change with the validator's
 * locale. The form keeps fields in the order they are added, and each field's validators run in
 * their given order. validate sets the error of the first invalid field only, with the message of
 * its first failing validator. A spinner whose selected item is null counts as empty.
 */
package com.selbetia.toolkit.ui.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class iM3FormTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void notEmptyRefusesBlankText() {
        iM3NotEmptyValidator validator = new iM3NotEmptyValidator("required");
        assertTrue(validator.isValid("Ann"));
        assertFalse(validator.isValid(""));
        // Text that is only spaces counts as blank.
        assertFalse(validator.isValid("   "));
    }

    @Test
    public void emailNeedsNameAndDomain() {
        iM3EmailValidator validator = new iM3EmailValidator("email");
        assertTrue(validator.isValid("ann.lee@example.com"));
        assertFalse(validator.isValid("ann.lee@"));
        assertFalse(validator.isValid("ann lee@example.com"));
    }

    @Test
    public void phoneTakesFormattedNumbersOfSevenToFifteenDigits() {
        iM3PhoneValidator validator = new iM3PhoneValidator("phone");
        // Ten digits here and twelve in the next number, both within seven to fifteen.
        assertTrue(validator.isValid("(503) 555-0123"));
        assertTrue(validator.isValid("+44 20 7946 0958"));
        // Six digits are too few and the sixteen in the next line are too many.
        assertFalse(validator.isValid("555-012"));
        assertFalse(validator.isValid("1234567890123456"));
        assertFalse(validator.isValid("503-555-CALL"));
    }

    @Test
    public void postalCodeFollowsTheCountry() {
        iM3PostalCodeValidator validator = new iM3PostalCodeValidator("postal code", Locale.US);
        assertTrue(validator.isValid("97201"));
        assertTrue(validator.isValid("97201-1234"));
        // Nine digits pass without the hyphen as well.
        assertTrue(validator.isValid("972011234"));
        assertFalse(validator.isValid("9720"));
        assertFalse(validator.isValid("K1A 0B1"));

        validator.setLocale(Locale.CANADA);
        assertTrue(validator.isValid("K1A 0B1"));
        // Lower case and a missing space are both accepted for Canada.
        assertTrue(validator.isValid("k1a0b1"));
        assertFalse(validator.isValid("97201"));

        validator.setLocale(Locale.UK);
        assertTrue(validator.isValid("SW1A 1AA"));
        // setLocale changes the rules of the same validator instance, so no new validator is built
        // for each country.
        assertFalse(validator.isValid("S"));
    }

    @Test
    public void validateShowsTheErrorOfTheFirstInvalidField() {
        iM3FormEditText name = field("Ann"), email = field("ann@"), phone = field("12");
        iM3Form form = new iM3Form()
                .addField(name, new iM3NotEmptyValidator("required"))
                .addField(email, new iM3NotEmptyValidator("required"), new iM3EmailValidator("email"))
                .addField(phone, new iM3NotEmptyValidator("required"), new iM3PhoneValidator("phone"));

        assertFalse(form.validate());
        assertNull(name.getError());
        // The phone value "12" is invalid too, yet its error stays null: validation stops at the
        // first invalid field.
        assertEquals("email", email.getError().toString());
        assertNull(phone.getError());

        email.setText("ann@example.com");
        phone.setText("");
        assertFalse(form.validate());
        assertNull(email.getError());
        // An empty phone fails the not-empty check first, so its message is shown rather than the
        // phone message; the email error set on the previous run is cleared.
        assertEquals("required", phone.getError().toString());

        phone.setText("(503) 555-0123");
        assertTrue(form.validate());
        assertNull(phone.getError());
    }

    @Test
    public void spinnerWithNothingChosenIsEmpty() {
        iM3SimpleFormSpinner spinner = new iM3SimpleFormSpinner(context);
        ArrayAdapter<Locale> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        // A null first item is selected by default, so the spinner starts with nothing chosen.
        adapter.add(null);
        adapter.add(Locale.CANADA);
        spinner.setAdapter(adapter);
        iM3Form form = new iM3Form().addField(spinner, new iM3NotEmptyValidator("required"));

        assertFalse(form.validate());
        spinner.setSelection(1);
        assertTrue(form.validate());
    }

    private iM3FormEditText field(String text) {
        // Built with null attributes, as code that creates the view directly would.
        iM3FormEditText field = new iM3FormEditText(context, null);
        field.setText(text);
        return field;
    }
}
