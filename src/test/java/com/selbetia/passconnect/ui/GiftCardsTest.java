/*
 * Robolectric tests of the gift card screens: listing and showing a card, adding an existing card
 * by number and CVV, and buying a new one through the billing form. Static helpers chain the
 * screens: the drawer's gift list leads to the store picker (addCardOf), then to the add or
 * digitize screen, then to delivery and the sender form (openSender). Each step is a click
 * followed by AppStart.settle and AppStart.follow. submit reads and closes the dialog a button
 * shows, and refuse adds the field's own error to that check. GiftBilling's approval switch is
 * shared state on the server side; it is set to decline after each test.
 */
package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.ui.Steps.launchSignedIn;
import static com.selbetia.passconnect.ui.Steps.openFromDrawer;
import static com.selbetia.passconnect.ui.Steps.pick;
import static com.selbetia.passconnect.ui.Steps.text;
import static com.selbetia.passconnect.ui.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.GiftBilling;

/**
 * Lazy loading lets the helpers set an ANDROID_ID before MainApplication is created, since it
 * reads that ID when it starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GiftCardsTest {

    @After
    public void declineCharges() {
        // Approval stays set on the server across tests, so it is turned off after each one; the
        // purchase test expects its first charge to be declined.
        GiftBilling.setApproving(false);
    }

    /** The gift card screen of the first card in the drawer's gift card list. */
    static Activity openFirstCard(Activity giftList) {
        ListView list = (ListView) giftList.findViewById(R.id.list);
        // Use Now on the first card opens a pass screen, and that screen's action button opens the
        // card screen itself.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_use_now).performClick();
        Activity pass = AppStart.follow(AppStart.settle());
        pass.findViewById(R.id.btn_action).performClick();
        return AppStart.follow(AppStart.settle());
    }

    @Test
    public void aGiftCardShowsItsBalanceQrCodeAndShares() {
        // Signs in a new consumer with no passes, so the card added next is the list's only row.
        TestServer.signIn();
        // The callback's second value is the HTTP status, which must be OK; the first is the new
        // pass, whose id the share link must end with.
        Object[] added = TestServer.call(d -> PassMarketConsumerAPI.createGiftCard("2004",
                new PMCreateGiftRequest().setIssuance(false).setCardNumber("6006491234567890").setCvv(123), d::done));
        assertEquals(HttpStatusCode.OK, added[1]);
        Activity home = AppStart.launch();
        Activity giftList = openFromDrawer(home, R.string.title_gift_cards);
        assertTrue(giftList instanceof GiftListActivity);
        ListView list = (ListView) giftList.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_learn_more).performClick();
        // Learn More on the card row opens the store's gift card page.
        assertEquals("http://www.pearlpizza.example/gift-card", AppStart.settle().getDataString());

        Activity card = openFirstCard(giftList);
        assertTrue(card instanceof GiftActivity);
        // The balance is shown through the gift_card_balance format in the punches field.
        assertEquals(card.getString(R.string.gift_card_balance, "$50.00"), text(card, R.id.text_punches));
        assertEquals("6006491234567890", text(card, R.id.text_external_id));
        assertNotNull(((ImageView) card.findViewById(R.id.img_barcode)).getDrawable());

        card.findViewById(R.id.btn_add_pass).performClick();
        Intent share = AppStart.settle();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertTrue(share.getDataString().endsWith(((PMConsumerPass) added[0]).getPassId()));
    }

    /**
     * Adds a card from the gift card list: the store that sells it is picked among the stores near
     * Portland that have gift cards. Returns the screen that the store's gift template opens.
     */
    static Activity addCardOf(Activity giftList, String storeName) {
        // The store picker lists stores near the device, so a last known GPS fix in Portland,
        // stamped now, is set before the picker opens.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.52);
        here.setLongitude(-122.68);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) giftList.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(giftList).clickMenuItem(R.id.action_add);
        // The request intent is kept so that the picker's result can be delivered against it.
        Intent request = AppStart.settle();
        Activity stores = AppStart.follow(request);
        // The picker has no list id of its own; its list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) stores.findViewById(android.R.id.content)).getChildAt(0);
        List<String> names = new ArrayList<>();
        // Footer rows are left out; only store rows hold a PMAccount.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((PMAccount) list.getItemAtPosition(i)).getAccountName());
        }
        // Exactly these two stores sell gift cards near that point, in this order.
        assertEquals(Arrays.asList("Pearl District Pizza", "Eastbank Bikes"), names);
        int store = names.indexOf(storeName);
        // Picking a store finishes the picker with the store as its result intent.
        list.performItemClick(list.getAdapter().getView(store, null, list), store, store);
        assertTrue(stores.isFinishing());
        // Robolectric does not return results by itself, so the picker's result is handed to the
        // gift list here.
        shadowOf(giftList).receiveResult(request, Activity.RESULT_OK, shadowOf(stores).getResultIntent());
        return AppStart.follow(AppStart.settle());
    }

    /** Presses the button and returns the message of the dialog that it shows, which it closes. */
    static String submit(Activity screen, int button) {
        screen.findViewById(button).performClick();
        AppStart.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Closing the dialog with its positive button keeps it from lingering behind the next one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    static List<String> giftCards(Activity home) {
        ListView list = (ListView) openFromDrawer(home, R.string.title_gift_cards).findViewById(R.id.list);
        List<String> cards = new ArrayList<>();
        // Footer rows are skipped; each card row yields its card number as the external
        // identifier.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            cards.add(((PMConsumerPass) list.getItemAtPosition(i)).getExternalIdentifier());
        }
        return cards;
    }

    @Test
    public void anExistingCardIsAddedByItsNumberAndCvv() {
        Activity home = launchSignedIn();
        Activity add = addCardOf(openFromDrawer(home, R.string.title_gift_cards), "Pearl District Pizza");
        assertTrue(add instanceof GiftAddActivity);
        add.findViewById(R.id.btn_existing_card).performClick();
        Activity digitize = AppStart.follow(AppStart.settle());
        assertTrue(digitize instanceof GiftDigitizeActivity);

        // Checks come in this order: a missing number, then a missing CVV, then a CVV that doesn't
        // match the number, which is reported as an invalid card number.
        assertEquals(digitize.getString(R.string.gift_error_missing_card_number_message), submit(digitize, R.id.btn_continue));
        type(digitize, R.id.text_card_number, "6006491234567890");
        assertEquals(digitize.getString(R.string.gift_error_missing_cvv_message), submit(digitize, R.id.btn_continue));
        type(digitize, R.id.text_cvv, "124");
        assertEquals(digitize.getString(R.string.gift_error_invalid_card_number_message), submit(digitize, R.id.btn_continue));

        // With the matching CVV the card is added, the screen finishes, and the list shows that
        // one card.
        type(digitize, R.id.text_cvv, "123");
        digitize.findViewById(R.id.btn_continue).performClick();
        AppStart.settle();
        assertEquals(digitize.getString(R.string.gift_toast_added), ShadowToast.getTextOfLatestToast());
        assertTrue(digitize.isFinishing());
        assertEquals(Arrays.asList("6006491234567890"), giftCards(home));
    }

    @Test
    public void aCardWithoutIssuanceGoesStraightToItsNumberWithNoCvv() {
        // Eastbank Bikes skips the add screen and opens the number entry directly, with the CVV
        // field hidden.
        Activity digitize = addCardOf(openFromDrawer(launchSignedIn(), R.string.title_gift_cards), "Eastbank Bikes");
        assertTrue(digitize instanceof GiftDigitizeActivity);
        assertEquals(View.GONE, digitize.findViewById(R.id.text_cvv).getVisibility());
        // Back while a wrong number is checked: its refusal shows on no closed screen.
        type(digitize, R.id.text_card_number, "6006499876543211");
        digitize.findViewById(R.id.btn_continue).performClick();
        digitize.onBackPressed();
        AppStart.settle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Reopened from the same intent; the other number is accepted and the screen finishes.
        digitize = AppStart.follow(digitize.getIntent());
        type(digitize, R.id.text_card_number, "6006499876543210");
        digitize.findViewById(R.id.btn_continue).performClick();
        AppStart.settle();
        assertTrue(digitize.isFinishing());
    }

    /** Fills the purchase form of a buyer in Vancouver, picking the expiry's month in its picker. */
    static void fillSender(Activity sender) {
        type(sender, R.id.text_first_name, "Ada");
        type(sender, R.id.text_last_name, "Lovelace");
        type(sender, R.id.text_card_number, "4111111111111111");
        type(sender, R.id.text_cvv, "737");
        // Tapping the expiry opens a picker, and OK accepts its preset month. Idling the main
        // looper lets that choice reach the field before typing goes on.
        sender.findViewById(R.id.text_exp_date).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(sender, R.id.text_phone, "(604) 555-0123");
        type(sender, R.id.text_email, "ada@example.com");
        type(sender, R.id.text_confirm_email, "ada@example.com");
        type(sender, R.id.text_address_line_1, "800 Robson St");
        type(sender, R.id.text_city, "Vancouver");
        // Country and state are picked by position; picking the country first lets the state
        // spinner follow the chosen country.
        pick(sender, R.id.spinner_country, 2);
        pick(sender, R.id.spinner_state, 2);
        type(sender, R.id.text_postal_code, "V6Z 2H7");
    }

    static Activity openSender(Activity home) {
        Activity add = addCardOf(openFromDrawer(home, R.string.title_gift_cards), "Pearl District Pizza");
        // New card, delivered to the buyer, leads to the sender's purchase form.
        add.findViewById(R.id.btn_new_card).performClick();
        Activity delivery = AppStart.follow(AppStart.settle());
        assertTrue(delivery instanceof GiftPurchaseDeliveryMethodActivity);
        delivery.findViewById(R.id.btn_deliver_to_me).performClick();
        return AppStart.follow(AppStart.settle());
    }

    @Test
    public void aBoughtCardIsChargedAndTheDeclineShows() {
        Activity home = launchSignedIn();
        Activity sender = openSender(home);
        assertTrue(sender instanceof GiftPurchaseSenderActivity);
        fillSender(sender);
        sender.findViewById(R.id.btn_continue).performClick();
        Activity confirm = AppStart.follow(AppStart.settle());
        assertTrue(confirm instanceof GiftPurchaseConfirmActivity);

        // While GiftBilling declines, the charge is refused with the invalid card number message.
        assertEquals(confirm.getString(R.string.gift_error_invalid_card_number_message), submit(confirm, R.id.btn_confirm));
        GiftBilling.setApproving(true);
        // Once approving, the same confirm adds the card and finishes the screen.
        confirm.findViewById(R.id.btn_confirm).performClick();
        AppStart.settle();
        assertEquals(confirm.getString(R.string.gift_toast_added), ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isFinishing());
        // The bought card is the consumer's only gift card.
        assertEquals(1, giftCards(home).size());
    }

    /** Types the text into the field and checks that Continue refuses the form with the error there. */
    static void refuse(Activity sender, int field, String text, int error) {
        type(sender, field, text);
        // The form as a whole is refused through a dialog, and the field carries its own error.
        // String.valueOf turns a missing error into "null", so that case fails the comparison
        // instead of throwing.
        assertEquals(sender.getString(R.string.gift_purchase_invalid_form_message), submit(sender, R.id.btn_continue));
        assertEquals(sender.getString(error), String.valueOf(((TextView) sender.findViewById(field)).getError()));
    }

    @Test
    public void thePurchaseFormRefusesEachBadFieldAndRemembersTheBilling() {
        Activity home = launchSignedIn();
        Activity sender = openSender(home);
        // An empty first name is refused before anything else is filled.
        refuse(sender, R.id.text_first_name, "", R.string.validation_field_required);
        fillSender(sender);
        // Outside the US the postal code takes capital letters.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, ((TextView) sender.findViewById(R.id.text_postal_code)).getInputType());
        refuse(sender, R.id.text_card_number, "4111111111111112", R.string.validation_card_number);
        // An American Express card has a four-digit CVV.
        type(sender, R.id.text_card_number, "378282246310005");
        // Three digits are refused for that card; four are then accepted.
        refuse(sender, R.id.text_cvv, "737", R.string.validation_cvv);
        type(sender, R.id.text_cvv, "7373");
        refuse(sender, R.id.text_phone, "555-01", R.string.validation_phone);
        type(sender, R.id.text_phone, "6045550123");
        // Confirm is set to the same text first, so a mismatch is not what refuses the form and
        // the email field's own error is the one checked.
        type(sender, R.id.text_confirm_email, "ada@example");
        refuse(sender, R.id.text_email, "ada@example", R.string.validation_email);
        type(sender, R.id.text_email, "ada@example.com");
        refuse(sender, R.id.text_confirm_email, "ada@example.org", R.string.validation_confirm_email);
        type(sender, R.id.text_confirm_email, "ada@example.com");
        // A Canadian postal code is no US ZIP code.
        pick(sender, R.id.spinner_country, 1);
        pick(sender, R.id.spinner_state, 1);
        refuse(sender, R.id.text_postal_code, "V6Z 2H7", R.string.validation_postal_code);

        // A US ZIP code clears the last error, and Continue reaches the confirm screen.
        type(sender, R.id.text_postal_code, "97201");
        sender.findViewById(R.id.btn_continue).performClick();
        assertTrue(AppStart.settle().getComponent().getClassName().endsWith("GiftPurchaseConfirmActivity"));
        // Opening the form again fills in the remembered billing details but not the card number.
        // The phone is compared by its digits alone, since the field may format them.
        Activity again = openSender(home);
        assertEquals("Ada", text(again, R.id.text_first_name));
        assertEquals("6045550123", text(again, R.id.text_phone).replaceAll("\\D", ""));
        assertEquals("AL", ((Spinner) again.findViewById(R.id.spinner_state)).getSelectedItem());
        assertEquals("97201", text(again, R.id.text_postal_code));
        assertEquals("", text(again, R.id.text_card_number));
    }
}

