/*
 * Robolectric tests that walk the merchant details screen from the search results: its address and
 * buttons, the menu, favoriting, offers and redeeming passes. Each step clicks a view and then
 * calls AppStart.settle, whose returned intent is the screen the click asked for, or null when it
 * asked for none. AppStart.follow turns that intent into the running activity. TestServer.call
 * asks the server directly to check what a screen changed there. Two tests point the JVM-wide API
 * URL property at a "/down" path to get connection errors, and restore it in a finally block so
 * that later tests in the same JVM still reach the single shared server.
 */
package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.testing.TestServer.AGENCY_ID;
import static com.selbetia.passconnect.testing.TestServer.call;
import static com.selbetia.passconnect.testing.BackgroundJobs.waitFor;
import static com.selbetia.passconnect.ui.SearchActivityTest.clickRow;
import static com.selbetia.passconnect.ui.SearchActivityTest.openSearch;
import static com.selbetia.passconnect.ui.Steps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.GsonBuilder;
import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMFieldNamingStrategy;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Lazy loading keeps the app from being created until the test helpers have given the device an
 * ANDROID_ID, which MainApplication reads when it is created.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountDetailsActivityTest {

    /** Taps the merchant's row in the search results and opens its details. */
    private static AccountDetailsActivity openDetails(SearchActivity search, int row) {
        // Under Robolectric the click only records the started intent, and follow opens it as the
        // details screen.
        clickRow((ListView) search.findViewById(R.id.list), row);
        return (AccountDetailsActivity) AppStart.follow(shadowOf(search).getNextStartedActivity());
    }

    private static Intent tap(View button) {
        // Returns the intent the click led to, or null if it started nothing; the menu test relies
        // on that null.
        button.performClick();
        return AppStart.settle();
    }

    /** A button of a template's row on the merchant's screen. */
    private static View templateButton(AccountDetailsActivity details, int row, int id) {
        // Passing a null convertView makes the adapter build a fresh row. The tests click buttons
        // on that new view, so they depend on the adapter binding its listeners in getView.
        ListView list = (ListView) details.findViewById(R.id.list);
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    @Test
    public void merchantShowsItsPlaceDistanceContactsAndMenu() {
        // Row 0 of the search around 45.50, -122.68 is the merchant whose details follow.
        AccountDetailsActivity details = openDetails(openSearch(45.50, -122.68, null).get(), 0);
        assertEquals("Rose City Coffee", text(details, R.id.text_account));
        assertEquals("812 SW Alder St", text(details, R.id.text_address));
        assertEquals("Portland, OR 97205", text(details, R.id.text_city_state_zip));
        assertEquals("1.4 miles away", text(details, R.id.text_distance));

        // Each button's started intent carries its target as data: the phone as a tel: URI,
        // directions ending in the URL-encoded address (spaces as %20, commas as %2C), and the
        // website.
        assertEquals("tel:5032220101", tap(details.findViewById(R.id.btn_call)).getDataString());
        assertTrue(tap(details.findViewById(R.id.btn_directions)).getDataString().endsWith("812%20SW%20Alder%20St%2C%20Portland%2C%20OR%2C%2097205"));
        assertEquals("http://www.rosecitycoffee.example", tap(details.findViewById(R.id.btn_website)).getDataString());

        MenuActivity menu = (MenuActivity) AppStart.follow(tap(details.findViewById(R.id.btn_menu)));
        ViewPager pages = (ViewPager) menu.findViewById(R.id.view_pager);
        assertEquals("Drinks", pages.getAdapter().getPageTitle(0));
        assertEquals("Food", pages.getAdapter().getPageTitle(1));
        ListView drinks = (ListView) menu.findViewById(android.R.id.list);
        assertEquals("Coffee", ((TextView) drinks.getAdapter().getView(0, null, drinks)).getText().toString());
        View espresso = drinks.getAdapter().getView(1, null, drinks);
        assertEquals("Espresso", text(espresso, R.id.text_title));
        assertEquals("$3.00", text(espresso, R.id.text_price));
        assertEquals("Tea - Hot", ((TextView) drinks.getAdapter().getView(4, null, drinks)).getText().toString());
        // Turned, the menu keeps its rows.
        ListView turned = (ListView) Robolectric.buildActivity(MenuActivity.class, menu.getIntent()).setup().recreate().get().findViewById(android.R.id.list);
        assertEquals(drinks.getCount(), turned.getCount());

        // Another merchant shown on the same screen has neither the menu nor the buttons of the first.
        PMAccount other = new GsonBuilder().setFieldNamingStrategy(new PMFieldNamingStrategy()).create()
                .fromJson("{\"AccountId\": \"1003\", \"AccountName\": \"Hawthorne Books\", \"MenuEnabled\": true, \"Templates\": []}", PMAccount.class);
        // onNewIntent swaps the account on the screen already open, so leftovers from the first
        // merchant would show here.
        details.onNewIntent(new Intent().putExtra("account", other));
        // The menu tap starts no screen and shows the connection error dialog instead.
        assertNull(tap(details.findViewById(R.id.btn_menu)));
        assertEquals(details.getString(R.string.common_error_connection_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.GONE, details.findViewById(R.id.btn_call).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_website).getVisibility());
        // The template list of this account is left with a single footer view.
        assertEquals(1, ((ListView) details.findViewById(R.id.list)).getFooterViewsCount());
    }

    @Test
    public void favoriteAfterLoggingInThenHeartsShowAndFavoritesListsAndUnfavorites() {
        // The controller is kept so the search screen can be paused and stopped while details are
        // in front, then restarted as on Back.
        ActivityController<SearchActivity> searchController = openSearch(45.50, -122.68, null);
        SearchActivity search = searchController.get();
        AccountDetailsActivity details = openDetails(search, 1);
        searchController.pause().stop();
        // Favoriting while signed out starts LoginActivity instead of favoriting.
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        Intent login = shadowOf(details).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logs in through the API and then delivers RESULT_OK as the login screen would, after
        // which the screen completes the favorite.
        TestServer.logInNewConsumer();
        shadowOf(details).receiveResult(login, Activity.RESULT_OK, new Intent());
        AppStart.settle();
        assertEquals(details.getString(R.string.account_favorited_toast), ShadowToast.getTextOfLatestToast());
        // On the server, agency 101's favorites are exactly the account of row 1.
        assertArrayEquals(new String[] {"1002"}, (String[]) call(d -> PassMarketConsumerAPI.getFavoriteAccountIds(AGENCY_ID, d::done))[0]);

        // Back on the map, the list and the marker know the favorite.
        details.onBackPressed();
        // Resuming makes the app load favorites again; waitFor runs background work until
        // MainApplication holds them.
        searchController.restart().resume();
        waitFor(() -> MainApplication.getInstance().getFavorites() != null);
        ListView results = (ListView) search.findViewById(R.id.list);
        assertEquals(View.VISIBLE, results.getAdapter().getView(1, null, results).findViewById(R.id.img_favorite).getVisibility());
        assertEquals(View.GONE, results.getAdapter().getView(0, null, results).findViewById(R.id.img_favorite).getVisibility());
        // Clicks the marker of account 1002 so that clickInfoWindow acts on its info window; the
        // intent it starts must flag the account as a favorite.
        for (Marker marker : search.markerAccounts.keySet()) {
            if (search.markerAccounts.get(marker).getAccountId().equals("1002")) {
                search.map.clickMarker(marker);
            }
        }
        search.map.clickInfoWindow();
        assertTrue(shadowOf(search).getNextStartedActivity().getBooleanExtra("is_favorite", false));

        FavoritesActivity favorites = (FavoritesActivity) AppStart.follow(new Intent(search, FavoritesActivity.class));
        ListView list = (ListView) favorites.findViewById(R.id.list);
        // The list holds 2 rows here and 1 once the favorite is removed.
        assertEquals(2, list.getCount());
        clickRow(list, 0);
        Intent openFavorite = shadowOf(favorites).getNextStartedActivity();
        details = (AccountDetailsActivity) AppStart.follow(openFavorite);
        assertEquals("Pearl District Pizza", text(details, R.id.text_account));
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        AppStart.settle();
        assertEquals(details.getString(R.string.account_unfavorited_toast), ShadowToast.getTextOfLatestToast());
        details.onBackPressed();
        // The details screen's result is handed to the favorites screen by hand, which then drops
        // the unfavorited row.
        shadowOf(favorites).receiveResult(openFavorite, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        AppStart.settle();
        assertEquals(1, list.getCount());

        // A failed favorite is told of on the screen turned while it ran.
        ActivityController<AccountDetailsActivity> turned = Robolectric.buildActivity(AccountDetailsActivity.class, openFavorite).setup();
        String api = System.getProperty("passconnect.api.url");
        // System properties are shared by the whole JVM, so the original URL is restored in
        // finally whatever happens.
        System.setProperty("passconnect.api.url", api + "/down");
        try {
            shadowOf(turned.get()).clickMenuItem(R.id.action_favorite);
            // Recreated while the favorite request runs, so its failure has to reach the new
            // instance.
            turned.recreate();
            AppStart.settle();
            // Left before the answer, it tells no one.
            shadowOf(turned.get()).clickMenuItem(R.id.action_favorite);
            // Destroyed before the second request answers.
            turned.pause().stop().destroy();
            AppStart.settle();
        } finally {
            System.setProperty("passconnect.api.url", api);
        }
        // The latest error dialog was built on the recreated instance: its context wraps that
        // activity.
        assertSame(turned.get(), ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void offerLearnMoreShowsTermsAndAddsThePassAfterLoggingInThenUseNowAndJoinCreatePasses() {
        AccountDetailsActivity details = openDetails(openSearch(45.50, -122.68, null).get(), 0);
        // Row 1 is an offer; Learn More opens its template details with an expiry and its terms.
        TemplateDetailsActivity offer = (TemplateDetailsActivity) AppStart.follow(tap(templateButton(details, 1, R.id.btn_learn_more)));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.text_expires).getVisibility());
        assertEquals("One per visit. Not valid with other offers.", offer.termsAdapter.getItem(0).getDefaultValue());
        assertEquals(UseNowActivity.class.getName(), tap(offer.findViewById(R.id.btn_use_now)).getComponent().getClassName());

        // Adding the pass while signed out asks for login first.
        Intent login = tap(offer.findViewById(R.id.btn_add_pass));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        TestServer.logInNewConsumer();
        shadowOf(offer).receiveResult(login, Activity.RESULT_OK, new Intent());
        // After the login result the screen adds the pass and starts a screen with it; the pass is
        // of template 2002.
        PMConsumerPass added = AppStart.settle().getParcelableExtra("pass");
        assertEquals("2002", added.getPassTemplateId());
        // Left before the pass is added, the screen opens nothing.
        ActivityController<TemplateDetailsActivity> left = Robolectric.buildActivity(TemplateDetailsActivity.class, offer.getIntent()).setup();
        AppStart.settle();
        left.get().findViewById(R.id.btn_add_pass).performClick();
        left.pause().stop().destroy();
        assertNull(AppStart.settle());

        // Use Now on the coupon row opens redemption with a coupon pass; on the loyalty row 0 it
        // opens LoyaltyActivity with a pass of template 2001.
        Intent useNow = tap(templateButton(details, 1, R.id.btn_use_now));
        assertEquals(RedeemPassActivity.class.getName(), useNow.getComponent().getClassName());
        assertEquals(PMTypes.PassType.COUPON, ((PMConsumerPass) useNow.getParcelableExtra("pass")).getPassTemplateType());
        Intent join = tap(templateButton(details, 0, R.id.btn_use_now));
        assertEquals(LoyaltyActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("2001", ((PMConsumerPass) join.getParcelableExtra("pass")).getPassTemplateId());

        // An offer whose details can't be had says so.
        String api = System.getProperty("passconnect.api.url");
        System.setProperty("passconnect.api.url", api + "/down");
        try {
            // Left before its pass is made, the merchant's screen shows no error.
            templateButton(details, 1, R.id.btn_use_now).performClick();
            details.finish();
            AppStart.settle();
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // The offer is opened again while the API is down; its details fail, and the
            // connection error checked below comes from this.
            AppStart.follow(new Intent(offer.getIntent()));
        } finally {
            System.setProperty("passconnect.api.url", api);
        }
        assertEquals(details.getString(R.string.common_error_connection_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void passIsRedeemedOnceThenAlreadyUsed() {
        AccountDetailsActivity details = openDetails(openSearch(45.50, -122.68, null).get(), 0);
        // Logged in first, so Use Now creates the pass without asking for login.
        TestServer.logInNewConsumer();
        Intent useNow = tap(templateButton(details, 1, R.id.btn_use_now));
        RedeemPassActivity redeem = (RedeemPassActivity) AppStart.follow(useNow);
        redeem.findViewById(R.id.btn_redeem).performClick();
        AppStart.settle();
        assertEquals(redeem.getString(R.string.redeemed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.text_redeemed_date).getVisibility());
        assertEquals(View.GONE, redeem.findViewById(R.id.btn_redeem).getVisibility());
        // On the server the consumer's first pass is now marked REDEEMED.
        PMConsumerPass[] passes = (PMConsumerPass[]) call(d -> PassMarketConsumerAPI.getPasses(AGENCY_ID, d::done))[0];
        assertEquals(PMTypes.PassStatusType.REDEEMED, passes[0].getPassStatusType());
        // Another pass shown on the same screen, without an expiry, shows only its own terms and state.
        redeem.onNewIntent(new Intent().putExtra("pass", (PMConsumerPass) call(d -> PassMarketConsumerAPI.createPass("2005", d::done))[0]));
        assertEquals(View.GONE, redeem.findViewById(R.id.text_expires).getVisibility());
        assertEquals(1, ((ViewGroup) redeem.findViewById(R.id.layout_terms)).getChildCount());
        assertEquals(View.GONE, redeem.findViewById(R.id.text_redeemed_date).getVisibility());

        // The same intent carries the pass that was just redeemed, so a second redeem gets the
        // already-used dialog.
        redeem = (RedeemPassActivity) AppStart.follow(useNow);
        redeem.findViewById(R.id.btn_redeem).performClick();
        AppStart.settle();
        assertEquals(redeem.getString(R.string.redeem_already_used_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void templateRowsOfferTheButtonsOfTheirPassType() {
        SearchActivity search = openSearch(45.50, -122.68, null).get();
        // Collects the templates of every merchant in the search results into one adapter so that
        // each pass type is rendered.
        SearchTemplateArrayAdapter adapter = new SearchTemplateArrayAdapter(search, null);
        for (int i = 0; i < search.accountAdapter.getCount(); i++) {
            adapter.addAll(search.accountAdapter.getItem(i).getTemplates());
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            PMTypes.PassType type = adapter.getItem(i).getPassTemplateType();
            String buttons = (row.findViewById(R.id.btn_use_now).getVisibility() == View.VISIBLE ? "use" : "")
                    + (row.findViewById(R.id.btn_learn_more).getVisibility() == View.VISIBLE ? "learn" : "");
            // Expected buttons: loyalty rows show only Use Now, gift rows only Learn More, and
            // every other type both. The type name is the failure message, so it names the row
            // that broke.
            assertEquals(type.toString(), type == PMTypes.PassType.LOYALTY ? "use" : type == PMTypes.PassType.GIFT ? "learn" : "uselearn", buttons);
        }
    }
}
