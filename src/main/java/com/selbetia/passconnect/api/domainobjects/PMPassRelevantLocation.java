package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A relevant location of a merchant pass (PMPass). The app reads none of its values, so it holds none.
 */
public final class PMPassRelevantLocation implements Parcelable {
    public static final Parcelable.Creator<PMPassRelevantLocation> CREATOR = new PMPassRelevantLocationCreator();

    PMPassRelevantLocation(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
