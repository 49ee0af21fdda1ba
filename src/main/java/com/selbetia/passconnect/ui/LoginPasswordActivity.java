/*
 * Logs a consumer in with the phone number from the launch intent and a typed password, then loads
 * the consumer's account data before returning the consumer to the caller. After a successful
 * login it stores the consumer id, fetches passes for the agency of the current server, and in
 * loyalty builds makes sure a loyalty pass exists and favorites the account from an active search.
 * Only then does finishWithConsumer return RESULT_OK. The forgot-password path sends a
 * verification code and opens LoginEnterVerificationActivity. A password returned by any started
 * screen through onActivityResult is filled in and logged in with straight away. One
 * progressDialog field is shared by all these callbacks and is dismissed on every finishing or
 * error path, and in onDestroy.
 */
package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.google.gson.Gson;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.ConsumerLoginCallback;
import com.selbetia.passconnect.api.callbacks.CreatePassCallback;
import com.selbetia.passconnect.api.callbacks.FavoriteAccountCallback;
import com.selbetia.passconnect.api.callbacks.GetPassesCallback;
import com.selbetia.passconnect.api.callbacks.StatusCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.IntentHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A screen that prompts the user for an existing password for the current
 * consumer, and then performs the login flow, if the password is valid.
 */
public class LoginPasswordActivity extends BaseActivity {
    EditText passwordField;
    /**
     * Stays on screen from the start of logIn through the pass fetch and any pass creation; each
     * error branch and finishWithConsumer dismiss it and set it to null.
     */
    PMProgressDialog progressDialog;
    String phoneNumber;
    
    /**
     * Static, so a single instance is shared by all instances of this screen; it serialises a
     * newly created loyalty pass before that pass is saved to preferences.
     */
    static final Gson gson = new Gson();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        phoneNumber = getIntent().getStringExtra("phone_number");
        // The check comes before setContentView, so a screen started without a phone number closes
        // without inflating its layout.
        if (TextUtils.isEmpty(phoneNumber)) {
            finish();
            return;
        }
        
        setContentView(R.layout.login_password_activity);
        setTitle(R.string.title_log_in_register);
        
        passwordField = (EditText) findViewById(R.id.text_password);
        
        //Add font text watcher to the password field
        passwordField.addTextChangedListener(new LoginFontTextWatcher(passwordField));
        
        //Add listener for forgot password button click
        findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                
                // Hides the keyboard so it does not cover the progress dialog and the alert that
                // follow.
                inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                
                progressDialog = PMProgressDialog.showProgress(LoginPasswordActivity.this);
                PassMarketConsumerAPI.forgotPassword(phoneNumber, true, new StatusCallback() {
                    @Override
                    public void onCompleted(boolean success, PMStatus status) {
                        final LoginPasswordActivity activity =
                            (LoginPasswordActivity) workerFragment.getActivity();
                        
                        if ((activity.progressDialog != null) &&
                            activity.progressDialog.isShowing()) {
                            activity.progressDialog.dismiss();
                            activity.progressDialog = null;
                        }
                        
                        if (success) {
                            //Show success message to the user
                            new AlertDialog.Builder(activity)
                                .setTitle(R.string.login_verify_verification_sent_title)
                                .setMessage(getString(R.string.login_verify_verification_sent_message, phoneNumber))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int which) {
                                        Intent i = new Intent(activity, LoginEnterVerificationActivity.class);
                                        i.putExtra("phone_number", phoneNumber);
                                        i.putExtra("new_user", false);
                                        activity.startActivityForResult(i, 2);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        }
                        else {
                            //Show an error message to the user
                            String errorMessage = null;
                            String errorTitle = null;
                            
                            // UNSPECIFIED shows the server message under the default title, and
                            // RATE_LIMIT_EXCEEDED gets its own title and message. Any other code,
                            // or an UNSPECIFIED status with a null message, gets the
                            // connection-error message; the register-error title is used whenever
                            // no title was set.
                            if (status.getErrorCode() ==
                                PMTypes.ErrorType.UNSPECIFIED) {
                                errorMessage = status.getMessage();
                            }
                            else if (status.getErrorCode() ==
                                PMTypes.ErrorType.RATE_LIMIT_EXCEEDED) {
                                errorTitle = getString(R.string.login_error_rate_limit_title);
                                errorMessage = getString(R.string.login_error_rate_limit_message);
                            }
                            
                            if (errorMessage == null) {
                                errorMessage = getString(R.string.common_error_connection_message);
                            }
                            if (errorTitle == null) errorTitle = getString(R.string.login_register_error_title);
                            
                            new AlertDialog.Builder(activity)
                                .setTitle(errorTitle)
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        }
                    }
                });
            }
        });
        
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action submits; other actions return false so the editor keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    LoginPasswordActivity.this.logIn();
                    return true;
                }
                
                return false;
            }
        });
        
        findViewById(R.id.btn_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginPasswordActivity.this.logIn();
            }
        });
        
        //If there is an activity name specified in the intent extras, then
        //start it
        ComponentName targetActivity = getIntent().getParcelableExtra("activity_component_name");
        // The optional target screen is started at once with the phone number, under request code
        // 1; onActivityResult decides whether this screen stays open afterwards.
        if (targetActivity != null) {
            final Intent i = new Intent();
            i.setComponent(targetActivity);
            i.putExtra("phone_number", phoneNumber);
            this.startActivityForResult(i, 1);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result carrying a non-empty "password" extra, from either request code, fills the
        // field and logs in at once; the return skips the finish below.
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            String password = data.getStringExtra("password");
            
            if (!TextUtils.isEmpty(password)) {
                passwordField.setText(password);
                logIn();
                return;
            }
        }
        
        // Any other result from the request 1 screen closes this screen as well. Example: the
        // target returns RESULT_CANCELED, so the screen finishes, while a cancelled request 2
        // leaves it open.
        if (requestCode == 1) {
            finish();
        }
    }
    
    @SuppressWarnings("deprecation")
    final void logIn()
    {
        // Only emptiness is checked, so a password of spaces is still sent to the server.
        if (TextUtils.isEmpty(passwordField.getText())) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.login_error_invalid_password_title)
                .setMessage(R.string.login_error_invalid_password_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
            return;
        }
        
        PMConsumerLoginRequest loginRequest = new PMConsumerLoginRequest();
        loginRequest.setPrimaryPhone(phoneNumber);
        loginRequest.setPassword(passwordField.getText().toString());
        InputMethodManager inputManager =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        
        progressDialog = PMProgressDialog.showProgress(this);
        
        final SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The callbacks below depend on the progressDialog set just above; they dismiss it on
        // failure or leave it for finishWithConsumer.
        PassMarketConsumerAPI.logIn(loginRequest, new ConsumerLoginCallback() {
            @Override
            public void onCompleted(final PMConsumer consumer, PMStatus status) {
                final LoginPasswordActivity activity =
                    (LoginPasswordActivity) workerFragment.getActivity();
                
                // Only an HTTP OK status counts as a successful login, and the consumer is read
                // only in this branch.
                if (status.getStatusCode() == HttpStatusCode.OK) {
                    
                    // Saves the consumer id to the default shared preferences under "consumer_id"
                    // as soon as the login succeeds, before the passes are fetched.
                    defaultSharedPrefs.edit().putString("consumer_id", consumer.getConsumerId()).apply();
                    
                    //Set user id to crittercism
                    Crittercism.setUsername(consumer.getConsumerId());
                    
                    // The PRODUCTION server uses the production agency id string, and any other
                    // server uses the stage one.
                    String agencyId = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ?
                                      getString(R.string.agency_id_production) :
                                      getString(R.string.agency_id_stage);
                    
                    PassMarketConsumerAPI.getPasses(agencyId, new GetPassesCallback() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onCompleted(PMConsumerPass[] passes, HttpStatusCode statusCode) {
                            if (statusCode == HttpStatusCode.OK) {
                                // Stored on MainApplication before branching, because
                                // createPassesAndFinish reads the passes back from there.
                                MainApplication.getInstance().setConsumerPasses(passes);
                                
                                if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
                                    //Create a blank loyalty pass for this user
                                    createPassesAndFinish(consumer);
                                }
                                else {
                                    finishWithConsumer(consumer);
                                }
                            }
                            else {
                                //Show error, and logout user
                                if ((progressDialog != null) &&
                                    progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                
                                // The consumer id was already saved above, so a failed pass fetch
                                // calls logOut on MainApplication before showing the connection
                                // error.
                                MainApplication.getInstance().logOut();
                                
                                new AlertDialog.Builder(workerFragment.getActivity())
                                    .setTitle(R.string.common_error_connection_title)
                                    .setMessage(R.string.common_error_connection_message)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                            }
                        }
                    });
                }
                else {
                    if ((activity.progressDialog != null) &&
                        activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }
                    
                    // An unverified consumer gets a yes/no prompt, and yes starts verification for
                    // the same phone number through IntentHelper.
                    if (status.getErrorCode() ==
                        PMTypes.ErrorType.CONSUMER_NOT_VERIFIED) {
                        new AlertDialog.Builder(LoginPasswordActivity.this)
                            .setMessage(R.string.login_error_not_verified)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    IntentHelper.startVerification(LoginPasswordActivity.this, phoneNumber);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    }
                    else {
                        //Show an error message to the user
                        String errorMessage = null;
                        
                        // A connection error is checked first and wins over the error code.
                        // Otherwise an UNSPECIFIED code shows the server message, and a null
                        // message or any other code falls back to the generic login-failed text.
                        if (status.getStatusCode() ==
                            HttpStatusCode.CONNECTION_ERROR) {
                            errorMessage = getString(R.string.common_error_connection_message);
                        }
                        else if (status.getErrorCode() ==
                            PMTypes.ErrorType.UNSPECIFIED) {
                            errorMessage = status.getMessage();
                        }
                        
                        if (errorMessage == null) {
                            errorMessage = getString(R.string.login_error_failed_message);
                        }
                        
                        new AlertDialog.Builder(LoginPasswordActivity.this)
                            .setTitle(R.string.login_error_failed_title)
                            .setMessage(errorMessage)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    }
                }
            }
        });
    }

    /**
     * Runs only in loyalty builds, after the passes are stored. If any pass already has the
     * LOYALTY type it finishes at once. Otherwise it creates a pass from a loyalty template and,
     * when a search account is selected, favorites that account, finishing only after both calls
     * report back.
     */
    final void createPassesAndFinish(final PMConsumer consumer) {
        
        //Now check if consumer has a local pass with loyalty pass type
        //If that's not the case then create a blank pass
        final SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        boolean isLoyalty = false;
        
        //Check if any passes are loyalty
        for (PMConsumerPass pass : MainApplication.getInstance().getConsumerPasses()) {
            if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                isLoyalty = true;
                break;
            }
        }
        
        if (!isLoyalty) {
            // The default template id depends on the server in the same way as the agency id: the
            // production string for PRODUCTION, the stage string for anything else.
            String templateId = PassMarketConsumerAPI.getServer() ==
                PassMarketConsumerAPI.Server.PRODUCTION ?
                                getString(R.string.loyalty_default_template_id_production) :
                                getString(R.string.loyalty_default_template_id_stage);
            
            // A LOYALTY template on the selected search account replaces the default; if the
            // account has several, the last one in the list is used.
            if (SearchActivity.getSelectedAccount() != null) {
                for (PMSearchPassTemplate template : SearchActivity.getSelectedAccount().getTemplates()) {
                    if (template.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                        //This is the loyalty template, so override default one
                        templateId = template.getPassTemplateId();
                    }
                }
            }
            
            // Counts the two outstanding steps, pass creation and favoriting, and whichever brings
            // it to zero calls finishWithConsumer. With an account selected the count goes 2 to 1
            // to 0 as the two callbacks arrive; with none, the else branch below takes it to 1, so
            // pass creation alone reaches 0.
            final AtomicInteger callsRemaining = new AtomicInteger(2);
            
            PassMarketConsumerAPI.createPass(templateId, new CreatePassCallback() {
                @Override
                public void onCompleted(PMConsumerPass pass, HttpStatusCode statusCode) {
                    if (statusCode == HttpStatusCode.OK) {
                        // The created pass is stored as JSON under "loyalty_pass" and also merged
                        // into the in-memory pass list.
                        defaultSharedPrefs.edit().
                            putString("loyalty_pass", gson.toJson(pass)).
                            apply();
                        MainApplication.getInstance().updateConsumerPass(pass);
                        
                        if (callsRemaining.decrementAndGet() == 0) {
                            finishWithConsumer(consumer);
                        }
                    }
                    else {
                        // On failure the counter is left as it is, so this path never reaches
                        // finishWithConsumer; it logs out and shows a connection error.
                        if ((progressDialog != null) &&
                            progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        
                        MainApplication.getInstance().logOut();
                        
                        new AlertDialog.Builder(workerFragment.getActivity())
                            .setTitle(R.string.common_error_connection_title)
                            .setMessage(R.string.common_error_connection_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    }
                }
            });
            
            //Now check if there is a search in progress or completed.
            //If so, then save its account as a favorite
            if (SearchActivity.getSelectedAccount() != null) {
                PassMarketConsumerAPI.favoriteAccount(SearchActivity.getSelectedAccount().getAccountId(),
                                                      new FavoriteAccountCallback() {
                        @Override
                        public void onCompleted(boolean success, HttpStatusCode statusCode) {
                            //Also update the favorites list in memory
                            MainApplication.getInstance().setFavorites(null);
                            
                            if (callsRemaining.decrementAndGet() == 0) {
                                finishWithConsumer(consumer);
                            }
                        }
                    });
            }
            else {
                // Stands in for the favorite callback that will never come, so the pass-creation
                // callback is the one that reaches zero.
                callsRemaining.decrementAndGet();
            }
        }
        else {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The consumer already has a loyalty pass, so nothing needs to be created and the
            // login completes at once.
            finishWithConsumer(consumer);
        }
    }
    
    @SuppressWarnings("deprecation")
    final void finishWithConsumer(PMConsumer consumer) {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
        final Intent i = new Intent();
        i.putExtra("consumer", consumer);
        setResult(Activity.RESULT_OK, i);
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unlike the resend screen, this one dismisses the dialog only while it is showing, and it
        // still clears the field in that case.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
