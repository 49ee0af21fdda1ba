/*
 * Sends the app launch to its first screen and then finishes on every path. The tutorial comes
 * first if it hasn't been shown yet and the tutorial image array is non-empty. Otherwise the
 * build's app type decides: wallet builds open the wallet list, loyalty builds open the loyalty
 * screen when signed in or search when not, and any other type opens search.
 */
package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;

public class LaunchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean tutorialShown = prefs.getBoolean("tutorial_shown", false);
        if (!tutorialShown) {
            TypedArray images = getResources().obtainTypedArray(R.array.tutorial_screen_images);
            // An empty image array means the build has no tutorial, so the unset flag is ignored
            // and routing continues.
            boolean hasTutorial = images.length() > 0;
            images.recycle();

            if (hasTutorial) {
                // hop on over to the tutorial
                startActivity(new Intent(this, TutorialActivity.class));

                finish();
                return;
            }
        }

        if (BuildConfig.APP_TYPE == AppType.WALLET) {
            Intent walletListIntent = new Intent(this, WalletListActivity.class);
            // Marks this start as coming from the launch screen for the wallet list.
            walletListIntent.putExtra("from_launcher", true);
            startActivity(walletListIntent);
        } else if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
            if (PassMarketConsumerAPI.isAuthenticated()) {
                startActivity(new Intent(this, LoyaltyActivity.class));
            } else {
                startActivity(new Intent(this, SearchActivity.class));
            }
        } else {
            startActivity(new Intent(this, SearchActivity.class));
        }

        finish();
    }
}
