package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.callbacks.GetConsumerCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;

class ProfileEditActivity$3 implements GetConsumerCallback {
    final ProfileEditActivity activity;

    ProfileEditActivity$3(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted(PMConsumer consumer, HttpStatusCode httpStatusCode) {
        // The dialog is dismissed first, whatever the status, so it never outlives the request.
        ProfileEditActivity activity = (ProfileEditActivity)this.activity.workerFragment.getActivity();
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }

        switch (httpStatusCode) {
            case OK:
                this.activity.bindConsumer(consumer);
                break;
            // A rejected session logs out and sends the user to login, which returns here; this
            // activity then finishes.
            case UNAUTHORIZED:
            case FORBIDDEN:
                MainApplication.getInstance().logOut();
                Intent intent = new Intent(this.activity.workerFragment.getActivity(), LoginActivity.class);
                intent.putExtra("activity_component_name", new ComponentName(this.activity.workerFragment.getActivity(), ProfileEditActivity.class));
                this.activity.startActivity(intent);
                this.activity.finish();
                break;
            // Any other status shows a non-cancelable alert. Its only button closes the activity.
            default:
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.common_error_connection_title)
                        .setMessage(R.string.common_error_connection_message)
                        .setPositiveButton(android.R.string.ok, new ProfileEditActivity$3$1(this))
                        .setCancelable(false)
                        .show();
                break;
        }
    }
}
