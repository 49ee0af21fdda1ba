package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.testing.TestServer.call;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketAPI;
import com.selbetia.passconnect.api.domainobjects.PMAddLoyaltyPointsRequest;
import com.selbetia.passconnect.api.domainobjects.PMMerchantLoginRequest;

import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** What the tests of the loyalty, message and drawer screens do as a user or at the counter. */
final class Steps {

    private Steps() {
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

    /** Opens the drawer, taps the entry with this title and lets the drawer close; returns the screen that stays. */
    static Activity openFromDrawer(Activity screen, int title) {
        DrawerLayout layout = (DrawerLayout) screen.findViewById(R.id.layout_drawer);
        layout.openDrawer(Gravity.START, false);
        ListView list = (ListView) screen.findViewById(R.id.list_drawer);
        int position = 0;
        while (!((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.drawer_text_name)).getText().toString().equals(screen.getString(title))) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        layout.closeDrawer(Gravity.START, false);
        return AppStart.follow(AppStart.settle());
    }

    /** The Rose City Coffee cashier gives the consumer with this phone number points at the counter. */
    static void earnPoints(String phone, int points) {
        PassMarketAPI.init(RuntimeEnvironment.getApplication(), PassMarketAPI.Server.PRODUCTION);
        call(d -> PassMarketAPI.logIn(new PMMerchantLoginRequest().setUsername("rosecity").setPassword("espresso42"), d::done));
        PMAddLoyaltyPointsRequest request = new PMAddLoyaltyPointsRequest().setPoints(points).setAmount(new BigDecimal(points));
        call(d -> PassMarketAPI.addLoyaltyPoints(phone, request, d::done));
    }
}
