package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of a merchant's recent transactions. The app reads none of its values, so it holds none.
 */
public final class PMRecentTransactionDetails implements Parcelable {
    public static final Parcelable.Creator<PMRecentTransactionDetails> CREATOR = new PMRecentTransactionDetailsCreator();

    PMRecentTransactionDetails(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
