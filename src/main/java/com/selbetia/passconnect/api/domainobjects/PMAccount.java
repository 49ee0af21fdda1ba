/*
 * Carries an account's name, address, contact details, coordinates, category ids, ordering and
 * menu flags, and its pass templates and relevant locations, and moves them across Android
 * Parcels. The Parcel constructor and writeToParcel must handle the eighteen fields in the same
 * order, because a Parcel is read back positionally. Values come out only through getters; the
 * no-argument constructor leaves strings and arrays null, coordinates 0 and flags false.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class PMAccount implements Parcelable {
    public static final Creator<PMAccount> CREATOR = new Creator<PMAccount>() {
        @Override
        public PMAccount createFromParcel(Parcel in) {
            return new PMAccount(in);
        }

        @Override
        public PMAccount[] newArray(int size) {
            return new PMAccount[size];
        }
    };
    private String mAccountId;
    private String mAccountName;
    private String mAddressLine1;
    private String mAddressLine2;
    private String mCity;
    private String mState;
    private String mPostalCode;
    private String mCountry;
    private String mPhone;
    private String mWebsite;
    private String mBrandImageUrl;
    private float mLatitude;
    private float mLongitude;
    /**
     * Category ids are written with writeIntArray and rebuilt with createIntArray, which also
     * carries a null array through as null.
     */
    private int[] mCategories;
    private boolean mOrderingEnabled;
    private boolean mMenuEnabled;
    /**
     * Nested Parcelables; their CREATORs are what rebuild them in the Parcel constructor.
     */
    private PMSearchPassTemplate[] mTemplates;
    private PMSearchPassTemplateRelevantLocation[] mRelevantLocations;

    public PMAccount() {
    }

    public PMAccount(Parcel in) {
        mAccountId = in.readString();
        mAccountName = in.readString();
        mAddressLine1 = in.readString();
        mAddressLine2 = in.readString();
        mCity = in.readString();
        mState = in.readString();
        mPostalCode = in.readString();
        mCountry = in.readString();
        mPhone = in.readString();
        mWebsite = in.readString();
        mBrandImageUrl = in.readString();
        mLatitude = in.readFloat();
        mLongitude = in.readFloat();
        mCategories = in.createIntArray();
        // Booleans travel as one byte each, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        mOrderingEnabled = in.readByte() != 0;
        mMenuEnabled = in.readByte() != 0;
        // Each element is rebuilt by its class's CREATOR, so these arrays also rely on those
        // classes reading and writing their own fields in matching order.
        mTemplates = in.createTypedArray(PMSearchPassTemplate.CREATOR);
        mRelevantLocations = in.createTypedArray(PMSearchPassTemplateRelevantLocation.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccountId);
        dest.writeString(mAccountName);
        dest.writeString(mAddressLine1);
        dest.writeString(mAddressLine2);
        dest.writeString(mCity);
        dest.writeString(mState);
        dest.writeString(mPostalCode);
        dest.writeString(mCountry);
        dest.writeString(mPhone);
        dest.writeString(mWebsite);
        dest.writeString(mBrandImageUrl);
        // Coordinates are floats, so they pass through the Parcel at single precision.
        dest.writeFloat(mLatitude);
        dest.writeFloat(mLongitude);
        dest.writeIntArray(mCategories);
        dest.writeByte((byte) (mOrderingEnabled ? 1 : 0));
        dest.writeByte((byte) (mMenuEnabled ? 1 : 0));
        // Flags 0 is passed to each element's writeToParcel rather than the flags received here.
        dest.writeTypedArray(mTemplates, 0);
        dest.writeTypedArray(mRelevantLocations, 0);
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getAddressLine1() {
        return mAddressLine1;
    }

    public String getAddressLine2() {
        return mAddressLine2;
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public String getBrandImageUrl() {
        return mBrandImageUrl;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public int[] getCategories() {
        return mCategories;
    }

    public boolean isOrderingEnabled() {
        return mOrderingEnabled;
    }

    public boolean isMenuEnabled() {
        return mMenuEnabled;
    }

    public PMSearchPassTemplate[] getTemplates() {
        return mTemplates;
    }

    public PMSearchPassTemplateRelevantLocation[] getRelevantLocations() {
        return mRelevantLocations;
    }
}
