package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group of a menu item's options. The app reads none of its values, so it holds none.
 */
public final class PMMenuOptionGroup implements Parcelable {
    public static final Parcelable.Creator<PMMenuOptionGroup> CREATOR = new PMMenuOptionGroupCreator();

    PMMenuOptionGroup(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
