/*
 * Lets the user use a searched coupon or reward template at once. The "template" extra fills the
 * shared pass layout with the account name, description and strip; the barcode is hidden because
 * no pass exists yet. Use Now creates the pass straight away when the user is signed in. Otherwise
 * LoginActivity runs first, and onActivityResult calls createPass after a successful sign-in. On
 * OK, createPass opens RedeemPassActivity with the new pass and closes this screen; any other
 * status shows a connection error.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.CreatePassCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Uses the coupon or reward of the "template" extra now: after signing in if needed, creates the
 * consumer's pass and opens it in RedeemPassActivity, as a store's "use now" does.
 */
public class UseNowActivity extends BaseActivity {

    /**
     * Required; without it the screen closes in onCreate.
     */
    PMSearchPassTemplate template;
    /**
     * Set by each createPass call and dismissed in its callback.
     */
    PMProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        template = getIntent().getParcelableExtra("template");
        if (template == null) {
            finish();
            return;
        }

        // Reuses PassActivity's layout; the template stands in for the pass's fields.
        setContentView(R.layout.pass_activity);
        setTitle(getString(R.string.title_use_template, DisplayHelper.getPassTypeName(template.getPassTemplateType())));
        ((TextView) findViewById(R.id.text_title)).setText(template.getAccount() == null ? null : template.getAccount().getAccountName());
        ((TextView) findViewById(R.id.text_description)).setText(template.getDescription());
        ImageLoader.getInstance().displayImage(template.getCurrentStripImageUrl(), (ImageView) findViewById(R.id.img_strip));
        findViewById(R.id.img_barcode).setVisibility(View.GONE);

        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a session the sign-in runs first, with request code 1.
                if (PassMarketConsumerAPI.isAuthenticated()) {
                    createPass();
                } else {
                    startActivityForResult(new Intent(UseNowActivity.this, LoginActivity.class), 1);
                }
            }
        });
    }

    /**
     * A cancelled or failed sign-in does nothing, and the user can tap Use Now again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the sign-in; the pass is created once it succeeds.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            createPass();
        }
    }

    /**
     * Shared by the direct tap and the post-sign-in path, so both create the pass the same way.
     */
    final void createPass() {
        progressDialog = PMProgressDialog.showProgress(this);
        PassMarketConsumerAPI.createPass(template.getPassTemplateId(), new CreatePassCallback() {
            @Override
            public void onCompleted(PMConsumerPass pass, HttpStatusCode statusCode) {
                // Goes through workerFragment so the callback acts on the activity attached when
                // the request completes.
                UseNowActivity activity = (UseNowActivity) workerFragment.getActivity();
                activity.progressDialog.dismiss();
                // On success this screen finishes once the redeem screen is started, so Back does
                // not return to it.
                if (statusCode == HttpStatusCode.OK) {
                    MainApplication.getInstance().registerGcm();
                    Intent intent = new Intent(activity, RedeemPassActivity.class);
                    intent.putExtra("pass", pass);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    // Any non-OK status leaves the user here with a connection alert to retry.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.common_error_connection_title)
                            .setMessage(R.string.common_error_connection_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }
}
