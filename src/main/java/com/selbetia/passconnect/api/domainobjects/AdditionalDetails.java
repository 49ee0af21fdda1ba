/*
 * Holds loyalty and template details for a pass and moves them across Android Parcels.
 * writeToParcel and readFromParcel must walk the eight fields in the same order: enum types travel
 * as their integer id, BigDecimal values as decimal strings, and the strip image URL as a plain
 * string. The class has getters only, and the no-argument constructor sets nothing, so in the code
 * shown fields are filled only through the Parcel constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

import java.math.BigDecimal;

public class AdditionalDetails implements Parcelable {
    /**
     * Lets Android rebuild single instances and arrays when unparcelling; the Parcel constructor
     * does the actual field reading.
     */
    public static final Creator<AdditionalDetails> CREATOR = new Creator<AdditionalDetails>() {
        @Override
        public AdditionalDetails createFromParcel(Parcel in) {
            return new AdditionalDetails(in);
        }

        @Override
        public AdditionalDetails[] newArray(int size) {
            return new AdditionalDetails[size];
        }
    };
    private PMTypes.PassType mTemplateTypeId;
    private BigDecimal mTransactionCount;
    private PMTypes.PassTemplateLoyaltyTransactionType mLoyaltyTransactionTypeId;
    private BigDecimal mRewardThreshold;
    private String mCurrentStripImageUrl;
    private PMTypes.PassLoyaltyType mLoyaltyTypeId;
    private BigDecimal mAccountBalance;
    private BigDecimal mMonetaryValue;

    public AdditionalDetails() {
    }

    public AdditionalDetails(Parcel in) {
        this.readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A null enum is written as id 0; on reading, whatever PassType.getById returns for 0 is
        // stored.
        dest.writeInt(mTemplateTypeId == null ? 0 : mTemplateTypeId.getId());
        // An absent BigDecimal becomes an empty string so the reader can tell it apart; toString
        // keeps the scale, so 12.50 is written as "12.50" and read back with scale 2.
        dest.writeString(mTransactionCount == null ? "" : mTransactionCount.toString());
        dest.writeInt(mLoyaltyTransactionTypeId == null ? 0 : mLoyaltyTransactionTypeId.getId());
        dest.writeString(mRewardThreshold == null ? "" : mRewardThreshold.toString());
        dest.writeString(mCurrentStripImageUrl);
        dest.writeInt(mLoyaltyTypeId == null ? 0 : mLoyaltyTypeId.getId());
        dest.writeString(mAccountBalance == null ? "" : mAccountBalance.toString());
        dest.writeString(mMonetaryValue == null ? "" : mMonetaryValue.toString());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
     * mirrored in the other, or every later field will be misread.
     */
    private void readFromParcel(Parcel in) {
        mTemplateTypeId = PMTypes.PassType.getById(in.readInt());
        String transactionCount = in.readString();
        // An empty string marks a null value, so the field is left null instead of being passed to
        // new BigDecimal, which throws NumberFormatException on "".
        if (transactionCount.length() > 0) {
            mTransactionCount = new BigDecimal(transactionCount);
        }
        mLoyaltyTransactionTypeId = PMTypes.PassTemplateLoyaltyTransactionType.getById(in.readInt());
        String rewardThreshold = in.readString();
        if (rewardThreshold.length() > 0) {
            mRewardThreshold = new BigDecimal(rewardThreshold);
        }
        mCurrentStripImageUrl = in.readString();
        mLoyaltyTypeId = PMTypes.PassLoyaltyType.getById(in.readInt());
        String accountBalance = in.readString();
        if (accountBalance.length() > 0) {
            mAccountBalance = new BigDecimal(accountBalance);
        }
        String monetaryValue = in.readString();
        if (monetaryValue.length() > 0) {
            mMonetaryValue = new BigDecimal(monetaryValue);
        }
    }

    public PMTypes.PassType getTemplateType() {
        return mTemplateTypeId;
    }

    public BigDecimal getTransactionCount() {
        return mTransactionCount;
    }

    public PMTypes.PassTemplateLoyaltyTransactionType getLoyaltyTransactionType() {
        return mLoyaltyTransactionTypeId;
    }

    public BigDecimal getRewardThreshold() {
        return mRewardThreshold;
    }

    public String getCurrentStripImageUrl() {
        return mCurrentStripImageUrl;
    }

    public PMTypes.PassLoyaltyType getLoyaltyType() {
        return mLoyaltyTypeId;
    }

    public BigDecimal getAccountBalance() {
        return mAccountBalance;
    }

    public BigDecimal getMonetaryValue() {
        return mMonetaryValue;
    }
}
