/*
 * Collects the verification code sent to the phone number passed in the launch intent, and hands
 * it on to the password step. The phone number, the new-user flag and the code go to
 * LoginSetPasswordActivity, which is started for a result. If that screen returns RESULT_OK, its
 * result data is passed back to this screen's caller and this screen closes. A resend button asks
 * PassMarketConsumerAPI to send the code again, shows a progress dialog meanwhile, and reports the
 * outcome in an alert.
 */
package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.StatusCallback;
import com.selbetia.passconnect.api.constants.PMTypes;

/**
 * A screen that prompts the user to enter the verification code that was sent
 * to their phone.
 */
public class LoginEnterVerificationActivity extends BaseActivity {
    /**
     * Kept in a field so the resend callback and onDestroy can dismiss it; it is set back to null
     * once dismissed.
     */
    ProgressDialog progressDialog;
    private TextView codeField;
    /**
     * Defaults to true when the launcher gives no "new_user" extra, and is passed on unchanged to
     * the password screen.
     */
    private boolean newUser;
    String phoneNumber;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_enter_verification_activity);
        setTitle(R.string.title_log_in_register);
        
        phoneNumber = getIntent().getStringExtra("phone_number");
        newUser = getIntent().getBooleanExtra("new_user", true);
        // Without a phone number neither the resend call nor the next screen has anything to use,
        // so the screen closes; the return skips layout lookup and listener setup.
        if (TextUtils.isEmpty(phoneNumber)) {
            finish();
            return;
        }
        
        codeField = (EditText) findViewById(R.id.text_verification_code);
        
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Go action submits; returning false for other actions lets
                // the editor handle them itself.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    LoginEnterVerificationActivity.this.submitVerificationCode();
                    return true;
                }
                
                return false;
            }
        });
        
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginEnterVerificationActivity.this.submitVerificationCode();
            }
        });
        
        findViewById(R.id.btn_resend_verification).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                progressDialog = PMProgressDialog.showProgress(LoginEnterVerificationActivity.this);
                PassMarketConsumerAPI.resendVerification(phoneNumber, true, new StatusCallback() {
                    @Override
                    public void onCompleted(boolean success, PMStatus status) {
                        // The activity used for the dialogs comes from workerFragment rather than
                        // from the enclosing instance.
                        final LoginEnterVerificationActivity activity =
                            (LoginEnterVerificationActivity) workerFragment.getActivity();
                        
                        // The dialog may already be gone, since onDestroy dismisses it and nulls
                        // the field, so both the null and the isShowing checks guard the dismiss.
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
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        }
                        else {
                            //Show an error message to the user
                            String errorMessage = null;
                            
                            // Only an UNSPECIFIED error shows the server's own message; any other
                            // error code, or an UNSPECIFIED status with a null message, falls back
                            // to the generic connection-error text.
                            if (status.getErrorCode() ==
                                PMTypes.ErrorType.UNSPECIFIED) {
                                errorMessage = status.getMessage();
                            }
                            
                            if (errorMessage == null) {
                                errorMessage = getString(R.string.common_error_connection_message);
                            }
                            
                            new AlertDialog.Builder(activity)
                                .setTitle(R.string.login_register_error_title)
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        }
                    }
                });
            }
        });
    }
    
    final void submitVerificationCode()
    {
        String verificationCode = codeField.getText().toString();
        
        // The only check is an exact length of six characters, so "12345" and "1234567" are
        // rejected while any six characters pass; nothing tests that they are digits.
        if (verificationCode.length() != 6) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.login_enter_verification_error_invalid_title)
                .setMessage(R.string.login_enter_verification_error_invalid_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
            return;
        }
        
        InputMethodManager inputManager =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Hides the soft keyboard before the next screen opens.
        inputManager.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
        
        Intent intent = new Intent(this, LoginSetPasswordActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("new_user", newUser);
        intent.putExtra("verification_code", verificationCode);
        // The request code is not checked in onActivityResult; any result from here is handled the
        // same way.
        startActivityForResult(intent, 1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result, such as the user backing out of the password screen, leaves this screen
        // open so the code can be entered again; an OK result is forwarded to the caller with its
        // data unchanged.
        if (resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            setResult(resultCode, data);
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Dismissing here stops a dialog from outliving the window it was shown in when the screen
        // is destroyed while a resend is still in progress.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
