/*
 * Shows one loyalty pass with its strip image, a balance line whose form depends on the
 * transaction type, a QR code of the pass's external identifier and that identifier as text. The
 * first pass shown comes from the JSON saved under "loyalty_pass" in the default shared
 * preferences in the LOYALTY app type, and otherwise from the "pass" intent extra. A server
 * request for passes then runs; a successful result is handed to MainApplication, and
 * passesListener, registered only between onResume and onPause, redraws the screen with the
 * matching pass. A user without a session is sent to LoginActivity with this screen's component
 * name, so the login screen can come back here.
 */
package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetPassesCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.common.utils.BarcodeHelper;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class LoyaltyActivity extends BaseActivity {

    /**
     * A single shared instance turns the saved pass JSON back into a PMConsumerPass.
     */
    private static final Gson gson = new Gson();

    /**
     * The pass drawn last; it stays null until showPass first runs, and it is what the listener
     * matches by pass id outside the LOYALTY app type.
     */
    PMConsumerPass currentPass;

    private ImageView stripImage;
    private ImageView barcodeImage;
    private TextView stripPointsText;
    private TextView stripPointsLabel;
    private TextView punchesText;
    private TextView externalIdLabel;
    private TextView externalIdText;

    /**
     * Created in onCreate and added to or removed from MainApplication in onResume and onPause, so
     * only a visible screen reacts to new pass lists.
     */
    private MainApplication.OnConsumerPassesLoadedListener passesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early return after finish() skips all layout and listener setup, so none of the view
        // fields are ever used in this case.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("activity_component_name", new ComponentName(this, LoyaltyActivity.class));
            startActivity(loginIntent);
            finish();
            return;
        }

        // The LOYALTY app type uses a layout with a menu, and other app types use the gift layout;
        // both must contain every view id looked up below.
        if (BuildConfig.APP_TYPE == AppType.LOYALTY)
            setContentView(R.layout.loyalty_activity_with_menu);
        else
            setContentView(R.layout.loyalty_gift_activity);

        setTitle(R.string.title_loyalty);

        stripImage = (ImageView)findViewById(R.id.img_strip);
        barcodeImage = (ImageView)findViewById(R.id.img_barcode);
        stripPointsText = (TextView)findViewById(R.id.text_strip_points);
        stripPointsLabel = (TextView)findViewById(R.id.text_strip_points_label);
        punchesText = (TextView)findViewById(R.id.text_punches);
        externalIdLabel = (TextView)findViewById(R.id.text_external_id_label);
        externalIdText = (TextView)findViewById(R.id.text_external_id);

        if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With no saved pass the screen stays blank until the server's passes reach the
            // listener.
            String loyaltyPassJson = prefs.getString("loyalty_pass", null);
            if (loyaltyPassJson != null) {
                PMConsumerPass pass = gson.fromJson(loyaltyPassJson, PMConsumerPass.class);
                if (pass != null)
                    showPass(pass);
            }
        } else {
            // Outside the LOYALTY app type the screen cannot work without a pass in the intent, so
            // it closes; this also guarantees currentPass is set before the listener can compare
            // pass ids.
            PMConsumerPass pass = getIntent().getParcelableExtra("pass");
            if (pass == null) {
                finish();
                return;
            }

            showPass(pass);
        }

        passesListener = new MainApplication.OnConsumerPassesLoadedListener() {
            @Override
            public void onConsumerPassesLoaded(PMConsumerPass[] passes) {
                // The first match wins: in the LOYALTY app type that is the first pass whose
                // template type is LOYALTY, otherwise the first pass with the same id as the one
                // on screen.
                for (PMConsumerPass pass : passes) {
                    if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
                        if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                            showPass(pass);
                            return;
                        }
                    } else {
                        if (pass.getPassId().equals(currentPass.getPassId())) {
                            showPass(pass);
                            return;
                        }
                    }
                }
            }

            @Override
            public void onNoConsumerPasses() {

            }
        };

        findViewById(R.id.btn_add_pass).setVisibility(View.GONE);
        // The agency id follows the selected server. A successful result goes to MainApplication;
        // this screen only updates through passesListener.
        PassMarketConsumerAPI.getPasses((PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION) ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage), new GetPassesCallback() {
            @Override
            public void onCompleted(PMConsumerPass[] results, HttpStatusCode statusCode) {
                // Only OK, UNAUTHORIZED and FORBIDDEN are handled; a 401 or 403 ends the session
                // and reopens login for this screen, and any other status leaves the screen as it
                // is.
                if (statusCode == HttpStatusCode.OK) {
                    MainApplication.getInstance().setConsumerPasses(results);
                } else if (statusCode == HttpStatusCode.UNAUTHORIZED || statusCode == HttpStatusCode.FORBIDDEN){
                    MainApplication.getInstance().logOut();

                    Intent loginIntent = new Intent(workerFragment.getActivity(), LoginActivity.class);
                    loginIntent.putExtra("activity_component_name", new ComponentName(workerFragment.getActivity(), LoyaltyActivity.class));
                    startActivity(loginIntent);
                    finish();
                }
            }
        });

        // While this window is shown its brightness is forced to full, whatever the system setting
        // is.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A session lost while the screen was in the background closes it here without showing the
        // login screen.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.getInstance().addConsumerPassesListener(passesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.getInstance().removeConsumerPassesListener(passesListener);
    }

    final void showPass(PMConsumerPass pass) {
        // The strip image is loaded only on the first display or when its URL changed, so a
        // refresh with the same pass does not reload it.
        if (currentPass == null || !pass.getCurrentStripImageUrl().equals(currentPass.getCurrentStripImageUrl()))
            ImageLoader.getInstance().displayImage(pass.getCurrentStripImageUrl(), stripImage);

        // For example, a reward threshold of 10 and a current count of 7 leave 3 to go.
        BigDecimal remaining = pass.getRewardThreshold().subtract(pass.getCurrentCount());
        switch (pass.getLoyaltyTransactionType()) {
        // Both amounts are formatted in the device's currency: a count of 12.5 with a threshold of
        // 20 shows "$12.50" and "$7.50" to go in a US locale.
        case AMOUNT:
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            stripPointsText.setText(currencyFormat.format(pass.getCurrentCount()));
            stripPointsLabel.setText("");
            punchesText.setText(getString(R.string.loyalty_amount_to_go, currencyFormat.format(remaining)));
            break;
        // Punches show only the remaining count; intValue() drops any fraction, so 2.7 becomes 2.
        case PUNCHES:
            stripPointsText.setText("");
            stripPointsLabel.setText("");
            punchesText.setText(getResources().getQuantityString(R.plurals.loyalty_punches_to_go, remaining.intValue(), remaining.intValue()));
            break;
        // The count and its plural label are whole numbers, so a count of 7.9 is shown as 7
        // points.
        case POINTS:
            stripPointsText.setText(String.valueOf(pass.getCurrentCount().intValue()));
            stripPointsLabel.setText(getResources().getQuantityString(R.plurals.loyalty_points, pass.getCurrentCount().intValue()));
            punchesText.setText(getResources().getQuantityString(R.plurals.loyalty_points_to_go, remaining.intValue(), remaining.intValue()));
            break;
        }

        // The QR code is a square whose side is the screen width in pixels, encoded with the
        // ISO-8859-1 character set.
        int size = getResources().getDisplayMetrics().widthPixels;
        barcodeImage.setImageBitmap(BarcodeHelper.encode(BarcodeFormat.QR_CODE, pass.getExternalIdentifier(), "iso-8859-1", size, size));

        // By default the label names the pass type in lower case; the branch below may replace it.
        externalIdLabel.setText(getString(R.string.redeem_your_pass_code_is, DisplayHelper.getPassTypeName(pass.getPassTemplateType()).toLowerCase(Locale.getDefault())));
        String externalIdentifier = pass.getExternalIdentifier();
        // A ten-digit identifier is shown as a phone number
        if (externalIdentifier.matches("^\\d{10}$")) {
            externalIdLabel.setText(R.string.loyalty_your_account_is_linked_to);
            // For example, "1234567890" is shown as "(123) 456-7890", under the linked-account
            // label.
            externalIdentifier = externalIdentifier.replaceFirst("^(\\d{3})(\\d{3})(\\d{4})$", "($1) $2-$3");
        }
        externalIdText.setText(externalIdentifier);

        // Updated last, so the strip image check at the top always compares against the pass shown
        // before.
        currentPass = pass;
    }

}
