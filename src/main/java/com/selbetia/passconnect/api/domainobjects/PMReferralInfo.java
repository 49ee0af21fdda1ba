/*
 * Carries a pass's referral flags, its join and transaction referral counts, and an optional cap
 * as a Parcelable, so it can travel between components through a Parcel. The Parcel constructor
 * and writeToParcel must read and write the same fields in the same order: two flag bytes, two
 * ints, then the boxed cap.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Referral settings of a pass and how many referrals it has earned. A null maximum means no limit.
 */
public final class PMReferralInfo implements Parcelable {
    public static final Parcelable.Creator<PMReferralInfo> CREATOR = new PMReferralInfoCreator();

    private boolean mJoinReferralEnabled;
    private boolean mTransactionReferralEnabled;
    private int mReferralJoinCount;
    private int mReferralTransactionCount;
    private Integer mReferralMaxAllowed;

    /**
     * Reads in exactly the order writeToParcel writes, so reordering one side alone would shift
     * every later field.
     */
    PMReferralInfo(Parcel in) {
        mJoinReferralEnabled = in.readByte() != 0;
        mTransactionReferralEnabled = in.readByte() != 0;
        mReferralJoinCount = in.readInt();
        mReferralTransactionCount = in.readInt();
        // readValue gives back null when null was written, which keeps "no limit" distinct from a
        // cap of zero.
        mReferralMaxAllowed = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as a byte, 1 or 0; the constructor treats any nonzero byte as
        // true.
        dest.writeByte((byte) (mJoinReferralEnabled ? 1 : 0));
        dest.writeByte((byte) (mTransactionReferralEnabled ? 1 : 0));
        dest.writeInt(mReferralJoinCount);
        dest.writeInt(mReferralTransactionCount);
        // writeValue writes a type tag ahead of the value, so a null cap survives the round trip.
        dest.writeValue(mReferralMaxAllowed);
    }

    public boolean isJoinReferralEnabled() {
        return mJoinReferralEnabled;
    }

    public boolean isTransactionReferralEnabled() {
        return mTransactionReferralEnabled;
    }

    public int getReferralJoinCount() {
        return mReferralJoinCount;
    }

    public int getReferralTransactionCount() {
        return mReferralTransactionCount;
    }

    public Integer getReferralMaxAllowed() {
        return mReferralMaxAllowed;
    }
}
