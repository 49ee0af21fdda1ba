/*
 * Shows one pass template's strip, expiry and back-of-pass terms, and offers use-now and add-pass
 * actions by pass type. loadTemplate takes the template from the "template" extra, draws what it
 * already has, then fetches full details from the server and replaces the template with them to
 * fill expiry and terms. Adding a pass needs a signed-in user: without one, LoginActivity is
 * started for request code 1 and onActivityResult resumes createPass after a successful login. A
 * created pass is opened in RedeemPassActivity.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.CreatePassCallback;
import com.selbetia.passconnect.api.callbacks.GetPassTemplateDetailsCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassFieldTemplate;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TemplateDetailsActivity extends BaseActivity {

    /**
     * Short date style in the default locale, used for the expiry text.
     */
    static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
    /**
     * Shared by the details fetch and createPass; onDestroy dismisses whichever one is still
     * showing.
     */
    ProgressDialog progressDialog;

    TextView expiresView;
    TermsArrayAdapter termsAdapter;
    PMSearchPassTemplate template;
    private ImageView stripView;

    // Activity Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.template_details_activity);

        stripView = (ImageView)this.findViewById(R.id.img_strip);
        this.loadTemplate(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clears the previous template's strip before the new one loads.
        stripView.setImageResource(R.drawable.strip_default);
        this.loadTemplate(intent);
    }

    /**
     * Runs on create and on each new intent. An intent without the extra keeps the current
     * template, and if there is none at all the activity finishes.
     */
    private void loadTemplate(Intent intent) {
        PMSearchPassTemplate extraTemplate = intent.getParcelableExtra("template");
        if(extraTemplate != null)
            template = extraTemplate;

        if(template == null){
            this.finish();
        }

        else{
            this.setTitle(this.getString(R.string.title_template_info, DisplayHelper.getPassTypeName(template.getPassTemplateType())));

            ImageLoader.getInstance().displayImage(template.getCurrentStripImageUrl(), stripView);

            expiresView = (TextView)this.findViewById(R.id.text_expires);
            // A fresh adapter on each load, so terms from an earlier template are dropped.
            termsAdapter = new TermsArrayAdapter(this);
            ((ListView)this.findViewById(R.id.list_terms)).setAdapter(termsAdapter);




            // Use-now appears only for coupons and rewards, and add-pass only for coupons. Other
            // types hide both.
            if(template.getPassTemplateType() == PMTypes.PassType.COUPON || template.getPassTemplateType() == PMTypes.PassType.REWARD){
                View useNowButton = this.findViewById(R.id.btn_use_now);
                useNowButton.setVisibility(View.VISIBLE);
                useNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TemplateDetailsActivity.this, UseNowActivity.class);
                        intent.putExtra("template", template);
                        startActivity(intent);
                    }
                });

                ImageButton addPassButton = (ImageButton) this.findViewById(R.id.btn_add_pass);

                if (template.getPassTemplateType() == PMTypes.PassType.COUPON) {
                    addPassButton.setVisibility(View.VISIBLE);

                    addPassButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PassMarketConsumerAPI.isAuthenticated()) {
                                createPass();
                            } else {
                                Intent intent = new Intent(TemplateDetailsActivity.this, LoginActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        }
                    });
                }
                else{
                    addPassButton.setVisibility(View.GONE);
                }
            }
            else{
                this.findViewById(R.id.btn_use_now).setVisibility(View.GONE);
                this.findViewById(R.id.btn_add_pass).setVisibility(View.GONE);
            }

            // Stays up until the details callback dismisses it.
            progressDialog = PMProgressDialog.showProgress(this);

            PassMarketConsumerAPI.getPassTemplateDetails(template.getPassTemplateId(), new GetPassTemplateDetailsCallback() {
                @Override
                public void onCompleted(PMSearchPassTemplate details, HttpStatusCode statusCode) {
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    if(statusCode == HttpStatusCode.OK){
                        // From here the template is the server's detailed copy, so a later
                        // createPass uses its id.
                        template = details;

                        // A null expiry hides the line rather than leaving text from an earlier
                        // load.
                        if(template.getExpirationDateTime() != null) {
                            expiresView.setText(getString(R.string.template_details_expires, DATE_FORMAT.format(template.getExpirationDateTime())));
                            expiresView.setVisibility(View.VISIBLE);
                        }
                        else{
                            expiresView.setVisibility(View.GONE);
                        }

                        termsAdapter.clear();
                        // Only back-field templates with a default value become terms rows, shown
                        // as label and value.
                        for (PMConsumerPassFieldTemplate fieldTemplate : template.getFieldTemplates()) {
                            if(fieldTemplate.getPassFieldTemplateType() == PMTypes.PassFieldTemplateType.BACK)
                                if(fieldTemplate.getDefaultValue() != null)
                                    termsAdapter.add(fieldTemplate);
                        }
                    }
                    else{
                        // On failure the screen keeps the strip and buttons drawn from the intent
                        // template, without expiry or terms, and offers no retry.
                        new AlertDialog.Builder(TemplateDetailsActivity.this)
                                .setTitle(R.string.common_error_connection_title)
                                .setMessage(R.string.common_error_connection_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the login started by the add-pass button; a cancelled login does
        // nothing.
        if(requestCode == 1 && resultCode == RESULT_OK)
            createPass();
    }

    /**
     * Shows a progress dialog and asks the server to create a pass from the current template's id;
     * it relies on template being set, which loadTemplate ensures before the add-pass button
     * appears.
     */
    final void createPass(){
        progressDialog = PMProgressDialog.showProgress(this);

        PassMarketConsumerAPI.createPass(template.getPassTemplateId(), new CreatePassCallback() {
            @Override
            public void onCompleted(PMConsumerPass pass, HttpStatusCode statusCode) {
                // Uses the activity the worker fragment is attached to when the response arrives,
                // rather than one captured at call time; none once the user has left the screen.
                TemplateDetailsActivity activity = (TemplateDetailsActivity)workerFragment.getActivity();

                if(activity != null && activity.progressDialog != null && activity.progressDialog.isShowing())
                    activity.progressDialog.dismiss();

                if(statusCode == HttpStatusCode.OK) {
                    // Push registration runs on success even if the activity is gone; only the
                    // dialog and navigation need an activity.
                    MainApplication.getInstance().registerGcm();

                    if(activity != null) {
                        Intent intent = new Intent(activity, RedeemPassActivity.class);
                        intent.putExtra("pass", pass);
                        activity.startActivity(intent);
                    }
                }
                else if(activity != null){
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.common_error_connection_title)
                            .setMessage(R.string.common_error_connection_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog left showing so it does not outlive the activity's window.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


}
