/*
 * Signs a user in or starts registration by phone number. If the user is already authenticated,
 * onCreate goes straight to completeLogin; otherwise it shows a phone field that reformats itself
 * as the user types and may be prefilled from the device's line number. Submitting strips the
 * number to digits, needs at least ten, and asks the server whether it is registered and verified.
 * It then opens the password screen with a follow-up screen chosen from that answer. When the
 * password screen returns a consumer, completeLogin downloads a pending pass, opens a requested
 * screen inside this app, or returns the caller's extras as the result.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.ValidateUsernameCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.utils.IntentHelper;

public class LoginActivity extends BaseActivity {
    /**
     * Shown while validateUsername runs and dismissed by the callback, onActivityResult or
     * onDestroy, whichever comes first.
     */
    PMProgressDialog progressDialog;
    private EditText phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PassMarketConsumerAPI.isAuthenticated()) {
            completeLogin(null);
        } else {
            setContentView(R.layout.login_activity);

            setTitle(R.string.title_log_in_register);

            phoneField = (EditText) findViewById(R.id.text_phone);
            phoneField.addTextChangedListener(new LoginFontTextWatcher(phoneField) {
                // The replace below fires afterTextChanged again; this toggle lets every other
                // call reformat, so the rewrite doesn't recurse without end.
                private boolean skipChange = true;

                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    if (skipChange) {
                        skipChange = false;
                        // Strip all nondigits
                        String phone = s.toString().replaceAll("\\D", "");
                        // Remove any leading 1 or 0
                        phone = phone.replaceFirst("^[10]", "");
                        // Place opening parenthesis around area code and add a space
                        phone = phone.replaceFirst("^(\\d{3})(\\d)", "($1) $2");
                        // Place hyphen in the middle
                        phone = phone.replaceFirst("( \\d{3})(\\d)", "$1-$2");

                        // Trace: "15551234567" loses the leading 1, becomes "(555) 1234567", then
                        // "(555) 123-4567"; with three or fewer digits no parenthesis is added.
                        s.replace(0, s.length(), phone);
                    } else {
                        skipChange = true;
                    }
                }
            });
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null or empty; only a non-empty number is set, and setting
            // it also runs the formatter.
            String phoneNumber = telephonyManager.getLine1Number();
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneField.setText(phoneNumber);
            }

            phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId,
                                              KeyEvent event) {
                    // Only the Go action submits; returning false leaves other actions to default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        submitPhoneNumber();
                        return true;
                    }
                    return false;
                }
            });

            findViewById(R.id.btn_log_in_register).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPhoneNumber();
                }
            });

            // Callers pass suppress_login_toast to skip the hint.
            if (!getIntent().getBooleanExtra("suppress_login_toast", false)) {
                Toast.makeText(this,
                        R.string.login_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    final void submitPhoneNumber() {
        // Counts digits only, after the watcher has dropped a leading 1 or 0, so ten digits means
        // area code plus local number.
        final String phoneNumber = phoneField.getText().toString().replaceAll("\\D", "");
        if (phoneNumber.length() < 10) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.login_error_invalid_phone_title)
                    .setMessage(R.string.login_error_invalid_phone_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            // hide virtual keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);

            progressDialog = PMProgressDialog.showProgress(this);

            PassMarketConsumerAPI.validateUsername(phoneNumber, new ValidateUsernameCallback() {
                @Override
                public void onCompleted(boolean success, boolean isRegistered, boolean isVerified, HttpStatusCode statusCode) {
                    // The activity is taken from workerFragment when the call completes, not from
                    // the enclosing instance.
                    LoginActivity activity = (LoginActivity) workerFragment.getActivity();
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }

                    if (success) {
                        Intent enterPasswordIntent = new Intent(activity, LoginPasswordActivity.class);
                        enterPasswordIntent.putExtra("phone_number", phoneNumber);
                        // The follow-up screen goes to the password screen as
                        // activity_component_name: registration if the number is unregistered,
                        // verification if it is registered but unverified, and none if it is both
                        // registered and verified.
                        if (!isRegistered) {
                            enterPasswordIntent.putExtra("activity_component_name",
                                    new ComponentName(activity, LoginRegisterActivity.class));
                        } else if (!isVerified) {
                            enterPasswordIntent.putExtra("activity_component_name",
                                    new ComponentName(activity, LoginVerifyActivity.class));
                        }
                        // Request code 1 is the one onActivityResult matches.
                        activity.startActivityForResult(enterPasswordIntent, 1);
                    } else {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs request 1, RESULT_OK and a consumer extra; any other result leaves this screen
        // open for another try.
        if (requestCode == 1 && resultCode == RESULT_OK && data.hasExtra("consumer")) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Registers for GCM only when a sender id is configured.
            if (!TextUtils.isEmpty(getString(R.string.gcm_sender_id))) {
                MainApplication.getInstance().registerGcm();
            }

            completeLogin(data.getParcelableExtra("consumer"));
        }
    }

    /**
     * Precedence: a pending pass download comes first, then a requested screen, then returning a
     * result. The activity finishes in every case. consumer is null on the already-signed-in path.
     */
    private void completeLogin(PMConsumer consumer) {
        if (getIntent().hasExtra("pass_download_url")) {
            IntentHelper.downloadPass(this, getIntent().getStringExtra("pass_download_url"));
        } else if (getIntent().hasExtra("activity_component_name")) {
            ComponentName component = getIntent().getParcelableExtra("activity_component_name");
            // Only components in this app's package are started; others are skipped, but the
            // activity still finishes.
            if (component != null && getPackageName().equals(component.getPackageName())) {
                Intent launchIntent = new Intent();
                launchIntent.setComponent(component);
                if (consumer != null)
                    launchIntent.putExtra("consumer", consumer);

                startActivity(launchIntent);
            }
        } else {
            Intent resultIntent = new Intent();
            // Copies every incoming extra into the result, so the caller gets back the extras it
            // sent.
            if (getIntent().getExtras() != null) {
                resultIntent.putExtras(getIntent().getExtras());
            }
            setResult(RESULT_OK, resultIntent);
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing without setResult gives the caller RESULT_CANCELED.
        if (item.getItemId() == R.id.action_cancel) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
