/*
 * Rebuilds PMCreateGiftRequest objects and arrays from a Parcel, leaving all decoding to the
 * PMCreateGiftRequest(Parcel) constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMCreateGiftRequestCreator implements Parcelable.Creator<PMCreateGiftRequest> {
    @Override
    public PMCreateGiftRequest createFromParcel(Parcel source) {
        return new PMCreateGiftRequest(source);
    }

    @Override
    public PMCreateGiftRequest[] newArray(int size) {
        return new PMCreateGiftRequest[size];
    }
}
