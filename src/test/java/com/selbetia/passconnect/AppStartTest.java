/*
 * Drives the app from its launcher intent through the first-run tutorial and checks where the
 * wallet lands and what it stored. AppStart.launch starts the replacement server and follows
 * activities until one stays. The test then presses continue, takes the intent that settle reports
 * and follows it again, so the click must come before settle.
 */
package com.selbetia.passconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.selbetia.passconnect.ui.AccountArrayAdapter;
import com.selbetia.passconnect.ui.SearchActivity;
import com.selbetia.passconnect.ui.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    @Test
    public void firstRunShowsTheTutorialThenTakesTheWalletsFirstRunRouteToSearch() {
        Activity tutorial = AppStart.launch();
        assertTrue(tutorial instanceof TutorialActivity);
        // The tutorial's pager holds exactly two pages.
        assertEquals(2, ((ViewPager) tutorial.findViewById(R.id.view_pager)).getAdapter().getCount());

        // The click finishes the tutorial and starts the next activity, which settle picks up from
        // the application's started-activity queue.
        tutorial.findViewById(R.id.btn_continue).performClick();
        assertTrue(tutorial.isFinishing());
        Activity home = AppStart.follow(AppStart.settle());

        // A signed-out first run of the wallet, with no passes and no pass link in the browser's
        // history, goes on to search.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check instead of passing by chance.
        assertTrue(prefs.getBoolean("tutorial_shown", false));
        assertFalse(prefs.getBoolean("first_launch", true));
        assertTrue(home instanceof SearchActivity);
        // The list carries a header, so its adapter is a HeaderViewListAdapter and the account
        // adapter is reached through getWrappedAdapter.
        assertTrue(((HeaderViewListAdapter) ((ListView) home.findViewById(R.id.list)).getAdapter()).getWrappedAdapter() instanceof AccountArrayAdapter);
        assertNotNull(home.getFragmentManager().findFragmentById(R.id.map));
        assertNotNull(home.getFragmentManager().findFragmentByTag("worker_fragment"));
    }
}
