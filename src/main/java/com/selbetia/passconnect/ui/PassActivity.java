/*
 * Shows one of the consumer's cached passes, found by the "pass_name" and "pass_template_type"
 * extras through matches(), which subclasses override. The screen shows the pass's name,
 * description and strip image, plus a QR code of its external identifier when it has one. Use Now
 * opens LoyaltyActivity, GiftActivity or RedeemPassActivity, chosen by the pass type, and passes
 * the pass along.
 */
package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.common.utils.BarcodeHelper;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One of the consumer's passes, found among the cached passes by the "pass_name" and
 * "pass_template_type" extras: its name, strip, description and the QR code of its identifier.
 * Use Now opens the pass's own screen, where it is used.
 */
public class PassActivity extends BaseActivity {

    /**
     * Stays null when no cached pass matches; subclasses check it after super.onCreate.
     */
    PMConsumerPass pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null cache leaves pass null, and the screen then closes below.
        PMConsumerPass[] passes = MainApplication.getInstance().getConsumerPasses();
        if (passes != null) {
            // The first match wins; later passes with the same key are ignored.
            for (PMConsumerPass candidate : passes) {
                if (matches(candidate)) {
                    pass = candidate;
                    break;
                }
            }
        }
        // No matching pass closes the screen before any layout is inflated.
        if (pass == null) {
            finish();
            return;
        }

        setContentView(R.layout.pass_activity);
        // The type name comes from DisplayHelper's string array, indexed by the type's ordinal.
        setTitle(getString(R.string.title_use_template, DisplayHelper.getPassTypeName(pass.getPassTemplateType())));
        ((TextView) findViewById(R.id.text_title)).setText(getIntent().getStringExtra("pass_name"));
        ((TextView) findViewById(R.id.text_description)).setText(pass.getDescription());
        // Image loading is skipped when the strip URL is null or empty, leaving the view as the
        // layout defines it.
        if (!TextUtils.isEmpty(pass.getCurrentStripImageUrl())) {
            ImageLoader.getInstance().displayImage(pass.getCurrentStripImageUrl(), (ImageView) findViewById(R.id.img_strip));
        }

        ImageView barcodeView = (ImageView) findViewById(R.id.img_barcode);
        if (TextUtils.isEmpty(pass.getExternalIdentifier())) {
            barcodeView.setVisibility(View.GONE);
        } else {
            // A square code as wide as the screen, so a 1080-pixel-wide display gives a 1080×1080
            // bitmap encoded in ISO-8859-1.
            int size = getResources().getDisplayMetrics().widthPixels;
            barcodeView.setImageBitmap(BarcodeHelper.encode(BarcodeFormat.QR_CODE, pass.getExternalIdentifier(), "iso-8859-1", size, size));
        }

        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RedeemPassActivity is the default for every type other than LOYALTY and GIFT.
                Class<?> screen = RedeemPassActivity.class;
                if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                    screen = LoyaltyActivity.class;
                } else if (pass.getPassTemplateType() == PMTypes.PassType.GIFT) {
                    screen = GiftActivity.class;
                }
                Intent intent = new Intent(PassActivity.this, screen);
                intent.putExtra("pass", pass);
                startActivity(intent);
            }
        });
    }

    /**
     * A pass of the given type whose name is "pass_name".
     */
    boolean matches(PMConsumerPass candidate) {
        // Both the pass type and the pass name must equal the extras; ShowPassActivity overrides
        // this to match on title alone.
        return candidate.getPassTemplateType() == getIntent().getSerializableExtra("pass_template_type")
                && TextUtils.equals(candidate.getPassName(), getIntent().getStringExtra("pass_name"));
    }
}
