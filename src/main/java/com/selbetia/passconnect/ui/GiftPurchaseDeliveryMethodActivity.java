package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;

/**
 * First step of buying a new gift card for the template in "gift_response": the card is issued to
 * the consumer's own account. Starts the purchase request that GiftPurchaseSenderActivity fills.
 */
public class GiftPurchaseDeliveryMethodActivity extends BaseActivity {

    PMGiftPassTemplateResponse giftResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");
        if (giftResponse == null) {
            finish();
            return;
        }

        setContentView(R.layout.gift_purchase_delivery_method_activity);
        setTitle(R.string.title_add_gift_card);

        findViewById(R.id.btn_deliver_to_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GiftPurchaseDeliveryMethodActivity.this, GiftPurchaseSenderActivity.class);
                intent.putExtra("gift_response", giftResponse);
                intent.putExtra("purchase_request", new PMCreateGiftRequest().setIssuance(true));
                startActivity(intent);
            }
        });
    }
}
