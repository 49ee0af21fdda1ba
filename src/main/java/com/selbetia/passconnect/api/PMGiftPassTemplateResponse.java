/*
 * Holds an account's gift card template and two flags, read from JSON through BaseResponse.parse
 * and then handed between screens in a Parcel. The Parcel constructor reads the template and the
 * flags in exactly the order writeToParcel writes them. The error code, message and HTTP status
 * kept by BaseResponse are not written, so after a Parcel round trip they are null.
 */
package com.selbetia.passconnect.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;

/**
 * An account's gift card template, with whether cards can be bought and whether a card needs its
 * CVV. It travels between the gift screens as a Parcelable.
 */
public final class PMGiftPassTemplateResponse extends BaseResponse implements Parcelable {
    public static final Parcelable.Creator<PMGiftPassTemplateResponse> CREATOR = new PMGiftPassTemplateResponseCreator();

    private PMSearchPassTemplate mPassTemplate;
    private boolean mIssuanceAvailable;
    private boolean mCVVAvailable;

    /**
     * Used by fromJson as the fallback given to parse, so a failed parse yields a null template
     * and both flags false.
     */
    PMGiftPassTemplateResponse() {
    }

    PMGiftPassTemplateResponse(Parcel in) {
        // The class loader of PMSearchPassTemplate lets the Parcel find that type's creator; a
        // null template written by writeParcelable reads back as null.
        mPassTemplate = in.readParcelable(PMSearchPassTemplate.class.getClassLoader());
        // Each flag travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        mIssuanceAvailable = in.readByte() != 0;
        mCVVAvailable = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mPassTemplate, flags);
        dest.writeByte((byte) (mIssuanceAvailable ? 1 : 0));
        dest.writeByte((byte) (mCVVAvailable ? 1 : 0));
    }

    public PMSearchPassTemplate getPassTemplate() {
        return mPassTemplate;
    }

    public boolean isIssuanceAvailable() {
        return mIssuanceAvailable;
    }

    public boolean isCVVAvailable() {
        return mCVVAvailable;
    }

    public static PMGiftPassTemplateResponse fromJson(String jsonString) {
        return parse(jsonString, PMGiftPassTemplateResponse.class, new PMGiftPassTemplateResponse());
    }
}
