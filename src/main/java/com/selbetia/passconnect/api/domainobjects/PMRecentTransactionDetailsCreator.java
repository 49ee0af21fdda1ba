/*
 * Rebuilds PMRecentTransactionDetails objects and arrays from a Parcel; the
 * PMRecentTransactionDetails(Parcel) constructor does all of the decoding.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMRecentTransactionDetailsCreator implements Parcelable.Creator<PMRecentTransactionDetails> {

    @Override
    public PMRecentTransactionDetails createFromParcel(Parcel source)
    {
        return new PMRecentTransactionDetails(source);
    }

    @Override
    public PMRecentTransactionDetails[] newArray(int size)
    {
        return new PMRecentTransactionDetails[size];
    }
}
