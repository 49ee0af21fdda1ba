/*
 * Collects the details of a gift card request through chained setters that each return this, and
 * carries it between screens in a Parcel. writeToParcel and the Parcel constructor handle the five
 * fields in one fixed order: issuance flag, card number, CVV, sender, expiry. Null values survive:
 * the boxed CVV crosses through writeValue, the sender through writeParcelable, and the expiry as
 * epoch milliseconds with 0 meaning none.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Request for a gift card pass: an existing card to add (issuance false), or a card to buy with
 * the sender's payment card (issuance true). It travels between the purchase screens as a
 * Parcelable.
 */
public final class PMCreateGiftRequest extends BaseRequest implements Parcelable {
    public static final Parcelable.Creator<PMCreateGiftRequest> CREATOR = new PMCreateGiftRequestCreator();

    private boolean mIssuance;
    private String mCardNumber;
    private Integer mCvv;
    private PMConsumer mSender;
    private Date mExpDate;

    public PMCreateGiftRequest() {
    }

    PMCreateGiftRequest(Parcel in) {
        mIssuance = in.readByte() != 0;
        mCardNumber = in.readString();
        // readValue returns the boxed Integer or null, so a CVV that was never set stays null.
        mCvv = (Integer) in.readValue(Integer.class.getClassLoader());
        mSender = in.readParcelable(PMConsumer.class.getClassLoader());
        long expDate = in.readLong();
        // A stored 0 reads as no expiry, so a Date of exactly 0 milliseconds would also read back
        // as null.
        if (expDate != 0) {
            mExpDate = new Date(expDate);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mIssuance ? 1 : 0));
        dest.writeString(mCardNumber);
        dest.writeValue(mCvv);
        dest.writeParcelable(mSender, flags);
        // getTime gives milliseconds since the epoch, so the Date is rebuilt exactly on the
        // reading side.
        dest.writeLong(mExpDate == null ? 0 : mExpDate.getTime());
    }

    public PMCreateGiftRequest setIssuance(boolean issuance) {
        mIssuance = issuance;
        return this;
    }

    public PMCreateGiftRequest setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
        return this;
    }

    public PMCreateGiftRequest setCvv(Integer cvv) {
        mCvv = cvv;
        return this;
    }

    public PMCreateGiftRequest setSender(PMConsumer sender) {
        mSender = sender;
        return this;
    }

    public PMCreateGiftRequest setExpDate(Date expDate) {
        mExpDate = expDate;
        return this;
    }
}
