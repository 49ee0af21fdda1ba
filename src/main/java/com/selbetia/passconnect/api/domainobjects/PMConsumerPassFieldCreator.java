/*
 * Rebuilds PMConsumerPassField objects and arrays from a Parcel, leaving all decoding to the
 * PMConsumerPassField(Parcel) constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMConsumerPassFieldCreator implements Parcelable.Creator<PMConsumerPassField> {
    @Override
    public PMConsumerPassField createFromParcel(Parcel source) {
        return new PMConsumerPassField(source);
    }

    @Override
    public PMConsumerPassField[] newArray(int size) {
        return new PMConsumerPassField[size];
    }
}
