package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.selbetia.passconnect.MainApplication;

class ProfileEditActivity$2 implements View.OnClickListener {
    final ProfileEditActivity activity;

    ProfileEditActivity$2(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The session is cleared before opening login. The extra tells login to return here
        // without its usual toast, and finish keeps back from reopening this screen.
        MainApplication.getInstance().logOut();
        Intent intent = new Intent(activity.workerFragment.getActivity(), LoginActivity.class);
        intent.putExtra("activity_component_name", new ComponentName(activity.workerFragment.getActivity(), ProfileEditActivity.class));
        intent.putExtra("suppress_login_toast", true);
        activity.startActivity(intent);
        activity.finish();
    }
}
