/*
 * Rebuilds PMMenuSection objects and arrays from a Parcel by calling the PMMenuSection(Parcel)
 * constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMMenuSectionCreator implements Parcelable.Creator<PMMenuSection> {

    @Override
    public PMMenuSection createFromParcel(Parcel source)
    {
        return new PMMenuSection(source);
    }

    @Override
    public PMMenuSection[] newArray(int size)
    {
        return new PMMenuSection[size];
    }
}
