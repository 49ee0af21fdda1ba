package com.selbetia.passconnect.ui;

import android.content.DialogInterface;

class ProfileEditActivity$3$1 implements DialogInterface.OnClickListener {
    final ProfileEditActivity$3 outerCallback;

    ProfileEditActivity$3$1(ProfileEditActivity$3 callback) {
        outerCallback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Without a loaded consumer there is nothing to edit, so acknowledging the error closes
        // the screen.
        outerCallback.activity.finish();
    }
}
