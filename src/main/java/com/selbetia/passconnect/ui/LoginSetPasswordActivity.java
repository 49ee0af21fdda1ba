package com.selbetia.passconnect.ui;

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
import com.selbetia.passconnect.api.domainobjects.PMSetPasswordRequest;

/**
 * Collects a new password for the phone number and verification code passed in. It then either
 * verifies a new account or resets the password, and returns the password to the caller on
 * success.
 */
public class LoginSetPasswordActivity extends BaseActivity {

    private String phoneNumber;
    private String verificationCode;
    private boolean newUser;

    private EditText passwordInput;
    private EditText confirmInput;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the phone number and verification code from the intent
        phoneNumber = getIntent().getStringExtra("phone_number");
        verificationCode = getIntent().getStringExtra("verification_code");
        // A missing "new_user" extra defaults to true, which selects the verify path.
        newUser = getIntent().getBooleanExtra("new_user", true);
        // Both values go into the request, so the screen closes before the layout is set if either
        // is missing or empty.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(verificationCode)) {
            finish();
            return;
        }

        // Set the layout
        setContentView(R.layout.login_set_password_activity);

        // Set the activity's title
        setTitle(R.string.title_log_in_register);

        // Set instructions copy
        final TextView instructions1Text = (TextView)findViewById(R.id.text_instructions_1);
        final TextView instructions2Text = (TextView)findViewById(R.id.text_instructions_2);
        // Both paths share one layout; only the instruction text changes with newUser.
        if (newUser) {
            instructions1Text.setText(R.string.login_set_password_instructions_1);
            instructions2Text.setText(R.string.login_set_password_instructions_2);
        } else {
            instructions1Text.setText(R.string.login_set_password_instructions_new_1);
            instructions2Text.setText(R.string.login_set_password_instructions_new_2);
        }

        // Get the password and confirmation fields
        passwordInput = (EditText)findViewById(R.id.text_password_1);
        confirmInput = (EditText)findViewById(R.id.text_password_2);

        // Apply the font
        passwordInput.addTextChangedListener(new LoginFontTextWatcher(passwordInput));
        confirmInput.addTextChangedListener(new LoginFontTextWatcher(confirmInput));

        // Add a go button press listener to the confirmation field
        confirmInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int action, KeyEvent event) {
                // Only GO is consumed; returning false leaves other editor actions to default
                // handling.
                if (action == EditorInfo.IME_ACTION_GO) {
                    // Hide the keyboard and continue the login flow
                    submitPassword();
                    return true;
                }
                return false;
            }
        });

        // Set the log in button listener
        findViewById(R.id.btn_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard and continue the login flow
                submitPassword();
            }
        });
    }

    /**
     * Both the GO key and the log-in button call this. It validates the input and, only if it
     * passes, submits the request.
     */
    final void submitPassword() {
        // Get the password and confirmation, if there's a problem exit
        final String password = passwordInput.getText().toString();
        final String confirm = confirmInput.getText().toString();

        int errorDialogMessageKey = 0;
        // Checks run in order: at least 6 chars, then equal to the confirmation. For example,
        // "abc12" reports too-short even if the confirmation differs.
        if (password.length() < 6) {
            errorDialogMessageKey = R.string.login_set_password_error_too_short;
        } else if (!password.equals(confirm)) {
            errorDialogMessageKey = R.string.login_set_password_error_mismatch;
        }

        // 0 means no error; Android never assigns 0 as a resource id.
        if (errorDialogMessageKey != 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.login_register_error_title)
                    .setMessage(errorDialogMessageKey)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            // Create a set password request
            final PMSetPasswordRequest request = new PMSetPasswordRequest().setPassword(password).setCode(verificationCode);

            // Create the callback
            final StatusCallback statusCallback = new StatusCallback() {
                @Override
                public void onCompleted(boolean isSuccess, PMStatus status) {
                    // Get a handle on this for use in the callbacks
                    final LoginSetPasswordActivity activity = (LoginSetPasswordActivity)workerFragment.getActivity();

                    // Be sure to dismiss the progress dialog
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }

                    // Handle success by finishing the Activity
                    if (isSuccess) {
                        // Return with the successful result
                        Intent intent = new Intent();
                        // The caller gets the plain password back in the result extras.
                        intent.putExtra("password", password);
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                    } else {
                        // Default to the overridden message, if one exists
                        String errorDisplayMessage = null;
                        // Only UNSPECIFIED shows the server's message; other codes use the
                        // connection-error text.
                        if (status.getErrorCode() == PMTypes.ErrorType.UNSPECIFIED) {
                            errorDisplayMessage = status.getMessage();
                        }

                        // Don't let the string be empty
                        if (errorDisplayMessage == null) {
                            errorDisplayMessage = LoginSetPasswordActivity.this.getString(R.string.common_error_connection_message);
                        }

                        // Display an error message
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.login_register_error_title)
                                .setMessage(errorDisplayMessage)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            };

            // Hide the keyboard
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the progress dialog covers the screen.
            inputManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

            // Display the progress dialog
            progressDialog = PMProgressDialog.showProgress(this);

            // Check if the password is a reset or registration
            if (newUser) {
                PassMarketConsumerAPI.verify(phoneNumber, request, statusCallback);
            } else {
                PassMarketConsumerAPI.resetPassword(phoneNumber, request, statusCallback);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismiss the progress dialog
        if (progressDialog != null) {
            // Dismissed whether or not it is showing, then cleared.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
