/*
 * Registers a phone number through the consumer API and walks the user on to entering a
 * verification code. Tapping verify builds a register request, shows a progress dialog and sends
 * the request; the callback dismisses the dialog and then shows either a success dialog or an
 * error dialog. Confirming the success dialog starts LoginEnterVerificationActivity for a result.
 * Whatever that screen returns is passed straight back to this activity's caller, and this
 * activity then finishes.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.StatusCallback;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerRegisterRequest;

public class LoginRegisterActivity extends BaseActivity {

    /**
     * Holds the progress dialog shown while the register call is in flight. The callback clears it
     * and onDestroy dismisses it. It is package-private because the callback reaches it through
     * the activity returned by workerFragment rather than through the outer instance.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.login_register_verify_activity);

        // Set the activity's title
        setTitle(R.string.title_log_in_register);

        // Get the phone number from the intent
        final String phoneNumber = getIntent().getStringExtra("phone_number");
        // Without a phone number there is nothing to register, so the activity closes. The return
        // skips wiring the buttons; the layout has already been set by this point.
        if (TextUtils.isEmpty(phoneNumber)) {
            finish();
            return;
        }

        // Set instructions copy
        ((TextView)findViewById(R.id.text_instructions)).setText(R.string.login_register_instructions);

        // Set the register button listener
        findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create the register request
                final PMConsumerRegisterRequest registerRequest = new PMConsumerRegisterRequest();
                // The phone number is the only field set on the request.
                registerRequest.setPrimaryPhone(phoneNumber);

                // Show the progress dialog
                progressDialog = PMProgressDialog.showProgress(LoginRegisterActivity.this);

                // Register the user
                PassMarketConsumerAPI.register(registerRequest, true, new StatusCallback() {
                    @Override
                    public void onCompleted(boolean isSuccess, final PMStatus status) {
                        // Get a handle on this for use in the callbacks
                        final LoginRegisterActivity activity = (LoginRegisterActivity)workerFragment.getActivity();

                        // Be sure to dismiss the progress dialog
                        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                            activity.progressDialog.dismiss();
                            // Nulling the field stops onDestroy from dismissing the same dialog a
                            // second time.
                            activity.progressDialog = null;
                        }

                        // Handle the status code
                        switch (status.getStatusCode()) {
                            // Only a CREATED status counts as success. Any other status code falls
                            // through to the default error handling, whatever isSuccess says.
                            case CREATED:
                                // Display a success message and advance the user to enter the verification code
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.login_verify_verification_sent_title)
                                        .setMessage(LoginRegisterActivity.this.getString(R.string.login_verify_verification_sent_message, phoneNumber))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Create and start the enter verification code activity
                                                Intent intent = new Intent(activity, LoginEnterVerificationActivity.class);
                                                intent.putExtra("phone_number", phoneNumber);
                                                // Marks the next screen as part of registration
                                                // rather than a password reset.
                                                intent.putExtra("new_user", true);
                                                // The request code 1 is not checked in
                                                // onActivityResult.
                                                activity.startActivityForResult(intent, 1);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                break;
                            default:
                                // Default to the overridden message, if one exists
                                String errorDisplayMessage = null;
                                String errorDisplayTitle = null;
                                // Only UNSPECIFIED and USER_ALREADY_EXISTS show the server's own
                                // message. RATE_LIMIT_EXCEEDED gets both rate-limit strings. Any
                                // other error code leaves both values null, so the user sees the
                                // generic connection message under the register error title.
                                if (status.getErrorCode() == PMTypes.ErrorType.UNSPECIFIED || status.getErrorCode() == PMTypes.ErrorType.USER_ALREADY_EXISTS) {
                                    errorDisplayMessage = status.getMessage();
                                } else if (status.getErrorCode() == PMTypes.ErrorType.RATE_LIMIT_EXCEEDED) {
                                    errorDisplayTitle = LoginRegisterActivity.this.getString(R.string.login_error_rate_limit_title);
                                    errorDisplayMessage = LoginRegisterActivity.this.getString(R.string.login_error_rate_limit_message);
                                }

                                // Don't let the string be empty
                                if (errorDisplayMessage == null) {
                                    // This also covers a server message that came back null for
                                    // UNSPECIFIED or USER_ALREADY_EXISTS.
                                    errorDisplayMessage = LoginRegisterActivity.this.getString(R.string.common_error_connection_message);
                                }

                                // Don't let the title be empty
                                if (errorDisplayTitle == null) {
                                    // A custom title is set only for rate limiting; every other
                                    // case uses the register error title.
                                    errorDisplayTitle = LoginRegisterActivity.this.getString(R.string.login_register_error_title);
                                }

                                // Display an error message
                                new AlertDialog.Builder(activity)
                                        .setTitle(errorDisplayTitle)
                                        .setMessage(errorDisplayMessage)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                break;
                        }
                    }
                });
            }
        });

        // Set the cancel button listener
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish the activity
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The verification screen's result code and data, including a cancel, are forwarded
        // unchanged. Finishing then returns the caller straight to that outcome, with this screen
        // out of the way.
        super.onActivityResult(requestCode, resultCode, data);

        // Set the result, pass in data to the parent
        setResult(resultCode, data);

        // Close this Activity
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismiss the progress dialog if we are being destroyed
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissing here keeps a dialog from staying attached to a window that is going away
            // when the activity is destroyed mid-request.
            progressDialog.dismiss();
        }
    }
}
