package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.callbacks.UpdateConsumerCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;

class ProfileEditActivity$6 implements UpdateConsumerCallback {
    final ProfileEditActivity activity;
    final ProgressDialog progressDialog;

    ProfileEditActivity$6(ProfileEditActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        progressDialog = dialog;
    }

    @Override
    public void onCompleted(boolean success, HttpStatusCode httpStatusCode) {
        // Closes the dialog opened by save, whatever the outcome.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only the success flag decides which alert is shown and the status code is not used. The
        // activity stays open either way.
        if (success) {
            new AlertDialog.Builder(activity).setTitle(R.string.edit_profile_success_title).setMessage(R.string.edit_profile_success_message).setPositiveButton(android.R.string.ok, null).show();
        } else {
            new AlertDialog.Builder(activity).setTitle(R.string.common_error_connection_title).setMessage(R.string.common_error_connection_message).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
