/*
 * Robolectric tests of the Find screen, SearchActivity, against TestServer. openSearch places the
 * device at a location, builds the activity from an Intent and settles. The tests then drive the
 * map, search view, category picker and list/map toggle, and compare the listed account names.
 * Assertions read SearchActivity fields such as accountAdapter, markerAccounts, map, mapCenter and
 * searchButton directly, so those fields must stay visible to the test package. A failing server
 * is simulated by pointing the passconnect.api.url system property at a /down path and restoring
 * it in a finally block.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchActivityTest {

    /** Starts the app with the device at this place and opens Find as the drawer does. */
    static ActivityController<SearchActivity> openSearch(double latitude, double longitude, Intent intent) {
        // Enables GPS and gives it a last known location timestamped now before the activity is
        // built, so the location is already available when the screen is created.
        Context app = TestServer.startApp();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A null Intent means a plain start. Any Intent given must target SearchActivity, or the
        // assertion fails.
        intent = intent == null ? new Intent(app, SearchActivity.class) : intent;
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume. settle then lets the first
        // search complete before the caller reads the results.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        AppStart.settle();
        return controller;
    }

    /** Taps a row of the list; returns its text. */
    static String clickRow(ListView list, int position) {
        // Reports a click with the row's position and id, as a tap on the ListView would. It
        // returns null for rows that are not TextViews, so comparing the text only works on lists
        // of TextView rows, such as the category lists.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return row instanceof TextView ? ((TextView) row).getText().toString() : null;
    }

    /**
     * Joins the account names in adapter order, separated by a comma and a space. For example, two
     * accounts give "Hawthorne Books, Eastbank Bikes", and an empty adapter gives "".
     */
    static String names(SearchActivity search) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < search.accountAdapter.getCount(); i++) {
            names.append(i > 0 ? ", " : "").append(search.accountAdapter.getItem(i).getAccountName());
        }
        return names.toString();
    }

    static void submit(SearchActivity search, String query) {
        // Opens the search UI and submits through the first SearchView found in the window; the
        // true flag submits rather than only setting the text. If no SearchView exists, find
        // returns null and this line throws.
        search.onSearchRequested();
        find(search.getWindow().getDecorView()).setQuery(query, true);
        AppStart.settle();
    }

    private static SearchView find(View view) {
        // Depth-first search that returns the view itself, or else the first SearchView found
        // among its children in order, or null if there is none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void browsesTheAreaAroundTheDeviceThenWhereTheMapIsMoved() {
        // At this location, four accounts are listed. The menu is then prepared again on a fresh
        // RoboMenu, and the four markers and the disabled Load more button must survive that.
        SearchActivity search = openSearch(45.52, -122.68, null).get();
        assertEquals("Rose City Coffee, Pearl District Pizza, Hawthorne Books, Eastbank Bikes", names(search));
        // The system may prepare the menu again before the screen refreshes it.
        RoboMenu menu = new RoboMenu(search);
        search.getMenuInflater().inflate(R.menu.search_activity, menu);
        search.onPrepareOptionsMenu(menu);
        assertEquals(4, search.markerAccounts.size());
        assertFalse(search.loadMoreButton.isEnabled());

        // Moved over Hawthorne Books, the map offers to search there.
        search.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5121, -122.6275), 15));
        // Moving the camera reveals the search-here button. Pressing it narrows the results to the
        // viewed area, here only Hawthorne Books. The centre button searches around the device
        // again.
        assertEquals(View.VISIBLE, search.searchButton.getVisibility());
        search.searchButton.performClick();
        AppStart.settle();
        assertEquals("Hawthorne Books", names(search));
        assertEquals("Hawthorne Books", search.markerAccounts.values().iterator().next().getAccountName());
        search.findViewById(R.id.btn_center_map).performClick();
        AppStart.settle();
        assertTrue(names(search).startsWith("Rose City Coffee"));
        assertFalse(names(search).contains("Hawthorne Books"));

        // The list, scrolled to its end, says that there are no more results; the toggle shows the map again.
        shadowOf(search).clickMenuItem(R.id.action_list_map);
        // isListVisible flips as soon as the toggle is clicked. settle then loads the list, whose
        // last row is a message row holding the no-results text.
        assertTrue(search.isListVisible());
        AppStart.settle();
        ListView list = (ListView) search.findViewById(R.id.list);
        assertEquals(search.getString(R.string.search_no_results_toast), Steps.text(list.getAdapter().getView(list.getCount() - 1, null, list), R.id.text_message));
        shadowOf(search).clickMenuItem(R.id.action_list_map);
        AppStart.settle();
        assertFalse(search.isListVisible());
    }

    @Test
    public void outsideEveryMarketAreaTheDialogOffersItAndTheDrawersMarketsCentresOnIt() {
        // A location outside every market area makes the screen ask, naming Portland. Accepting
        // moves the search there, where four accounts are listed.
        ActivityController<SearchActivity> controller = openSearch(47.61, -122.33, null);
        SearchActivity search = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(search.getString(R.string.search_outside_market_area_message, "Portland"), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertEquals(4, search.accountAdapter.getCount());

        // Searched again at the device's place, then Markets from the drawer.
        search.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.61, -122.33), 15));
        search.searchButton.performClick();
        AppStart.settle();
        // marketAreas[0] is the area the dialog offered. Searching back at the device's place
        // leaves mapCenter outside it.
        assertFalse(SearchActivity.marketAreas[0].bounds.contains(search.mapCenter));
        // The Markets entry is found by its plural label for quantity 1. Its Intent is delivered
        // to the running screen through newIntent, which moves mapCenter into the market area.
        Steps.tapDrawerEntry(search, search.getResources().getQuantityString(R.plurals.drawer_markets, 1));
        Intent markets = shadowOf(search).getNextStartedActivity();
        controller.newIntent(markets);
        AppStart.settle();
        assertTrue(SearchActivity.marketAreas[0].bounds.contains(search.mapCenter));

        // From another screen the same entry starts Find there, with no question asked.
        search = openSearch(47.61, -122.33, markets).get();
        // A fresh screen started with the same Intent centres on the market and lists its four
        // accounts.
        assertTrue(SearchActivity.marketAreas[0].bounds.contains(search.mapCenter));
        assertEquals(4, search.accountAdapter.getCount());
    }

    @Test
    public void searchesByTextFromTheSearchViewAQueryAndALink() {
        SearchActivity search = openSearch(45.52, -122.68, null).get();
        submit(search, "pizza");
        assertEquals("Pearl District Pizza", names(search));
        submit(search, "sushi");
        // A query with no results shows a toast and keeps the previous list.
        assertEquals(search.getString(R.string.search_no_results_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("Pearl District Pizza", names(search));

        Context app = RuntimeEnvironment.getApplication();
        // The ACTION_SEARCH Intent is resolved through the package manager, and the first match is
        // used. Its class name is then set explicitly so that openSearch's component check passes.
        Intent query = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, "books");
        ActivityInfo searchable = app.getPackageManager().queryIntentActivities(query, 0).get(0).activityInfo;
        search = openSearch(45.52, -122.68, query.setClassName(app, searchable.name)).get();
        assertEquals("Hawthorne Books", names(search));
        // The link carries a keyword and a centre given as latitude,longitude. The device is
        // placed at 0,0, so the bikes result must come from the link's centre.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("passconnect://search?keyword=bikes&center=45.52,-122.68"));
        search = openSearch(0, 0, link.setComponent(link.resolveActivity(app.getPackageManager()))).get();
        assertEquals("Eastbank Bikes", names(search));

        // A server that fails the search is told of.
        String api = System.getProperty("passconnect.api.url");
        // The /down suffix makes the API calls fail. Restoring the property in finally keeps a
        // throwing submit from leaving the failing URL for later code. After the failure, the list
        // keeps its last results.
        System.setProperty("passconnect.api.url", api + "/down");
        try {
            submit(search, "coffee");
        } finally {
            System.setProperty("passconnect.api.url", api);
        }
        assertEquals(search.getString(R.string.common_error_connection_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Eastbank Bikes", names(search));
    }

    @Test
    public void searchesForTheCategoryPickedAmongTheSubcategories() {
        SearchActivity search = openSearch(45.52, -122.68, null).get();
        // Left while the categories first load, it asks nothing when the load fails.
        String api = System.getProperty("passconnect.api.url");
        System.setProperty("passconnect.api.url", api + "/down");
        try {
            // A CategoryActivity created while the API is down is backed out of and destroyed
            // before its load fails. Settling afterwards lets the failed request finish, and no
            // dialog may be left showing.
            ActivityController<CategoryActivity> left = Robolectric.buildActivity(CategoryActivity.class).create();
            left.get().onBackPressed();
            left.destroy();
            AppStart.settle();
        } finally {
            System.setProperty("passconnect.api.url", api);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        search.searchByCategoryButton.performClick();
        // After a cancelled category pick, the button is left enabled and visible.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        AppStart.settle();
        assertTrue(search.searchByCategoryButton.isEnabled());
        assertEquals(View.VISIBLE, search.searchByCategoryButton.getVisibility());
        search.searchByCategoryButton.performClick();
        Intent pickCategory = shadowOf(search).getNextStartedActivity();
        CategoryActivity top = (CategoryActivity) AppStart.follow(pickCategory);
        // The first child of the content view is the category list. Row 1 at the top level is
        // Shopping, and clicking it starts a nested CategoryActivity whose row 0 is All Shopping
        // and row 1 is Bikes.
        ListView topRows = (ListView) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Shopping", clickRow(topRows, 1));
        Intent pickShopping = shadowOf(top).getNextStartedActivity();
        CategoryActivity shopping = (CategoryActivity) AppStart.follow(pickShopping);
        ListView rows = (ListView) ((ViewGroup) shopping.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Bikes", ((TextView) rows.getAdapter().getView(1, null, rows)).getText().toString());
        assertEquals("All Shopping", clickRow(rows, 0));

        // The choice comes back through each level to the search.
        shadowOf(top).receiveResult(pickShopping, shadowOf(shopping).getResultCode(), shadowOf(shopping).getResultIntent());
        assertTrue(top.isFinishing());
        shadowOf(search).receiveResult(pickCategory, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        AppStart.settle();
        assertEquals("Hawthorne Books, Eastbank Bikes", names(search));
    }

}
