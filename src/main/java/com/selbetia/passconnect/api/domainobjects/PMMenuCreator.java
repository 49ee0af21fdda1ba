/*
 * Rebuilds PMMenu objects and arrays from a Parcel by calling the PMMenu(Parcel) constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMMenuCreator implements Parcelable.Creator<PMMenu> {

    @Override
    public PMMenu createFromParcel(Parcel source)
    {
        return new PMMenu(source);
    }

    @Override
    public PMMenu[] newArray(int size)
    {
        return new PMMenu[size];
    }
}
