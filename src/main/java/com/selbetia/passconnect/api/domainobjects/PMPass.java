/*
 * Holds a pass with its lists of fields and relevant locations, its ids, barcode data, dates and
 * authors, and moves it between Android components through a Parcel. The two lists are written
 * first with writeTypedList and read back into lists that readFromParcel creates. The scalar
 * values follow in a fixed order that both methods must share. Dates travel as epoch milliseconds,
 * with 0 for null. Only getters are public, so values come from unparceling, and the lists
 * returned are the internal ones themselves.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PMPass implements Parcelable
{
    /**
     * After readFromParcel this is never null, because an empty list is created before it is
     * filled; with the no-argument constructor it stays null.
     */
    private List<PMPassField> mPassFields;
    private List<PMPassRelevantLocation> mPassRelevantLocations;


    private String mPassId;
    private String mPassTemplateId;
    private String mAccountId;
    private PMTypes.PassStatusType mPassStatusTypeId;
    private String mUserId;
    private String mExternalIdentifier;
    private String mAuthenticationToken;
    private String mDescription;
    private String mBarcode;
    private String mBarcodeAlternateText;
    private Date mRelevantDateTime;
    private Date mCreationDateTime;
    private Date mRevisionDateTime;
    private String mCreationAuthor;
    private String mRevisionAuthor;


    public PMPass()
    {
    }

    public PMPass(Parcel source)
    {
        readFromParcel(source);
    }

    /**
     * Android calls this to rebuild passes; both methods only delegate, so all decoding lives in
     * readFromParcel.
     */
    public static final Creator<PMPass> CREATOR = new Creator<PMPass>()
    {
        @Override
        public PMPass createFromParcel(Parcel source)
        {
            return new PMPass(source);
        }

        @Override
        public PMPass[] newArray(int size)
        {
            return new PMPass[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The lists go first, and readFromParcel reads them first. A null list is written as
        // length -1.
        dest.writeTypedList(mPassFields);
        dest.writeTypedList(mPassRelevantLocations);
        dest.writeString(mPassId);
        dest.writeString(mPassTemplateId);
        dest.writeString(mAccountId);
        dest.writeInt(mPassStatusTypeId.getId());
        dest.writeString(mUserId);
        dest.writeString(mExternalIdentifier);
        dest.writeString(mAuthenticationToken);
        dest.writeString(mDescription);
        dest.writeString(mBarcode);
        dest.writeString(mBarcodeAlternateText);
        // Dates are sent as epoch milliseconds, with 0 standing for null: a relevant date 1000 ms
        // after the epoch is written as 1000 and rebuilt as new Date(1000).
        dest.writeLong(mRelevantDateTime == null ? 0 : mRelevantDateTime.getTime());
        dest.writeLong(mCreationDateTime == null ? 0 : mCreationDateTime.getTime());
        dest.writeLong(mRevisionDateTime == null ? 0 : mRevisionDateTime.getTime());
        dest.writeString(mCreationAuthor);
        dest.writeString(mRevisionAuthor);
    }

    private void readFromParcel(Parcel source)
    {
        // readTypedList fills an existing list, so the lists must exist first
        if (mPassFields == null)
        {
            mPassFields = new ArrayList<PMPassField>();
        }
        if (mPassRelevantLocations == null)
        {
            mPassRelevantLocations = new ArrayList<PMPassRelevantLocation>();
        }
        // Each element is rebuilt by its type's CREATOR. With a fresh empty list, a length of -1
        // adds nothing, so a list written as null reads back as an empty list.
        source.readTypedList(mPassFields, PMPassField.CREATOR);
        source.readTypedList(mPassRelevantLocations, PMPassRelevantLocation.CREATOR);
        mPassId = source.readString();
        mPassTemplateId = source.readString();
        mAccountId = source.readString();
        mPassStatusTypeId = PMTypes.PassStatusType.getById(source.readInt());
        mUserId = source.readString();
        mExternalIdentifier = source.readString();
        mAuthenticationToken = source.readString();
        mDescription = source.readString();
        mBarcode = source.readString();
        mBarcodeAlternateText = source.readString();
        long relevantTime = source.readLong();
        // 0 is the writer's null marker, so the date stays null.
        if (relevantTime != 0)
        {
            mRelevantDateTime = new Date(relevantTime);
        }

        long creationTime = source.readLong();
        if (creationTime != 0)
        {
            mCreationDateTime = new Date(creationTime);
        }

        long revisionTime = source.readLong();
        if (revisionTime != 0)
        {
            mRevisionDateTime = new Date(revisionTime);
        }
        mCreationAuthor = source.readString();
        mRevisionAuthor = source.readString();
    }

    public List<PMPassField> getPassFields()
    {
        return mPassFields;
    }

    public List<PMPassRelevantLocation> getPassRelevantLocations()
    {
        return mPassRelevantLocations;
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

    public PMTypes.PassStatusType getPassStatusType()
    {
        return mPassStatusTypeId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public String getExternalIdentifier()
    {
        return mExternalIdentifier;
    }

    public String getAuthenticationToken()
    {
        return mAuthenticationToken;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getBarcode()
    {
        return mBarcode;
    }

    public String getBarcodeAlternateText()
    {
        return mBarcodeAlternateText;
    }

    public Date getRelevantDateTime()
    {
        return mRelevantDateTime;
    }

    public Date getCreationDateTime()
    {
        return mCreationDateTime;
    }

    public Date getRevisionDateTime()
    {
        return mRevisionDateTime;
    }

    public String getCreationAuthor()
    {
        return mCreationAuthor;
    }

    public String getRevisionAuthor()
    {
        return mRevisionAuthor;
    }
}
