package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A relevant location of an account (PMAccount). The app reads none of its values, so it holds none.
 */
public final class PMSearchPassTemplateRelevantLocation implements Parcelable {
    public static final Creator<PMSearchPassTemplateRelevantLocation> CREATOR = new Creator<PMSearchPassTemplateRelevantLocation>() {
        @Override
        public PMSearchPassTemplateRelevantLocation createFromParcel(Parcel in) {
            return new PMSearchPassTemplateRelevantLocation();
        }

        @Override
        public PMSearchPassTemplateRelevantLocation[] newArray(int size) {
            return new PMSearchPassTemplateRelevantLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
