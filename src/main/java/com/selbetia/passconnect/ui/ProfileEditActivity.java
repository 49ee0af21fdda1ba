/*
 * Edits the signed-in consumer's profile. onCreate uses a consumer passed in the intent if there
 * is one, sends an unauthenticated user to LoginActivity, or otherwise fetches the consumer
 * through PassMarketConsumerAPI behind a progress dialog and binds it in FetchConsumerCallback.
 * bindConsumer fills the fields and wires the country spinner so that selectCountry keeps the
 * state spinner and postal-code input type matched to the chosen country. The save menu item
 * validates the postal code, phones and email, copies the fields into the bound consumer and sends
 * it with updateConsumer, and SaveConsumerCallback reports the result. The nested static listeners
 * hold the activity in a field, and several of them reach it through workerFragment.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetConsumerCallback;
import com.selbetia.passconnect.api.callbacks.UpdateConsumerCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMBirthday;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.constants.LocaleData;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.views.CountrySpinner;
import com.selbetia.passconnect.views.StateSpinner;
import com.selbetia.toolkit.utils.iM3VersionHelper;

import java.util.Locale;

public class ProfileEditActivity extends BaseActivity {

    /**
     * This is the consumer being edited. It is set only by bindConsumer and changed in place by
     * the birthday picker and by save. Save dereferences it, so a consumer must be bound before
     * save is chosen.
     */
    PMConsumer consumer;

    /**
     * Holds only the fetch dialog shown in onCreate, which FetchConsumerCallback and onDestroy
     * dismiss. Save uses its own local dialog instead.
     */
    ProgressDialog progressDialog;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText addressLine1Field;
    private EditText addressLine2Field;
    private EditText cityField;
    CountrySpinner countrySpinner;
    private StateSpinner stateSpinner;
    private EditText postalCodeField;
    private EditText homePhoneField;
    private EditText cellPhoneField;
    private EditText workPhoneField;
    private TextView emailField;
    TextView birthdayField;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit_activity);

        setTitle(R.string.title_profile);

        firstNameField = (EditText)findViewById(R.id.text_first_name);
        lastNameField = (EditText)findViewById(R.id.text_last_name);
        addressLine1Field = (EditText)findViewById(R.id.text_address_line_1);
        addressLine2Field = (EditText)findViewById(R.id.text_address_line_2);
        cityField = (EditText)findViewById(R.id.text_city);
        countrySpinner = (CountrySpinner)findViewById(R.id.spinner_country);
        stateSpinner = (StateSpinner)findViewById(R.id.spinner_state);
        postalCodeField = (EditText)findViewById(R.id.text_postal_code);
        homePhoneField = (EditText)findViewById(R.id.text_home_phone);
        cellPhoneField = (EditText)findViewById(R.id.text_cell_phone);
        workPhoneField = (EditText)findViewById(R.id.text_work_phone);
        // The field is declared as a TextView but holds an EditText. bindConsumer disables it once
        // a stored email fills it.
        emailField = (EditText)findViewById(R.id.text_email);
        birthdayField = (TextView)findViewById(R.id.text_birthday);

        // The check-in settings entry is made visible only in wallet builds running JELLY_BEAN_MR2
        // or later on devices reporting Bluetooth LE. Otherwise it keeps the layout's visibility.
        if (BuildConfig.APP_TYPE == AppType.WALLET && iM3VersionHelper.isAtLeastApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2)
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            TextView checkInButton = (TextView)findViewById(R.id.text_check_in_settings);
            checkInButton.setVisibility(View.VISIBLE);
            checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(workerFragment.getActivity(), CheckInSettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        TextView logoutButton = (TextView)findViewById(R.id.text_log_out);
        logoutButton.setOnClickListener(new LogOutClickListener(this));

        // This local shadows the field, which is assigned only inside bindConsumer.
        PMConsumer consumer = getIntent().getParcelableExtra("consumer");

        if (consumer != null) {
            bindConsumer(consumer);
        }
        else if (!PassMarketConsumerAPI.isAuthenticated()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // The extra carries this activity's component name to LoginActivity. finish then
            // removes this screen, which has no consumer to show.
            intent.putExtra("activity_component_name", new ComponentName(this, ProfileEditActivity.class));
            startActivity(intent);
            finish();
        }
        else {
            // Stored in the field so that FetchConsumerCallback can dismiss it on completion and
            // onDestroy can dismiss it if the activity ends first.
            progressDialog = PMProgressDialog.showProgress(this);
            PassMarketConsumerAPI.getConsumer(new FetchConsumerCallback(this));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    void bindConsumer(PMConsumer consumer) {
        this.consumer = consumer;

        firstNameField.setText(this.consumer.getFirstName());
        lastNameField.setText(this.consumer.getLastName());
        addressLine1Field.setText(this.consumer.getAddressLine1());
        addressLine2Field.setText(this.consumer.getAddressLine2());
        cityField.setText(this.consumer.getCity());

        // From this point on, any country picked in the spinner runs selectCountry, which resets
        // the state spinner and postal-code input type.
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));

        Locale consumerLocale = null;
        // This is a linear scan for the locale whose country code equals the consumer's stored
        // country. If no locale matches, consumerLocale stays null and selectCountry receives
        // null.
        Locale[] localeArray = LocaleData.STATES_BY_COUNTRY.keySet().toArray(new Locale[LocaleData.STATES_BY_COUNTRY.keySet().size()]);
        for (Locale currentLocale : localeArray) {
            if (currentLocale.getCountry().equals(this.consumer.getCountry())) {
                consumerLocale = currentLocale;
                break;
            }
        }
        selectCountry(consumerLocale);

        postalCodeField.setText(this.consumer.getPostalCode());
        homePhoneField.setText(this.consumer.getHomePhone());
        cellPhoneField.setText(this.consumer.getCellPhone());
        workPhoneField.setText(this.consumer.getWorkPhone());

        // A non-empty stored email is shown and locked. An empty one leaves the field editable, so
        // save can set it.
        if (!TextUtils.isEmpty(this.consumer.getEmailAddress())) {
            emailField.setText(this.consumer.getEmailAddress());
            emailField.setEnabled(false);
        }

        PMBirthday birthday = this.consumer.getBirthday();
        if (birthday != null) {
            // Written as month/day/year without padding, for example 3/7/1990.
            birthdayField.setText(String.format(Locale.US, "%d/%d/%d", birthday.getMonth(), birthday.getDay(), birthday.getYear()));
        }
        else {
            // The picker is attached only when no birthday is stored, so a birthday that arrived
            // with the consumer cannot be changed here.
            birthdayField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog datePicker = new DatePickerDialog(ProfileEditActivity.this, R.style.DatePickerDialog,
                            new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based, so March arrives as 2 and is
                            // stored as 3, keeping stored months in 1–12.
                            PMBirthday birthday = new PMBirthday.Builder()
                                    .setYear((short) year).setMonth((short) (monthOfYear + 1)).setDay((short) dayOfMonth)
                                    .build();
                            consumer.setBirthday(birthday);
                            birthdayField.setText(String.format(Locale.US, "%d/%d/%d", birthday.getMonth(), birthday.getDay(), birthday.getYear()));
                        }
                    }, 2000, 0, 1);
                    datePicker.show();
                }
            });
        }
    }

    void selectCountry(Locale locale) {
        // Locales are compared by identity, not equals, so only the exact instance held by the
        // adapter is selected. If no item is that instance, the current selection stays.
        if (countrySpinner.getSelectedItem() != locale) {
            for (int i=0; i < countrySpinner.getAdapter().getCount(); i++) {
                if (countrySpinner.getAdapter().getItem(i) == locale) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
        }

        // The state passed here is the consumer's stored state, not the spinner's current pick,
        // and it stays so until save writes a new one.
        stateSpinner.setCountryAndState(locale, consumer.getState());

        // This is an identity check against Locale.US. US postal codes get a numeric keyboard, and
        // every other country gets capitalized text so that letters can be typed, for example in
        // Canadian codes.
        if (locale == Locale.US) {
            postalCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else {
            postalCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_edit_activity, menu);
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks run in order: postal code, home phone, cell phone, work phone, then email.
        // The first failure shows an alert and returns true without saving anything.
        if (item.getItemId() == R.id.action_save) {
            String postalCode = postalCodeField.getText().toString();
            Locale country = (Locale)countrySpinner.getSelectedItem();

            // An empty postal code skips both country checks and is saved as empty.
            if (!TextUtils.isEmpty(postalCode)) {
                // Non-digits are stripped and at least five digits must remain. For example
                // "1234-" keeps 4 digits and is rejected, while "12345-6789" keeps 9 and passes.
                if (country == Locale.US &&
                        postalCode.replaceAll("\\D", "").length() < 5) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.edit_profile_error_invalid_postal_code_title)
                            .setMessage(R.string.edit_profile_error_invalid_postal_code_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return true;
                }
                else if (country == Locale.CANADA &&
                        !postalCode.replaceAll("[^0-9a-zA-Z]", "").matches("[a-zA-Z]\\d[a-zA-Z]\\d[a-zA-Z]\\d")) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.edit_profile_error_invalid_postal_code_title)
                            .setMessage(R.string.edit_profile_error_invalid_postal_code_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return true;
                }
            }

            String homePhone = homePhoneField.getText().toString();
            // Each non-empty phone number needs at least ten digits after stripping. For example
            // "(555) 123-4567" keeps 10 digits and passes, and "123-4567" keeps 7 and is rejected.
            if (!TextUtils.isEmpty(homePhone) &&
                    homePhone.replaceAll("\\D", "").length() < 10) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.edit_profile_error_invalid_home_phone_title)
                        .setMessage(R.string.edit_profile_error_invalid_home_phone_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
            }

            String cellPhone = cellPhoneField.getText().toString();
            if (!TextUtils.isEmpty(cellPhone) &&
                    cellPhone.replaceAll("\\D", "").length() < 10) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.edit_profile_error_invalid_cell_phone_title)
                        .setMessage(R.string.edit_profile_error_invalid_cell_phone_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
            }

            String workPhone = workPhoneField.getText().toString();
            if (!TextUtils.isEmpty(workPhone) &&
                    workPhone.replaceAll("\\D", "").length() < 10) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.edit_profile_error_invalid_work_phone_title)
                        .setMessage(R.string.edit_profile_error_invalid_work_phone_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
            }

            String email = emailField.getText().toString();
            // The only email check is that a non-empty value contains an '@'.
            if (!TextUtils.isEmpty(email) && !email.contains("@")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.edit_profile_error_invalid_email_title)
                        .setMessage(R.string.edit_profile_error_invalid_email_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
            }

            // A null country is saved as an empty code, and no selected state is saved as an empty
            // string.
            String countryCode = (country != null) ? country.getCountry() : "";
            String state = (stateSpinner.getSelectedItem() != null) ? stateSpinner.getSelectedItem().toString() : "";

            consumer.setFirstName(firstNameField.getText().toString())
                    .setLastName(lastNameField.getText().toString())
                    .setAddressLine1(addressLine1Field.getText().toString())
                    .setAddressLine2(addressLine2Field.getText().toString())
                    .setCity(cityField.getText().toString())
                    .setCountry(countryCode)
                    .setState(state)
                    .setPostalCode(postalCode)
                    .setHomePhone(homePhone)
                    .setCellPhone(cellPhone)
                    .setWorkPhone(workPhone);

            consumer.setEmailAddress(email);

            // The soft keyboard is hidden before the progress dialog appears over the form.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);

            // This local shadows the field, so onDestroy never dismisses this dialog.
            // SaveConsumerCallback receives it and is the only code that dismisses it.
            final ProgressDialog progressDialog = PMProgressDialog.showProgress(this);
            PassMarketConsumerAPI.updateConsumer(consumer, new SaveConsumerCallback(this, progressDialog));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The reference is cleared only after a showing dialog is dismissed, so a dialog that is
        // no longer showing stays referenced.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Logs out, then opens LoginActivity with this activity's component name and the
     * suppress_login_toast flag, and finishes this screen.
     */
    static class LogOutClickListener implements View.OnClickListener {
        final ProfileEditActivity activity;

        LogOutClickListener(ProfileEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MainApplication.getInstance().logOut();
            Intent intent = new Intent(activity.workerFragment.getActivity(), LoginActivity.class);
            intent.putExtra("activity_component_name", new ComponentName(activity.workerFragment.getActivity(), ProfileEditActivity.class));
            intent.putExtra("suppress_login_toast", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    static class FetchConsumerCallback implements GetConsumerCallback {
        final ProfileEditActivity activity;

        FetchConsumerCallback(ProfileEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCompleted(PMConsumer consumer, HttpStatusCode httpStatusCode) {
            // The progress dialog is dismissed on the activity resolved through workerFragment,
            // while binding and finishing below use the stored activity reference.
            ProfileEditActivity activity = (ProfileEditActivity)this.activity.workerFragment.getActivity();
            if (activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }

            // OK binds the fetched consumer. UNAUTHORIZED and FORBIDDEN log out and go to
            // LoginActivity. Every other status shows a non-cancelable connection error whose OK
            // button finishes the activity.
            switch (httpStatusCode) {
                case OK:
                    this.activity.bindConsumer(consumer);
                    break;
                case UNAUTHORIZED:
                case FORBIDDEN:
                    MainApplication.getInstance().logOut();
                    Intent intent = new Intent(this.activity.workerFragment.getActivity(), LoginActivity.class);
                    intent.putExtra("activity_component_name", new ComponentName(this.activity.workerFragment.getActivity(), ProfileEditActivity.class));
                    this.activity.startActivity(intent);
                    this.activity.finish();
                    break;
                default:
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.common_error_connection_title)
                            .setMessage(R.string.common_error_connection_message)
                            .setPositiveButton(android.R.string.ok, new CloseOnOkListener(this))
                            .setCancelable(false)
                            .show();
                    break;
            }
        }

        /**
         * Finishing on OK closes a screen that never had a consumer bound in this error path.
         */
        static class CloseOnOkListener implements DialogInterface.OnClickListener {
            final FetchConsumerCallback outerCallback;

            CloseOnOkListener(FetchConsumerCallback callback) {
                outerCallback = callback;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                outerCallback.activity.finish();
            }
        }
    }

    static class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
        final ProfileEditActivity activity;

        CountrySelectedListener(ProfileEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterview, View view, int position, long id) {
            // The selected Locale is read back from the spinner's adapter by position and passed
            // to selectCountry.
            Locale locale = ((CountrySpinner.Adapter)activity.countrySpinner.getAdapter()).getItem(position);
            activity.selectCountry(locale);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterview) {
        }
    }

    /**
     * Keeps the save dialog, because that dialog is not stored in the activity's field.
     */
    static class SaveConsumerCallback implements UpdateConsumerCallback {
        final ProfileEditActivity activity;
        final ProgressDialog progressDialog;

        SaveConsumerCallback(ProfileEditActivity activity, ProgressDialog dialog) {
            this.activity = activity;
            progressDialog = dialog;
        }

        @Override
        public void onCompleted(boolean success, HttpStatusCode httpStatusCode) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only success is checked, and httpStatusCode is not used. In both cases an OK-only
            // alert is shown and the activity stays open.
            if (success) {
                new AlertDialog.Builder(activity).setTitle(R.string.edit_profile_success_title).setMessage(R.string.edit_profile_success_message).setPositiveButton(android.R.string.ok, null).show();
            } else {
                new AlertDialog.Builder(activity).setTitle(R.string.common_error_connection_title).setMessage(R.string.common_error_connection_message).setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

}
