/*
 * Rebuilds PMMenuItem objects and arrays from a Parcel by calling the PMMenuItem(Parcel)
 * constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMMenuItemCreator implements Parcelable.Creator<PMMenuItem> {

    @Override
    public PMMenuItem createFromParcel(Parcel source)
    {
        return new PMMenuItem(source);
    }

    @Override
    public PMMenuItem[] newArray(int size)
    {
        return new PMMenuItem[size];
    }
}
