/*
 * Rebuilds PMReferralInfo objects and arrays from a Parcel; the PMReferralInfo(Parcel) constructor
 * does all of the decoding.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMReferralInfoCreator implements Parcelable.Creator<PMReferralInfo> {

    @Override
    public PMReferralInfo createFromParcel(Parcel source)
    {
        return new PMReferralInfo(source);
    }

    @Override
    public PMReferralInfo[] newArray(int size)
    {
        return new PMReferralInfo[size];
    }
}
