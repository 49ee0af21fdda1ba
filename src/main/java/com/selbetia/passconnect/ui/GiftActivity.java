/*
 * Shows one gift-card pass taken from the "pass" extra: its strip image, the balance from its
 * first HEADER field, a screen-wide QR code of its external identifier, and that identifier as
 * text, all at full screen brightness. On create it also fetches the user's passes for the agency
 * that matches the server and stores them in MainApplication when the answer is OK. While the
 * screen is resumed, a listener registered with MainApplication looks for the pass with the same
 * ID in any loaded set and redraws it through showPass. The screen closes if the extra is missing
 * or the user is not authenticated on start.
 */
package com.selbetia.passconnect.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetPassesCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassField;
import com.selbetia.passconnect.common.utils.BarcodeHelper;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.passconnect.utils.IntentHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class GiftActivity extends BaseActivity {

    private ImageView stripImage;
    private ImageView barcodeImage;
    private TextView punchesText;
    private TextView externalIdLabel;
    private TextView externalIdText;

    /**
     * Last pass drawn. It is null until the first showPass call, and showPass compares the new
     * pass against it to decide whether to reload the image.
     */
    PMConsumerPass pass;
    /**
     * Registered in onResume and removed in onPause, so pass updates reach this screen only while
     * it is in the foreground.
     */
    private MainApplication.OnConsumerPassesLoadedListener passesLoadedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PMConsumerPass passExtra = getIntent().getParcelableExtra("pass");

        if (passExtra == null) {
            finish();
        }
        else {
            setContentView(R.layout.loyalty_gift_activity);

            stripImage = (ImageView) findViewById(R.id.img_strip);

            barcodeImage = (ImageView) findViewById(R.id.img_barcode);
            punchesText = (TextView) findViewById(R.id.text_punches);
            externalIdLabel = (TextView) findViewById(R.id.text_external_id_label);
            externalIdText = (TextView) findViewById(R.id.text_external_id);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // getTextSize is in pixels and setTextSize(float) takes scaled pixels, so dividing by
            // density and scaling by 0.75 shrinks the text to three quarters. For example, 20 px
            // at density 2 becomes 7.5 sp, which is 15 px when the font scale is 1.
            externalIdText.setTextSize(externalIdText.getTextSize() / displayMetrics.density * 0.75f);

            // The first draw runs with this.pass still null, so the strip image is always loaded
            // here.
            showPass(passExtra);

            passesLoadedListener = new MainApplication.OnConsumerPassesLoadedListener() {
                @Override
                public void onConsumerPassesLoaded(PMConsumerPass[] passes) {
                    for (PMConsumerPass item : passes) {
                        // The first pass with the same ID is drawn. If no pass matches, the screen
                        // stays as it was.
                        if (item.getPassId().equals(pass.getPassId())) {
                            showPass(item);
                            break;
                        }
                    }
                }

                // A result with no passes leaves the current pass on screen.
                @Override
                public void onNoConsumerPasses() { }
            };

            findViewById(R.id.btn_add_pass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares whichever pass showPass drew last, including one refreshed by the
                    // listener.
                    if (pass != null) {
                        IntentHelper.sharePass(GiftActivity.this, pass);
                    }
                }
            });

            // The response is not drawn here. On OK it is only stored in MainApplication, and any
            // failure is ignored.
            PassMarketConsumerAPI.getPasses(
                    PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage),
                    new GetPassesCallback() {
                        @Override
                        public void onCompleted(PMConsumerPass[] passes, HttpStatusCode statusCode) {
                            if (statusCode == HttpStatusCode.OK) {
                                MainApplication.getInstance().setConsumerPasses(passes);
                            }
                        }
                    });

            //Setting brightness
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // The brightness override applies only to this activity's window.
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getWindow().setAttributes(layout);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!PassMarketConsumerAPI.isAuthenticated()) {
            // onStart runs after onCreate, so even a valid pass screen is closed at once for an
            // unauthenticated user.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainApplication.getInstance().addConsumerPassesListener(passesLoadedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MainApplication.getInstance().removeConsumerPassesListener(passesLoadedListener);
    }

    final void showPass(PMConsumerPass pass) {
        setTitle(pass.getDescription());

        // The strip image is reloaded only on the first draw or when its URL changes, so a refresh
        // with the same URL does not fetch it again.
        if (this.pass == null || !pass.getCurrentStripImageUrl().equals(this.pass.getCurrentStripImageUrl())) {
            ImageLoader.getInstance().displayImage(pass.getCurrentStripImageUrl(), stripImage);
        }

        // Only the first HEADER field supplies the balance. If a pass has none, punchesText keeps
        // its earlier text.
        for (PMConsumerPassField field : pass.getFields()) {
            if (field.getPassFieldTemplateType() == PMTypes.PassFieldTemplateType.HEADER) {
                punchesText.setText(getString(R.string.gift_card_balance, field.getValue()));
                break;
            }
        }

        // The QR bitmap is a square as wide as the screen, so a 1080 px wide display gives a 1080
        // by 1080 image, and the identifier is encoded as ISO-8859-1.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = BarcodeHelper.encode(BarcodeFormat.QR_CODE, pass.getExternalIdentifier(), "iso-8859-1", screenWidth, screenWidth);
        barcodeImage.setImageBitmap(bitmap);

        // The pass type name is lowercased with the device's default locale before it goes into
        // the label.
        externalIdLabel.setText(getString(R.string.redeem_your_pass_code_is, DisplayHelper.getPassTypeName(pass.getPassTemplateType()).toLowerCase(Locale.getDefault())));
        externalIdText.setText(pass.getExternalIdentifier());

        // Assigned last so that the URL check above compares against the previously shown pass.
        this.pass = pass;
    }
}
