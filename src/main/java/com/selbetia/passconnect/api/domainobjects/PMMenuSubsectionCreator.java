/*
 * Rebuilds PMMenuSubsection objects and arrays from a Parcel by calling the
 * PMMenuSubsection(Parcel) constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMMenuSubsectionCreator implements Parcelable.Creator<PMMenuSubsection> {

    @Override
    public PMMenuSubsection createFromParcel(Parcel source)
    {
        return new PMMenuSubsection(source);
    }

    @Override
    public PMMenuSubsection[] newArray(int size)
    {
        return new PMMenuSubsection[size];
    }
}
