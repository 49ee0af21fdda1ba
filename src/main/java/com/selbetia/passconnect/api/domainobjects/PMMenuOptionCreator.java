/*
 * Rebuilds PMMenuOption objects and arrays from a Parcel by calling the PMMenuOption(Parcel)
 * constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMMenuOptionCreator implements Parcelable.Creator<PMMenuOption> {

    @Override
    public PMMenuOption createFromParcel(Parcel source)
    {
        return new PMMenuOption(source);
    }

    @Override
    public PMMenuOption[] newArray(int size)
    {
        return new PMMenuOption[size];
    }
}
