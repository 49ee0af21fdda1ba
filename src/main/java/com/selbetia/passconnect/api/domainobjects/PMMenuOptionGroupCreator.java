/*
 * Rebuilds PMMenuOptionGroup objects and arrays from a Parcel by calling the
 * PMMenuOptionGroup(Parcel) constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMMenuOptionGroupCreator implements Parcelable.Creator<PMMenuOptionGroup>
{

    @Override
    public PMMenuOptionGroup createFromParcel(Parcel source)
    {
        return new PMMenuOptionGroup(source);
    }

    @Override
    public PMMenuOptionGroup[] newArray(int size)
    {
        return new PMMenuOptionGroup[size];
    }
}
