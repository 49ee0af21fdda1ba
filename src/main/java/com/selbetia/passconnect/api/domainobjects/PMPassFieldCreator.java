/*
 * Rebuilds PMPassField objects and arrays from a Parcel; PMPassField(Parcel) does all of the field
 * decoding.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMPassFieldCreator implements Parcelable.Creator<PMPassField> {

    @Override
    public PMPassField createFromParcel(Parcel source)
    {
        return new PMPassField(source);
    }

    @Override
    public PMPassField[] newArray(int size)
    {
        return new PMPassField[size];
    }
}
