/*
 * Routes the user who is adding a gift card, using the "gift_response" extra. If the template
 * allows no issuance, it goes straight to GiftDigitizeActivity and closes itself. Otherwise it
 * offers buying a new card through GiftPurchaseDeliveryMethodActivity or digitizing an existing
 * one.
 */
package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;

public class GiftAddActivity extends BaseActivity {

    PMGiftPassTemplateResponse giftResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");

        if (giftResponse == null) {
            finish();
        } else if (!giftResponse.isIssuanceAvailable()) {
            // The digitize screen is started before finish, so this chooser never stays in the
            // back stack when it has nothing to offer.
            openDigitizeActivity();
            finish();
        } else {
            setContentView(R.layout.gift_add_activity);
            setTitle(R.string.title_add_gift_card);

            findViewById(R.id.btn_new_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GiftAddActivity.this, GiftPurchaseDeliveryMethodActivity.class);
                    intent.putExtra("gift_response", giftResponse);
                    startActivity(intent);
                }
            });
            findViewById(R.id.btn_existing_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDigitizeActivity();
                }
            });
        }
    }

    /**
     * Passes the same template response on, so the digitize screen works against the same pass
     * template.
     */
    final void openDigitizeActivity() {
        Intent intent = new Intent(this, GiftDigitizeActivity.class);
        intent.putExtra("gift_response", giftResponse);
        startActivity(intent);
    }
}
