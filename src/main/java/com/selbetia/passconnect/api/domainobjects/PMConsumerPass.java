/*
 * Carries one consumer pass as a flat set of values that Android can move between components
 * through a Parcel. writeToParcel and readFromParcel must visit the fields in the same order and
 * with the same encodings, because a Parcel holds no field names. The public Parcel constructor
 * and CREATOR both lead into readFromParcel. Nulls that a Parcel primitive cannot hold are coded
 * as markers: 0 for enum types and dates, and the empty string for decimals. The class has getters
 * but no setters, so a pass made with the no-argument constructor keeps every field at its
 * default.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

import java.math.BigDecimal;
import java.util.Date;

public final class PMConsumerPass implements Parcelable
{
    private String mPassId;
    private String mPassTemplateId;
    private String mAccountId;
    private String mAccountName;
    private PMTypes.PassStatusType mPassStatusTypeId;
    private String mExternalIdentifier;
    private String mDescription;
    private PMTypes.PassType mPassTemplateTypeId;
    private Date mCreationDateTime;
    private Date mRevisionDateTime;
    private String mCurrentStripImageUrl;
    private boolean mAllowRedeem;
    private Date mExpirationDateTime;
    private PMTypes.PassTemplateLoyaltyTransactionType mLoyaltyTransactionTypeId;
    private BigDecimal mCurrentCount;
    private BigDecimal mTotalCount;
    private BigDecimal mRewardThreshold;
    private String mAuthenticationToken;
    /**
     * Parcelled with writeTypedArray and createTypedArray, so a null array comes back as null
     * rather than as an empty array.
     */
    private PMConsumerPassField[] mFields;
    private String mPassName;
    private String mPassTitle;
    private PMTypes.PassLearnMoreType mLearnMoreTypeId;
    private String mLearnMoreUrl;


    /**
     * Android calls this to rebuild instances and arrays; both methods only delegate, so all
     * decoding lives in readFromParcel.
     */
    public static final Creator<PMConsumerPass> CREATOR = new Creator<PMConsumerPass>()
    {
        @Override
        public PMConsumerPass createFromParcel(Parcel source)
        {
            return new PMConsumerPass(source);
        }

        @Override
        public PMConsumerPass[] newArray(int size)
        {
            return new PMConsumerPass[size];
        }
    };


    public PMConsumerPass()
    {
    }

    public PMConsumerPass(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        // 0 tells Android that no special contents, such as file descriptors, are flattened into
        // the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mPassId);
        dest.writeString(mPassTemplateId);
        dest.writeString(mAccountId);
        dest.writeString(mAccountName);
        // Enum types are sent as their id; a null type is written as 0, and the read side passes
        // that int to getById like any other id.
        dest.writeInt(mPassStatusTypeId == null ? 0 : mPassStatusTypeId.getId());
        dest.writeString(mExternalIdentifier);
        dest.writeString(mDescription);
        dest.writeInt(mPassTemplateTypeId == null ? 0 : mPassTemplateTypeId.getId());
        // Dates go as epoch milliseconds with 0 standing for null, and the reader leaves the field
        // null when it reads 0, so a date of exactly epoch 0 also comes back as null.
        dest.writeLong(mCreationDateTime == null ? 0 : mCreationDateTime.getTime());
        dest.writeLong(mRevisionDateTime == null ? 0 : mRevisionDateTime.getTime());
        dest.writeString(mCurrentStripImageUrl);
        // The boolean takes one byte, 1 for true; readFromParcel compares it against 1.
        dest.writeByte((byte) (mAllowRedeem ? 1 : 0));
        dest.writeLong(mExpirationDateTime == null ? 0 : mExpirationDateTime.getTime());
        dest.writeInt(mLoyaltyTransactionTypeId == null ? 0 : mLoyaltyTransactionTypeId.getId());
        // Decimals go as toString text, which keeps the scale: 12.50 is written as "12.50" and
        // rebuilt with scale 2. A null value is written as the empty string.
        dest.writeString(mCurrentCount == null ? "" : mCurrentCount.toString());
        dest.writeString(mTotalCount == null ? "" : mTotalCount.toString());
        dest.writeString(mRewardThreshold == null ? "" : mRewardThreshold.toString());
        dest.writeString(mAuthenticationToken);
        // Writes the array length, or -1 for null, and then each element through that element's
        // own writeToParcel.
        dest.writeTypedArray(mFields, 0);
        dest.writeString(mPassName);
        dest.writeString(mPassTitle);
        dest.writeInt(mLearnMoreTypeId == null ? 0 : mLearnMoreTypeId.getId());
        dest.writeString(mLearnMoreUrl);
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must be added at the matching
     * position in both methods, or every later field is decoded from the wrong bytes.
     */
    private void readFromParcel(Parcel in)
    {
        mPassId = in.readString();
        mPassTemplateId = in.readString();
        mAccountId = in.readString();
        mAccountName = in.readString();
        mPassStatusTypeId = PMTypes.PassStatusType.getById(in.readInt());
        mExternalIdentifier = in.readString();
        mDescription = in.readString();
        mPassTemplateTypeId = PMTypes.PassType.getById(in.readInt());
        long creationTime = in.readLong();
        // 0 is the writer's null marker, so the field keeps its default null.
        if (creationTime != 0)
        {
            mCreationDateTime = new Date(creationTime);
        }
        long revisionTime = in.readLong();
        if (revisionTime != 0)
        {
            mRevisionDateTime = new Date(revisionTime);
        }
        mCurrentStripImageUrl = in.readString();
        mAllowRedeem = in.readByte() == 1;
        long expirationTime = in.readLong();
        if (expirationTime != 0)
        {
            mExpirationDateTime = new Date(expirationTime);
        }
        mLoyaltyTransactionTypeId = PMTypes.PassTemplateLoyaltyTransactionType.getById(in.readInt());
        {
            String countString = in.readString();
            // The writer sends either decimal text or the empty string for null, so an empty read
            // leaves the count null.
            if(countString.length() > 0)
            {
                mCurrentCount = new BigDecimal(countString);
            }
        }
        {
            String countString = in.readString();
            if(countString.length() > 0)
            {
                mTotalCount = new BigDecimal(countString);
            }
        }
        {
            String thresholdString = in.readString();
            if(thresholdString.length() > 0)
            {
                mRewardThreshold = new BigDecimal(thresholdString);
            }
        }
        mAuthenticationToken = in.readString();
        // Uses the element type's Creator, matching writeTypedArray; a length of -1 gives back a
        // null array.
        mFields = in.createTypedArray(PMConsumerPassField.CREATOR);
        mPassName = in.readString();
        mPassTitle = in.readString();
        mLearnMoreTypeId = PMTypes.PassLearnMoreType.getById(in.readInt());
        mLearnMoreUrl = in.readString();
    }

    public String getPassId()
    {
        return mPassId;
    }

    public String getPassTemplateId()
    {
        return mPassTemplateId;
    }

    public String getAccountId()
    {
        return mAccountId;
    }

    public String getAccountName()
    {
        return mAccountName;
    }

    public PMTypes.PassStatusType getPassStatusType()
    {
        return mPassStatusTypeId;
    }

    public String getExternalIdentifier()
    {
        return mExternalIdentifier;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public PMTypes.PassType getPassTemplateType()
    {
        return mPassTemplateTypeId;
    }

    public Date getCreationDateTime()
    {
        return mCreationDateTime;
    }

    public Date getRevisionDateTime()
    {
        return mRevisionDateTime;
    }

    public String getCurrentStripImageUrl()
    {
        return mCurrentStripImageUrl;
    }

    public boolean getAllowRedeem()
    {
        return mAllowRedeem;
    }

    public Date getExpirationDateTime()
    {
        return mExpirationDateTime;
    }

    public PMTypes.PassTemplateLoyaltyTransactionType getLoyaltyTransactionType()
    {
        return mLoyaltyTransactionTypeId;
    }

    public BigDecimal getCurrentCount()
    {
        return mCurrentCount;
    }

    public BigDecimal getTotalCount()
    {
        return mTotalCount;
    }

    public BigDecimal getRewardThreshold()
    {
        return mRewardThreshold;
    }

    public String getAuthenticationToken()
    {
        return mAuthenticationToken;
    }

    public PMConsumerPassField[] getFields()
    {
        return mFields;
    }

    public String getPassName()
    {
        return mPassName;
    }

    public String getPassTitle()
    {
        return mPassTitle;
    }

    public PMTypes.PassLearnMoreType getLearnMoreType()
    {
        return mLearnMoreTypeId;
    }

    public String getLearnMoreUrl()
    {
        return mLearnMoreUrl;
    }


}
