/*
 * Robolectric tests that drive the pass screens end to end against TestServer: each test either
 * signs in or starts the app signed out, launches through AppStart, and then checks drawer
 * entries, list rows and the screens those rows open. Navigation pairs AppStart.settle, which
 * returns the Intent a click started, with AppStart.follow, which runs that Intent and returns the
 * resulting Activity. A click is therefore followed by settle before follow. The tests share no
 * fields, and each one sets up its own server state first.
 */
package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.testing.TestServer.call;
import static com.selbetia.passconnect.ui.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Date;

/** The loyalty and reward lists, the loyalty card, and the drawer's entries and counts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PassListsTest {

    /**
     * Asks the list's adapter for the row directly, passing no recycled view, so the row exists
     * even if the ListView was never laid out. The activity must hold a ListView under R.id.list,
     * or the cast fails.
     */
    private static View row(Activity list, int position) {
        ListView view = (ListView) list.findViewById(R.id.list);
        return view.getAdapter().getView(position, null, view);
    }

    @Test
    public void listsFromTheDrawerShowTheConsumersPassesAndUseNowOpensTheLoyaltyCard() {
        // Signs in with three identifiers of the same kind that createPass is given in the next
        // test. The drawer counts and list sizes checked below follow from these.
        TestServer.signIn("2001", "2006", "2003");
        MainApplication app = MainApplication.getInstance();
        Activity loyaltyList = AppStart.launch();
        assertTrue(loyaltyList instanceof LoyaltyListActivity);
        // Signed in, the drawer starts with Messages, which carries an unread count and the newest
        // message's text. Loyalty and Rewards also carry counts. The signed-out test below expects
        // the same entries without Messages and without counts.
        assertEquals(Arrays.asList("Messages 2 Rose City Coffee has a free pastry for you.", "Find", "Wallet", "Loyalty 2",
                "Rewards 1", "Gift Cards", "Favorites", "Profile", "Market", "Tutorial"), Steps.drawer(loyaltyList));
        assertEquals(3, ((ListView) loyaltyList.findViewById(R.id.list)).getCount());
        assertEquals("points", text(row(loyaltyList, 0), R.id.text_label));
        assertEquals(View.GONE, row(loyaltyList, 1).findViewById(R.id.btn_learn_more).getVisibility());

        // openFromDrawer returns the Activity that the tapped entry starts. The rewards list holds
        // PMConsumerPass items, so getItemAtPosition can be cast to read the pass name.
        Activity rewardList = Steps.openFromDrawer(loyaltyList, R.string.title_rewards);
        assertTrue(rewardList instanceof RewardListActivity);
        ListView rewards = (ListView) rewardList.findViewById(R.id.list);
        assertEquals(2, rewards.getCount());
        assertEquals("Free drink", ((PMConsumerPass) rewards.getItemAtPosition(0)).getPassName());

        loyaltyList = Steps.openFromDrawer(rewardList, R.string.title_loyalty);
        // Use now on the first loyalty row opens PassActivity, and that screen's action button
        // opens the loyalty card. Each hop needs settle to capture the Intent and follow to run
        // it.
        row(loyaltyList, 0).findViewById(R.id.btn_use_now).performClick();
        Activity pass = AppStart.follow(AppStart.settle());
        assertTrue(pass instanceof PassActivity);
        assertEquals("Rose City Coffee Rewards", text(pass, R.id.text_title));
        pass.findViewById(R.id.btn_action).performClick();
        Activity card = AppStart.follow(AppStart.settle());
        assertTrue(card instanceof LoyaltyActivity);
        // A new pass shows 0 points and 100 to go, while the next test, after earning 40, shows 60
        // to go. Both add up to a goal of 100 points.
        assertEquals("0", text(card, R.id.text_strip_points));
        assertEquals("100 points to go", text(card, R.id.text_punches));
        String phone = app.getConsumerPasses()[0].getExternalIdentifier();
        // The external identifier is formatted by splitting it after its third and sixth
        // characters. For example, 5035550199 is expected as (503) 555-0199.
        assertEquals("(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6), text(card, R.id.text_external_id));
        assertEquals(card.getString(R.string.loyalty_your_account_is_linked_to), text(card, R.id.text_external_id_label));
        // The barcode must be a BitmapDrawable holding a bitmap. Any other drawable type fails on
        // the cast rather than on the assertion.
        assertNotNull(((BitmapDrawable) ((ImageView) card.findViewById(R.id.img_barcode)).getDrawable()).getBitmap());
    }

    @Test
    public void loyaltyCardRefreshesFromTheServerAndAnEndedSessionLogsOut() {
        TestServer.signIn();
        MainApplication app = MainApplication.getInstance();
        // call waits for the API callback and returns its arguments, so element 0 is the created
        // pass.
        PMConsumerPass pass = (PMConsumerPass) call(d -> PassMarketConsumerAPI.createPass("2001", d::done))[0];
        // The points are earned after the pass object was fetched, so the 40 shown must come from
        // the card reloading from the server rather than from the pass passed in the Intent.
        Steps.earnPoints(pass.getExternalIdentifier(), 40);
        Activity card = AppStart.follow(new Intent(app, LoyaltyActivity.class).putExtra("pass", pass));
        assertEquals("40", text(card, R.id.text_strip_points));
        assertEquals("60 points to go", text(card, R.id.text_punches));

        // The token's local expiry is a minute ahead, so the client still treats itself as signed
        // in. Only the server's answer can send the card to LoginActivity.
        PassMarketConsumerAPI.setAuthorizationToken("ended", new Date(System.currentTimeMillis() + 60000));
        Activity login = AppStart.follow(new Intent(app, LoyaltyActivity.class).putExtra("pass", pass));
        assertTrue(login instanceof LoginActivity);
        // LoginActivity is told which screen to return to under activity_component_name, and the
        // local session is cleared.
        assertEquals(new ComponentName(app, LoyaltyActivity.class), login.getIntent().getParcelableExtra("activity_component_name"));
        assertFalse(PassMarketConsumerAPI.isAuthenticated());
    }

    @Test
    public void signedOutTheDrawerHasNoMessagesAndAListAsksForLoginFirst() {
        MainApplication app = TestServer.startApp();
        // commit, unlike apply, writes the preference synchronously, so the value is already
        // stored when AppStart.launch runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorial_shown", true).commit();
        Activity search = AppStart.launch();
        assertEquals(Arrays.asList("Find", "Wallet", "Loyalty", "Rewards", "Gift Cards", "Favorites", "Profile", "Market",
                "Tutorial"), Steps.drawer(search));
        Activity login = Steps.openFromDrawer(search, R.string.title_loyalty);
        assertTrue(login instanceof LoginActivity);
        // While signed out, a list entry opens LoginActivity, which carries LoyaltyListActivity as
        // the screen to return to.
        assertEquals(new ComponentName(app, LoyaltyListActivity.class), login.getIntent().getParcelableExtra("activity_component_name"));
    }

    @Test
    public void learnMoreOpensTheInAppPageOfAnAdvancedPassAndTheLinkOfAnother() {
        TestServer.signIn("2002", "2005");
        MainApplication app = MainApplication.getInstance();
        Activity loyaltyList = AppStart.launch();
        // The adapter is filled by hand from getConsumerPasses, so each position indexes that
        // array directly.
        ConsumerPassArrayAdapter adapter = new ConsumerPassArrayAdapter(loyaltyList);
        adapter.addAll(app.getConsumerPasses());
        adapter.getView(1, null, null).findViewById(R.id.btn_learn_more).performClick();
        // Learn more on the second pass starts an ACTION_VIEW Intent for its web link.
        // peekNextStartedActivity does not consume that Intent, so settle still returns it to read
        // its data.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).peekNextStartedActivity().getAction());
        assertEquals("http://www.pearlpizza.example/slices", AppStart.settle().getDataString());

        // Learn more on the first pass instead opens ShowPassActivity inside the app, titled
        // Coupon Info, with its barcode hidden.
        adapter.getView(0, null, null).findViewById(R.id.btn_learn_more).performClick();
        Activity info = AppStart.follow(AppStart.settle());
        assertTrue(info instanceof ShowPassActivity);
        assertEquals("Coupon Info", info.getTitle());
        assertEquals("Free pastry with any drink", text(info, R.id.text_title));
        assertEquals(View.GONE, info.findViewById(R.id.img_barcode).getVisibility());
    }
}
