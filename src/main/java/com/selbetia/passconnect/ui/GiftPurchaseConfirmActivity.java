/*
 * Final confirmation screen for buying a gift card. It needs both the template response and the
 * filled purchase request as parcelable extras, shows the template's description, and on confirm
 * calls createGiftCard with the template's id. The callback gets the current activity through
 * workerFragment, dismisses the progress dialog and acts on the status. OK registers for GCM,
 * stores the new pass in MainApplication and closes the screen. BAD_REQUEST shows the invalid card
 * number alert, and any other status shows a connection error.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.CreateGiftCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;

/**
 * Last step of buying a gift card: shows the card being bought and, on confirm, buys it with the
 * filled "purchase_request" and adds the new pass to the consumer's passes.
 */
public class GiftPurchaseConfirmActivity extends BaseActivity {

    /**
     * Read from the "gift_response" extra; its template supplies both the summary text and the id
     * the purchase is made for.
     */
    PMGiftPassTemplateResponse giftResponse;
    /**
     * Sent unchanged as the body of createGiftCard.
     */
    PMCreateGiftRequest purchaseRequest;
    /**
     * Set on each confirm tap and dismissed in the callback, which reads it through the activity
     * it resolves rather than this captured instance.
     */
    PMProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");
        purchaseRequest = getIntent().getParcelableExtra("purchase_request");
        // Both extras are required; without either, the screen closes before inflating its layout,
        // so no later code sees a null.
        if (giftResponse == null || purchaseRequest == null) {
            finish();
            return;
        }

        setContentView(R.layout.gift_purchase_confirm_activity);
        setTitle(R.string.title_add_gift_card);
        ((TextView) findViewById(R.id.text_summary)).setText(giftResponse.getPassTemplate().getDescription());

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request starts, so each tap opens a dialog that the matching
                // callback dismisses.
                progressDialog = PMProgressDialog.showProgress(GiftPurchaseConfirmActivity.this);
                PassMarketConsumerAPI.createGiftCard(giftResponse.getPassTemplate().getPassTemplateId(), purchaseRequest, new CreateGiftCallback() {
                    @Override
                    public void onCompleted(PMConsumerPass pass, HttpStatusCode statusCode) {
                        // The callback resolves its activity through workerFragment rather than
                        // the enclosing instance, so dismissing, toasting and finishing act on the
                        // activity attached when the call completes.
                        GiftPurchaseConfirmActivity activity = (GiftPurchaseConfirmActivity) workerFragment.getActivity();
                        activity.progressDialog.dismiss();
                        // Success path: the returned pass is merged into the application's cached
                        // passes before the screen closes.
                        if (statusCode == HttpStatusCode.OK) {
                            MainApplication.getInstance().registerGcm();
                            MainApplication.getInstance().updateConsumerPass(pass);
                            Toast.makeText(activity, R.string.gift_toast_added, Toast.LENGTH_SHORT).show();
                            activity.finish();
                        } else if (statusCode == HttpStatusCode.BAD_REQUEST) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.gift_error_invalid_card_number_title)
                                    .setMessage(R.string.gift_error_invalid_card_number_message)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        } else {
                            // Every other status, including a failed connection, gets the generic
                            // connection alert.
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.common_error_connection_title)
                                    .setMessage(R.string.common_error_connection_message)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                });
            }
        });
    }
}
