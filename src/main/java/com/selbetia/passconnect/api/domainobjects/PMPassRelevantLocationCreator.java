/*
 * Rebuilds PMPassRelevantLocation objects and arrays from a Parcel; the
 * PMPassRelevantLocation(Parcel) constructor does all of the field decoding.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMPassRelevantLocationCreator implements Parcelable.Creator<PMPassRelevantLocation> {

    @Override
    public PMPassRelevantLocation createFromParcel(Parcel source)
    {
        return new PMPassRelevantLocation(source);
    }

    @Override
    public PMPassRelevantLocation[] newArray(int size)
    {
        return new PMPassRelevantLocation[size];
    }
}
