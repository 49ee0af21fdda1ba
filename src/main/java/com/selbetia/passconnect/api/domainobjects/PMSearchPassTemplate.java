/*
 * Carries one pass template from a search result between Android components as a Parcelable.
 * Values are filled in only by the parcel constructor, which calls readFromParcel, and are exposed
 * through read-only getters. writeToParcel and readFromParcel must handle the same fields in the
 * same order, so any new field has to be added at the same position in both.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

import java.util.Date;

/**
 * PassTemplate returned in the pass search result.
 */
public final class PMSearchPassTemplate implements Parcelable
{
    // Attributes //////////////////////////////////////////////////////////////////////////////////

    private String                      mPassTemplateId;
    private String                      mDescription;
    private PMTypes.PassType            mPassTemplateTypeId;
    private String                      mStripImageUrl;
    private PMAccount                   mAccount;
    /**
     * Stored as a Date but parcelled as epoch milliseconds, with 0 standing for null in both
     * directions.
     */
    private Date                        mExpirationDateTime;
    private PMConsumerPassFieldTemplate[]  mFieldTemplates;

    // Constructors ////////////////////////////////////////////////////////////////////////////////

    /** Default Constructor */
    public PMSearchPassTemplate()
    {
        super();
    }

    /** Parcel Constructor */
    public PMSearchPassTemplate(Parcel in)
    {
        // Default
        super();

        // Read In
        this.readFromParcel(in);
    }

    // Public Static Methods  //////////////////////////////////////////////////////////////////////

    public static final Creator<PMSearchPassTemplate> CREATOR = new Creator<PMSearchPassTemplate>()
    {
        @Override
        public PMSearchPassTemplate createFromParcel(Parcel source)
        {
            return new PMSearchPassTemplate(source);
        }

        @Override
        public PMSearchPassTemplate[] newArray(int size)
        {
            return new PMSearchPassTemplate[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    // Parcelable Methods //////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mPassTemplateId);
        dest.writeString(mDescription);
        // A null pass type is written as id 0; on reading, the field holds whatever
        // PMTypes.PassType.getById returns for the id read back.
        dest.writeInt(mPassTemplateTypeId == null ? 0 : mPassTemplateTypeId.getId());
        dest.writeString(mStripImageUrl);
        // writeParcelable records the account's class name alongside its data, which is why
        // readFromParcel must pass a class loader that can load PMAccount.
        dest.writeParcelable(mAccount, flags);
        dest.writeLong(mExpirationDateTime == null ? 0 : mExpirationDateTime.getTime());
        // Written as a typed array with no per-element class names, so readFromParcel rebuilds it
        // with the field template CREATOR.
        dest.writeTypedArray(mFieldTemplates, 0);
    }

    private void readFromParcel(Parcel in)
    {
        mPassTemplateId = in.readString();
        mDescription = in.readString();
        mPassTemplateTypeId = PMTypes.PassType.getById(in.readInt());
        mStripImageUrl = in.readString();
        mAccount = in.readParcelable(PMAccount.class.getClassLoader());
        // Only a non-zero timestamp creates a Date, so an expiration written from null stays null
        // after reading.
        long dateTime = in.readLong();
        if (dateTime != 0)
        {
            mExpirationDateTime = new Date(dateTime);
        }
        mFieldTemplates = in.createTypedArray(PMConsumerPassFieldTemplate.CREATOR);
    }

    // Getters /////////////////////////////////////////////////////////////////////////////////////

    public String getPassTemplateId()
    {
        return mPassTemplateId;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public PMTypes.PassType getPassTemplateType()
    {
        return mPassTemplateTypeId;
    }

    public String getCurrentStripImageUrl()
    {
        return mStripImageUrl;
    }

    public PMAccount getAccount()
    {
        return mAccount;
    }

    public Date getExpirationDateTime()
    {
        return mExpirationDateTime;
    }

    public PMConsumerPassFieldTemplate[] getFieldTemplates()
    {
        return mFieldTemplates;
    }

    // [END]

}    // [END class]
