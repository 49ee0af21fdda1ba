package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A field of a merchant pass (PMPass). The app reads none of its values, so it holds none.
 */
public final class PMPassField implements Parcelable {
    public static final Parcelable.Creator<PMPassField> CREATOR = new PMPassFieldCreator();

    PMPassField(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
