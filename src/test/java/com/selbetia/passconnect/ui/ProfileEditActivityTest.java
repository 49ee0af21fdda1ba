/*
 * Robolectric tests of the profile edit screen opened from the drawer. Fields are filled with the
 * Steps helpers type and pick, saved through the menu, and then checked either on a reopened
 * screen or by reading the consumer back from the server. Every save goes through the save helper,
 * which identifies success or each validation failure by the title of the dialog it shows. The
 * second test keeps one screen open across several failed saves. Each step therefore changes only
 * the field under test and relies on the earlier fields staying as typed.
 */
package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.ui.Steps.launchSignedIn;
import static com.selbetia.passconnect.ui.Steps.openFromDrawer;
import static com.selbetia.passconnect.ui.Steps.pick;
import static com.selbetia.passconnect.ui.Steps.text;
import static com.selbetia.passconnect.ui.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.testing.TestServer;
import com.selbetia.passconnect.views.CountrySpinner;
import com.selbetia.passconnect.views.StateSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileEditActivityTest {

    /**
     * Clicks Save, settles, reads the title of the latest AlertDialog and dismisses it with the
     * positive button, so the next save's dialog becomes the latest. A save that shows no dialog
     * would return the title of the one before.
     */
    private static String save(Activity profile) {
        shadowOf(profile).clickMenuItem(R.id.action_save);
        AppStart.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return title;
    }

    @Test
    public void theProfileIsEditedAndComesBackOnReload() {
        Activity home = launchSignedIn();
        Activity profile = openFromDrawer(home, R.string.title_profile);
        assertTrue(profile instanceof ProfileEditActivity);

        type(profile, R.id.text_first_name, "Ada");
        type(profile, R.id.text_last_name, "Lovelace");
        type(profile, R.id.text_address_line_1, "1 SW Main St");
        type(profile, R.id.text_city, "Portland");
        // Country position 2 is Canada, as the next assertion pins. The state is picked after the
        // country, and state position 2 later reloads as BC.
        pick(profile, R.id.spinner_country, 2);
        assertEquals(Locale.CANADA, ((CountrySpinner) profile.findViewById(R.id.spinner_country)).getSelectedItem());
        pick(profile, R.id.spinner_state, 2);
        type(profile, R.id.text_postal_code, "V6B 1A1");
        type(profile, R.id.text_cell_phone, "(503) 555-0199");
        type(profile, R.id.text_email, "ada@example.com");

        // Tapping the birthday field opens a DatePickerDialog. updateDate takes a zero-based
        // month, so (1990, 2, 7) is 7 March 1990. Idling the main looper runs the date-set
        // callback, and the field then shows 3/7/1990.
        profile.findViewById(R.id.text_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/7/1990", text(profile, R.id.text_birthday));

        assertEquals(profile.getString(R.string.edit_profile_success_title), save(profile));

        // Back leaves the profile; the drawer opens it anew.
        profile.onBackPressed();
        // The drawer builds a fresh profile screen, so every field below must come back from the
        // saved profile rather than from the first screen's views.
        Activity reloaded = openFromDrawer(home, R.string.title_profile);
        assertEquals("Ada", text(reloaded, R.id.text_first_name));
        assertEquals("Lovelace", text(reloaded, R.id.text_last_name));
        assertEquals("1 SW Main St", text(reloaded, R.id.text_address_line_1));
        assertEquals("Portland", text(reloaded, R.id.text_city));
        assertEquals(Locale.CANADA, ((CountrySpinner) reloaded.findViewById(R.id.spinner_country)).getSelectedItem());
        assertEquals("BC", ((StateSpinner) reloaded.findViewById(R.id.spinner_state)).getSelectedItem());
        assertEquals("V6B 1A1", text(reloaded, R.id.text_postal_code));
        assertEquals("(503) 555-0199", text(reloaded, R.id.text_cell_phone));
        assertEquals("ada@example.com", text(reloaded, R.id.text_email));
        // A loaded email is shown but cannot be edited.
        assertFalse(reloaded.findViewById(R.id.text_email).isEnabled());
        assertEquals("3/7/1990", text(reloaded, R.id.text_birthday));
        // A stored birthday is not picked again.
        assertFalse(reloaded.findViewById(R.id.text_birthday).hasOnClickListeners());
    }

    @Test
    public void saveRefusesBadPostalCodesPhonesAndEmailEachWithItsDialog() {
        // signIn returns the consumer, and its primary phone is kept to show that clearing the
        // cell phone field later leaves the primary phone unchanged.
        String phone = TestServer.signIn().getPrimaryPhone();
        Activity profile = openFromDrawer(AppStart.launch(), R.string.title_profile);
        // With the US picked, 97-20 fails. After switching to Canada, the US-style 97201 fails
        // too, so the postal check depends on the country. v6b-1a1 passes and is later stored
        // exactly as typed.
        pick(profile, R.id.spinner_country, 1);
        assertEquals(Locale.US, ((CountrySpinner) profile.findViewById(R.id.spinner_country)).getSelectedItem());
        String postalCode = profile.getString(R.string.edit_profile_error_invalid_postal_code_title);
        type(profile, R.id.text_postal_code, "97-20");
        assertEquals(postalCode, save(profile));
        pick(profile, R.id.spinner_country, 2);
        type(profile, R.id.text_postal_code, "97201");
        assertEquals(postalCode, save(profile));
        type(profile, R.id.text_postal_code, "v6b-1a1");

        // Each phone field is validated on its own, and an empty field passes. The nine-digit
        // (503) 555-019 fails, while 503.555.0199 is accepted. The cell and work fields are
        // emptied after failing so they do not block the next save.
        type(profile, R.id.text_home_phone, "(503) 555-019");
        assertEquals(profile.getString(R.string.edit_profile_error_invalid_home_phone_title), save(profile));
        type(profile, R.id.text_home_phone, "503.555.0199");
        type(profile, R.id.text_cell_phone, "555-0199");
        assertEquals(profile.getString(R.string.edit_profile_error_invalid_cell_phone_title), save(profile));
        type(profile, R.id.text_cell_phone, "");
        type(profile, R.id.text_work_phone, "0199");
        assertEquals(profile.getString(R.string.edit_profile_error_invalid_work_phone_title), save(profile));
        type(profile, R.id.text_work_phone, "");
        // An email without @ fails. Email is the last check before the save succeeds.
        type(profile, R.id.text_email, "ada.example.com");
        assertEquals(profile.getString(R.string.edit_profile_error_invalid_email_title), save(profile));

        type(profile, R.id.text_email, "ada@example.com");
        assertEquals(profile.getString(R.string.edit_profile_success_title), save(profile));
        // Reads the consumer back from the server. The country is stored as the code CA, and the
        // postal code and home phone are stored as typed.
        PMConsumer saved = (PMConsumer) TestServer.call(d -> PassMarketConsumerAPI.getConsumer(d::done))[0];
        assertEquals("CA", saved.getCountry());
        assertEquals("v6b-1a1", saved.getPostalCode());
        assertEquals("503.555.0199", saved.getHomePhone());
        assertEquals(phone, saved.getPrimaryPhone());
    }
}
