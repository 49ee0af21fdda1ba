/*
 * Registers an existing gift card from its card number and, when the template says CVV is
 * available, its CVV. submitGiftCard checks the inputs, builds a request that is not an issuance,
 * and sends it with the template's ID. On OK it registers GCM, updates the stored pass, shows a
 * toast and finishes; failures show dialogs instead. The continue button or the keyboard action on
 * the last visible field starts the submit.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class GiftDigitizeActivity extends BaseActivity {

    private EditText cardNumberInput;
    private EditText cvvInput;

    /**
     * Shown while the create request runs; the callback and onDestroy set it back to null after
     * dismissing it.
     */
    ProgressDialog progressDialog;
    private PMGiftPassTemplateResponse giftResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");

        if (giftResponse == null) {
            finish();
        } else {
            setContentView(R.layout.gift_digitize_activity);
            setTitle(R.string.title_digitize_gift_card);

            cardNumberInput = (EditText) findViewById(R.id.text_card_number);
            cvvInput = (EditText) findViewById(R.id.text_cvv);

            // Both Done and Go submit, and returning true consumes the action so the keyboard's
            // default handling does not also run. Any other action returns false.
            TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                        submitGiftCard();
                        return true;
                    }
                    return false;
                }
            };

            // The submit listener goes on the last visible field: the CVV field when CVV is used,
            // otherwise the card number field, which is switched to a Go action.
            if (giftResponse.isCVVAvailable()) {
                cvvInput.setOnEditorActionListener(onEditorActionListener);
            } else {
                cvvInput.setVisibility(View.GONE);
                cardNumberInput.setImeOptions(EditorInfo.IME_ACTION_GO);
                cardNumberInput.setOnEditorActionListener(onEditorActionListener);
            }

            findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitGiftCard();
                }
            });
        }
    }

    final void submitGiftCard() {
        // The card number is checked first, so when both fields are empty only the card-number
        // dialog appears.
        if (TextUtils.isEmpty(cardNumberInput.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.gift_error_invalid_card_number_title)
                    .setMessage(R.string.gift_error_missing_card_number_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

        } else if (giftResponse.isCVVAvailable() && TextUtils.isEmpty(cvvInput.getText().toString())) {
            // A CVV is required only when the template makes it available; otherwise its hidden
            // field is never checked.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.gift_error_invalid_cvv_title)
                    .setMessage(R.string.gift_error_missing_cvv_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

        } else {
            // The card number is sent exactly as typed, without trimming.
            PMCreateGiftRequest createGiftRequest = new PMCreateGiftRequest()
                    .setIssuance(false)
                    .setCardNumber(cardNumberInput.getText().toString());

            // The CVV is decided by the field's text alone. The hidden field stays empty, so no
            // CVV is set when it is not used.
            if (!TextUtils.isEmpty(cvvInput.getText().toString())) {
                try {
                    // Integer.valueOf drops leading zeros, so "0123" is sent as 123.
                    createGiftRequest.setCvv(Integer.valueOf(cvvInput.getText().toString()));
                } catch(NumberFormatException e) {
                    // Text that cannot be parsed, such as a value above 2147483647, is sent as 0.
                    createGiftRequest.setCvv(0);
                }
            }

            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the spinner appears, so it doesn't cover the dialogs
            // that follow.
            mgr.hideSoftInputFromWindow(cardNumberInput.getWindowToken(), 0);

            progressDialog = PMProgressDialog.showProgress(this);
            // The request is keyed by the pass template ID taken from the response that started
            // this screen.
            PassMarketConsumerAPI.createGiftCard(giftResponse.getPassTemplate().getPassTemplateId(), createGiftRequest, new CreateGiftCallback() {
                @Override
                public void onCompleted(PMConsumerPass pass, HttpStatusCode statusCode) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // The success path runs even if the screen is already finishing, so the pass
                    // is still stored and the toast still appears.
                    if (statusCode == HttpStatusCode.OK) {
                        MainApplication.getInstance().registerGcm();
                        MainApplication.getInstance().updateConsumerPass(pass);
                        Toast.makeText(GiftDigitizeActivity.this, R.string.gift_toast_added, Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (isFinishing()) {
                        // The screen was left while the request ran: no error is shown on it.
                    } else if (statusCode == HttpStatusCode.BAD_REQUEST) {
                        // A 400 is taken to mean the card number was rejected; every other failure
                        // status shows the generic connection error.
                        new AlertDialog.Builder(GiftDigitizeActivity.this)
                                .setTitle(R.string.gift_error_invalid_card_number_title)
                                .setMessage(R.string.gift_error_invalid_card_number_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        new AlertDialog.Builder(GiftDigitizeActivity.this)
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
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here stops the spinner from outliving the window if the screen is destroyed
        // before the callback arrives.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
