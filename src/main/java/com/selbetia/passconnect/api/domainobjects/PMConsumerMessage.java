/*
 * Holds one message sent to a consumer, with its header, body, creation and read times and the
 * pass and template it refers to, and moves it across Android Parcels. writeToParcel and
 * readFromParcel must keep the same seven-field order, and dates travel as milliseconds since the
 * epoch.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PMConsumerMessage implements Parcelable {
    public static final Parcelable.Creator<PMConsumerMessage> CREATOR = new Parcelable.Creator<PMConsumerMessage>() {
        @Override
        public PMConsumerMessage createFromParcel(Parcel source) {
            return new PMConsumerMessage(source);
        }

        @Override
        public PMConsumerMessage[] newArray(int size) {
            return new PMConsumerMessage[size];
        }
    };
    private int mConsumerMessageId;
    private String mMessageHeader;
    private String mMessageBody;
    private Date mCreationDateTime;
    /**
     * There is no setter in this class, so in the code shown this is filled only from a Parcel.
     */
    private Date mReadDateTime;
    private String mRelevantPassId;
    private String mRelevantPassTemplateId;

    public PMConsumerMessage() {
    }

    public PMConsumerMessage(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mConsumerMessageId);
        dest.writeString(mMessageHeader);
        dest.writeString(mMessageBody);
        // A null Date is written as 0, and readFromParcel treats 0 as absent, so a Date exactly at
        // the epoch also reads back as null.
        dest.writeLong(mCreationDateTime == null ? 0 : mCreationDateTime.getTime());
        dest.writeLong(mReadDateTime == null ? 0 : mReadDateTime.getTime());
        dest.writeString(mRelevantPassId);
        dest.writeString(mRelevantPassTemplateId);
    }

    /**
     * Reads in the same order writeToParcel writes; a zero timestamp leaves the date field null,
     * so a message written with no read time still returns null from getReadDateTime after the
     * round trip.
     */
    protected void readFromParcel(Parcel in) {
        mConsumerMessageId = in.readInt();
        mMessageHeader = in.readString();
        mMessageBody = in.readString();
        long creationDateTimeValue = in.readLong();
        if (creationDateTimeValue != 0) {
            mCreationDateTime = new Date(creationDateTimeValue);
        }
        long readDateTimeValue = in.readLong();
        if (readDateTimeValue != 0) {
            mReadDateTime = new Date(readDateTimeValue);
        }
        mRelevantPassId = in.readString();
        mRelevantPassTemplateId = in.readString();
    }

    public int getConsumerMessageId() {
        return mConsumerMessageId;
    }

    public String getMessageHeader() {
        return mMessageHeader;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public Date getCreationDateTime() {
        return mCreationDateTime;
    }

    public Date getReadDateTime() {
        return mReadDateTime;
    }

    public String getRelevantPassId() {
        return mRelevantPassId;
    }

    public String getRelevantPassTemplateId() {
        return mRelevantPassTemplateId;
    }
}
