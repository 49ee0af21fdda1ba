package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An option of a menu item. The app reads none of its values, so it holds none.
 */
public final class PMMenuOption implements Parcelable {
    public static final Parcelable.Creator<PMMenuOption> CREATOR = new PMMenuOptionCreator();

    PMMenuOption(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
