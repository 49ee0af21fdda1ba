/*
 * Collects the gift sender's name, card and billing details for a gift purchase passed in through
 * the intent, validates them, and hands the completed request to the confirmation screen. onCreate
 * binds the views and builds one form of per-field validators. It also prefills the fields from a
 * billing consumer saved as JSON in the default shared preferences. Picking a country runs
 * applyLocale, which keeps the country spinner, state spinner and postal-code keyboard in step.
 * Before validating, the continue button points the postal validator at the selected country, and
 * after a successful check it saves the sender so the next visit is prefilled.
 */
package com.selbetia.passconnect.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.passconnect.constants.LocaleData;
import com.selbetia.passconnect.views.CountrySpinner;
import com.selbetia.passconnect.views.StateSpinner;
import com.selbetia.toolkit.ui.form.iM3EmailValidator;
import com.selbetia.toolkit.ui.form.iM3Form;
import com.selbetia.toolkit.ui.form.iM3FormEditText;
import com.selbetia.toolkit.ui.form.iM3FormValidator;
import com.selbetia.toolkit.ui.form.iM3NotEmptyValidator;
import com.selbetia.toolkit.ui.form.iM3PhoneValidator;
import com.selbetia.toolkit.ui.form.iM3PostalCodeValidator;
import com.selbetia.toolkit.utils.iM3CreditCardHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GiftPurchaseSenderActivity extends BaseActivity {
    /**
     * Shared with ExpDatePickerListener to render the chosen expiry, for example March of a year
     * ending in 27 shows as 03/27.
     */
    @SuppressLint("SimpleDateFormat")
    static final DateFormat expDateFormat = new SimpleDateFormat("MM/yy");
    static final Gson gson = new Gson();

    /**
     * Set by the expiry picker callback and stays null until a month is picked; the expiry
     * validator and the outgoing request both read it.
     */
    Date expDate;
    SharedPreferences preferences;
    iM3Form form;
    /**
     * Both this and purchaseRequest come in as parcelable extras and are forwarded to the
     * confirmation screen; only purchaseRequest is changed here, with sender, card and expiry.
     */
    PMGiftPassTemplateResponse giftResponse;
    PMCreateGiftRequest purchaseRequest;
    /**
     * Kept as a field so the continue handler can switch its locale to the selected country just
     * before each validation.
     */
    iM3PostalCodeValidator postalCodeValidator;

    iM3FormEditText firstNameField, lastNameField;
    iM3FormEditText cardNumberField, cvvField, expDateField;
    iM3FormEditText phoneField, emailField, confirmEmailField;
    iM3FormEditText addressLine1Field, addressLine2Field, cityField;
    CountrySpinner countrySpinner;
    StateSpinner stateSpinner;
    iM3FormEditText postalCodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");
        purchaseRequest = getIntent().getParcelableExtra("purchase_request");

        // Both extras are required; if either is missing the activity finishes without showing a
        // layout.
        if (giftResponse != null && purchaseRequest != null) {
            setContentView(R.layout.gift_purchase_sender_activity);
            setTitle(R.string.title_credit_card_info);

            firstNameField = (iM3FormEditText) findViewById(R.id.text_first_name);
            lastNameField = (iM3FormEditText) findViewById(R.id.text_last_name);
            cardNumberField = (iM3FormEditText) findViewById(R.id.text_card_number);
            cvvField = (iM3FormEditText) findViewById(R.id.text_cvv);
            expDateField = (iM3FormEditText) findViewById(R.id.text_exp_date);
            phoneField = (iM3FormEditText) findViewById(R.id.text_phone);
            emailField = (iM3FormEditText) findViewById(R.id.text_email);
            confirmEmailField = (iM3FormEditText) findViewById(R.id.text_confirm_email);
            addressLine1Field = (iM3FormEditText) findViewById(R.id.text_address_line_1);
            addressLine2Field = (iM3FormEditText) findViewById(R.id.text_address_line_2);
            cityField = (iM3FormEditText) findViewById(R.id.text_city);
            countrySpinner = (CountrySpinner) findViewById(R.id.spinner_country);
            stateSpinner = (StateSpinner) findViewById(R.id.spinner_state);
            postalCodeField = (iM3FormEditText) findViewById(R.id.text_postal_code);

            // Taps on the expiry field go to ExpDateClickListener, and the picker result comes
            // back through ExpDatePickerListener into expDate and this field.
            expDateField.setOnClickListener(new ExpDateClickListener(this));
            // Formats the number as it is typed; submission strips it back to digits.
            phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Looks up the locale by its position in the country adapter, then re-syncs
                    // the state list and postal keyboard without passing a state.
                    Locale locale = ((CountrySpinner.Adapter) countrySpinner.getAdapter()).getItem(position);
                    applyLocale(locale, null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Starts with US rules; the continue handler resets the locale to the selected country
            // before every validation.
            postalCodeValidator = new iM3PostalCodeValidator(getString(R.string.validation_postal_code), Locale.US);
            form = new iM3Form()
                    .addField(firstNameField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                    .addField(lastNameField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                    .addField(cardNumberField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                            new iM3FormValidator() {
                                @Override
                                public boolean isValid(String text) {
                                    // Reads the card field directly rather than the text argument.
                                    return iM3CreditCardHelper.isValidNumber(cardNumberField.getText().toString());
                                }

                                @Override
                                public String getErrorMessage() {
                                    return getString(R.string.validation_card_number);
                                }
                            })
                    .addField(cvvField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                            new iM3FormValidator() {
                                @Override
                                public boolean isValid(String text) {
                                    // The CVV length must equal the length expected for the card
                                    // number's type, so editing the card number can make an
                                    // already filled CVV fail.
                                    return iM3CreditCardHelper.getCvvLength(cardNumberField.getText().toString()) == cvvField.getText().toString().length();
                                }

                                @Override
                                public String getErrorMessage() {
                                    return getString(R.string.validation_cvv);
                                }
                            })
                    .addField(expDateField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                            new iM3FormValidator() {
                                @Override
                                public boolean isValid(String text) {
                                    // Builds midnight on the first of the current month with
                                    // milliseconds cleared, so the current month still passes: if
                                    // today is in May, a picked May of this year passes and April
                                    // fails.
                                    Calendar expiration = Calendar.getInstance();
                                    expiration.set(expiration.get(Calendar.YEAR), expiration.get(Calendar.MONTH),
                                            1, 0, 0, 0);
                                    expiration.set(Calendar.MILLISECOND, 0);
                                    return expDate.getTime() >= expiration.getTimeInMillis();
                                }

                                @Override
                                public String getErrorMessage() {
                                    return getString(R.string.validation_exp_date);
                                }
                            })
                    .addField(phoneField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                            new iM3PhoneValidator(getString(R.string.validation_phone)))
                    .addField(emailField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                            new iM3EmailValidator(getString(R.string.validation_email)))
                    .addField(confirmEmailField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                            new iM3FormValidator() {
                                @Override
                                public boolean isValid(String text) {
                                    // Exact, case-sensitive match against the first email field.
                                    return emailField.getText().toString().equals(confirmEmailField.getText().toString());
                                }

                                @Override
                                public String getErrorMessage() {
                                    return getString(R.string.validation_confirm_email);
                                }
                            })
                    .addField(addressLine1Field, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                    .addField(cityField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                    .addField(countrySpinner, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                    .addField(stateSpinner, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                    .addField(postalCodeField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                            postalCodeValidator);

            // The saved consumer holds only personal and address fields, so card number, CVV and
            // expiry are never restored.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String billingConsumer = preferences.getString("billing_consumer", null);
            if (billingConsumer != null) {
                PMConsumer consumer = gson.fromJson(billingConsumer, PMConsumer.class);
                firstNameField.setText(consumer.getFirstName());
                lastNameField.setText(consumer.getLastName());
                phoneField.setText(consumer.getPrimaryPhone());
                emailField.setText(consumer.getEmailAddress());
                addressLine1Field.setText(consumer.getAddressLine1());
                addressLine2Field.setText(consumer.getAddressLine2());
                cityField.setText(consumer.getCity());
                // Finds the STATES_BY_COUNTRY key whose country code equals the saved one; if none
                // matches, locale stays null and applyLocale receives null.
                Locale locale = null;
                for (Locale key : LocaleData.STATES_BY_COUNTRY.keySet()) {
                    if (key.getCountry().equals(consumer.getCountry())) {
                        locale = key;
                        break;
                    }
                }
                // Runs before the postal code is set so the field's input type already fits the
                // country.
                applyLocale(locale, consumer.getState());
                postalCodeField.setText(consumer.getPostalCode());
            }

            findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no selection it falls back to US, and the same locale supplies the
                    // country code stored on the sender.
                    Locale locale = (Locale) countrySpinner.getSelectedItem();
                    if (locale == null) {
                        locale = Locale.US;
                    }
                    if (postalCodeValidator != null) {
                        postalCodeValidator.setLocale(locale);
                    }
                    // Any failing field blocks continuing and shows one generic dialog.
                    if (!form.validate()) {
                        new AlertDialog.Builder(GiftPurchaseSenderActivity.this)
                                .setTitle(R.string.gift_purchase_invalid_form_title)
                                .setMessage(R.string.gift_purchase_invalid_form_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        // Keeps digits only, dropping the watcher's punctuation: "(555) 123-4567"
                        // becomes "5551234567".
                        String phone = phoneField.getText().toString().replaceAll("\\D", "");

                        PMConsumer consumer = new PMConsumer()
                                .setFirstName(firstNameField.getText().toString())
                                .setLastName(lastNameField.getText().toString())
                                .setPrimaryPhone(phone)
                                .setEmailAddress(emailField.getText().toString())
                                .setAddressLine1(addressLine1Field.getText().toString())
                                .setAddressLine2(addressLine2Field.getText().toString())
                                .setCity(cityField.getText().toString())
                                .setCountry(locale.getCountry())
                                .setState(stateSpinner.getSelectedItem().toString())
                                .setPostalCode(postalCodeField.getText().toString());
                        // The CVV is stored as an int, so a leading zero is not kept: "012"
                        // becomes 12.
                        purchaseRequest.setSender(consumer)
                                .setCardNumber(cardNumberField.getText().toString())
                                .setCvv(Integer.parseInt(cvvField.getText().toString(), 10))
                                .setExpDate(expDate);

                        // Written only after validation passes, so only validated billing details
                        // are prefilled next time; apply writes in the background.
                        preferences.edit().putString("billing_consumer",
                                gson.toJson(consumer)).apply();

                        // The confirmation screen gets the unchanged gift response and the filled
                        // request under the same extra keys this screen read.
                        Intent intent = new Intent(GiftPurchaseSenderActivity.this,
                                GiftPurchaseConfirmActivity.class);
                        intent.putExtra("gift_response", giftResponse);
                        intent.putExtra("purchase_request", purchaseRequest);
                        startActivity(intent);
                    }
                }
            });
        } else {
            // Missing extras close the screen straight away.
            finish();
        }
    }

    /**
     * Used by the country listener and by the prefill. Locales are compared with == and !=, so the
     * argument must be the same Locale object the adapter holds; an equal but separate instance is
     * not found. Selecting a new country fires the country listener, which calls back here with
     * that same locale and finds everything already in step.
     */
    final void applyLocale(Locale locale, String state) {
        // Searches the adapter only when the locale isn't already selected; if no item matches,
        // the current selection stays.
        if (countrySpinner.getSelectedItem() != locale) {
            for (int i = 0; i < countrySpinner.getAdapter().getCount(); i++) {
                if (countrySpinner.getAdapter().getItem(i) == locale) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
        }
        // Resetting the state list only when the country changes keeps the chosen state when the
        // listener re-enters with the same locale.
        if (stateSpinner.getCountry() != locale) {
            stateSpinner.setCountryAndState(locale, state);
        }
        // US postal codes get a numeric keyboard; other countries get text input typed in
        // capitals, since their codes may contain letters.
        if (locale == Locale.US) {
            postalCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            postalCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }
}
