/*
 * Describes one line item, with a name, unit amount, quantity, comments and a category type, which
 * can be built with chained setters and moved through an Android Parcel. Each setter returns this,
 * so calls chain, as in new PMLineItem().setName(n).setQuantity(2). writeToParcel and
 * readFromParcel must keep the same field order. A null amount travels as the empty string and a
 * null category as 0.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

import java.math.BigDecimal;

public final class PMLineItem implements Parcelable 
{
    private String mName;
    private BigDecimal mUnitAmount;
    /**
     * A primitive, so it is 0 when never set and is parcelled as it is.
     */
    private int mQuantity;
    private String mComments;
    private PMTypes.LineItemCategoryType mLineItemCategoryTypeId;

    public String getName() {
        return mName;
    }

    public PMLineItem setName(String mName) {
        this.mName = mName;
        return this;
    }

    public BigDecimal getUnitAmount() {
        return mUnitAmount;
    }

    public PMLineItem setUnitAmount(BigDecimal mUnitAmount) {
        this.mUnitAmount = mUnitAmount;
        return this;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public PMLineItem setQuantity(int mQuantity) {
        this.mQuantity = mQuantity;
        return this;
    }

    public String getComments() {
        return mComments;
    }

    public PMLineItem setComments(String mComments) {
        this.mComments = mComments;
        return this;
    }

    public PMTypes.LineItemCategoryType getLineItemCategoryTypeId() {
        return mLineItemCategoryTypeId;
    }

    public PMLineItem setLineItemCategoryTypeId(PMTypes.LineItemCategoryType mLineItemCategoryTypeId) {
        this.mLineItemCategoryTypeId = mLineItemCategoryTypeId;
        return this;
    }

    /**
     * Android calls this to rebuild items; decoding happens in readFromParcel by way of the Parcel
     * constructor.
     */
    public static final Creator<PMLineItem> CREATOR = new Creator<PMLineItem>() {
        @Override
        public PMLineItem createFromParcel(Parcel source) {
            return new PMLineItem(source);
        }

        @Override
        public PMLineItem[] newArray(int size) {
            return new PMLineItem[size];
        }
    };

    public PMLineItem()
    {
    }

    public PMLineItem(Parcel source)
    {
        readFromParcel(source);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        // toString keeps the scale, so 3.00 is read back as 3.00 and not as 3.
        dest.writeString(mUnitAmount == null ? "" : mUnitAmount.toString());
        dest.writeInt(mQuantity);
        dest.writeString(mComments);
        dest.writeInt(mLineItemCategoryTypeId == null ? 0 : mLineItemCategoryTypeId.getId());
    }

    private void readFromParcel(Parcel source)
    {
        mName = source.readString();
        {
            String unitAmountString = source.readString();
            // Empty text is the writer's marker for a null amount, so the field stays null.
            if(unitAmountString.length() > 0)
            {
                mUnitAmount = new BigDecimal(unitAmountString);
            }
        }
        mQuantity = source.readInt();
        mComments = source.readString();
        // The category is read from its id; the 0 written for a null category is passed to getById
        // like any other id.
        mLineItemCategoryTypeId = PMTypes.LineItemCategoryType.getById(source.readInt());
    }
}
