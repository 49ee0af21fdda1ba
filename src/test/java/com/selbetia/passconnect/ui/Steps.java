package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.testing.TestServer.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketAPI;
import com.selbetia.passconnect.api.domainobjects.PMAddLoyaltyPointsRequest;
import com.selbetia.passconnect.api.domainobjects.PMMerchantLoginRequest;
import com.selbetia.passconnect.testing.TestServer;

import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests of the screens do as a user or at the counter. */
final class Steps {

    private Steps() {
    }

    /** Signs a new consumer in, then starts the app from the launcher, past the tutorial. */
    static Activity launchSignedIn() {
        TestServer.signIn();
        return AppStart.launch();
    }

    /** The drawer's entries as shown: the title, then the count and the newest message where shown. */
    static List<String> drawer(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list_drawer);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String entry = shown(row, R.id.drawer_text_name) + shown(row, R.id.drawer_text_count) + shown(row, R.id.drawer_text_message);
            entries.add(entry.trim());
        }
        return entries;
    }

    private static String shown(View row, int id) {
        for (View view = row.findViewById(id); view != row; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return "";
            }
        }
        return " " + ((TextView) row.findViewById(id)).getText();
    }

    /**
     * Opens the drawer of the screen and taps the entry with this title. Robolectric draws no
     * animation frames, so the drawer opens and closes without one; the app opens the entry once
     * the drawer has closed.
     */
    static void tapDrawerEntry(Activity screen, String title) {
        DrawerLayout layout = (DrawerLayout) screen.findViewById(R.id.layout_drawer);
        layout.openDrawer(Gravity.START, false);
        ListView list = (ListView) screen.findViewById(R.id.list_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.drawer_text_name).equals(title)) {
                list.performItemClick(row, i, i);
                layout.closeDrawer(Gravity.START, false);
                return;
            }
        }
        throw new AssertionError("No drawer entry " + title);
    }

    /** Taps the drawer's entry with this title; returns the screen that stays. */
    static Activity openFromDrawer(Activity screen, int title) {
        tapDrawerEntry(screen, screen.getString(title));
        return AppStart.follow(AppStart.settle());
    }

    static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    static String text(View parent, int view) {
        return ((TextView) parent.findViewById(view)).getText().toString();
    }

    /** Picks the spinner's item as a user does: the screen lays out, which tells its listener. */
    static void pick(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The Rose City Coffee cashier gives the consumer with this phone number points at the counter. */
    static void earnPoints(String phone, int points) {
        PassMarketAPI.init(RuntimeEnvironment.getApplication(), PassMarketAPI.Server.PRODUCTION);
        call(d -> PassMarketAPI.logIn(new PMMerchantLoginRequest().setUsername("rosecity").setPassword("espresso42"), d::done));
        PMAddLoyaltyPointsRequest request = new PMAddLoyaltyPointsRequest().setPoints(points).setAmount(new BigDecimal(points));
        call(d -> PassMarketAPI.addLoyaltyPoints(phone, request, d::done));
    }
}
