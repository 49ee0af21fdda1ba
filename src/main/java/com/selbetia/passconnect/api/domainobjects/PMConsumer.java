/*
 * Models a consumer that can be sent as a JSON request through BaseRequest and passed between
 * Android components as a Parcelable. Identity, email and primary phone are plain fields, while
 * names, other phones, address parts and birthday live in a list of type/value Info entries that
 * each of those getters and setters reaches through getInfo and setInfo. Setters return this for
 * chaining, and the Parcel constructor and writeToParcel must keep the same field order, with the
 * Info list last.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selbetia.passconnect.api.constants.PMTypes;

import java.util.ArrayList;
import java.util.List;

public final class PMConsumer extends BaseRequest implements Parcelable {
    public static final Creator<PMConsumer> CREATOR = new Creator<PMConsumer>() {
        @Override
        public PMConsumer createFromParcel(Parcel in) {
            return new PMConsumer(in);
        }

        @Override
        public PMConsumer[] newArray(int size) {
            return new PMConsumer[size];
        }
    };
    /**
     * Has no setter, so in the code shown it is set only by the Parcel constructor.
     */
    private String mConsumerId;
    private String mEmailAddress;
    private String mPrimaryPhone;

    /**
     * Starts empty so setInfo can append on a new consumer; the Parcel constructor replaces it
     * with the list read from the Parcel. setInfo never creates a second entry for a type, but a
     * list read from a Parcel may hold duplicates, and then the first entry of that type wins for
     * both reads and writes.
     */
    private List<Info> mInfo = new ArrayList<>();

    public PMConsumer() {
    }

    public PMConsumer(Parcel in) {
        mConsumerId = in.readString();
        mEmailAddress = in.readString();
        mPrimaryPhone = in.readString();
        // Rebuilt with Info's CREATOR in the same order writeTypedList wrote the entries.
        mInfo = in.createTypedArrayList(Info.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConsumerId);
        dest.writeString(mEmailAddress);
        dest.writeString(mPrimaryPhone);
        dest.writeTypedList(mInfo);
    }

    public String getConsumerId() {
        return mConsumerId;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public PMConsumer setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
        return this;
    }

    public String getPrimaryPhone() {
        return mPrimaryPhone;
    }

    public PMConsumer setPrimaryPhone(String primaryPhone) {
        mPrimaryPhone = primaryPhone;
        return this;
    }

    public String getFirstName() {
        return getInfo(PMTypes.ConsumerInfoType.FIRST_NAME);
    }

    public PMConsumer setFirstName(String firstName) {
        setInfo(PMTypes.ConsumerInfoType.FIRST_NAME, firstName);
        return this;
    }

    public String getLastName() {
        return getInfo(PMTypes.ConsumerInfoType.LAST_NAME);
    }

    public PMConsumer setLastName(String lastName) {
        setInfo(PMTypes.ConsumerInfoType.LAST_NAME, lastName);
        return this;
    }

    public String getHomePhone() {
        return getInfo(PMTypes.ConsumerInfoType.HOME_PHONE);
    }

    public PMConsumer setHomePhone(String homePhone) {
        setInfo(PMTypes.ConsumerInfoType.HOME_PHONE, homePhone);
        return this;
    }

    public String getCellPhone() {
        return getInfo(PMTypes.ConsumerInfoType.CELL_PHONE);
    }

    public PMConsumer setCellPhone(String cellPhone) {
        setInfo(PMTypes.ConsumerInfoType.CELL_PHONE, cellPhone);
        return this;
    }

    public String getWorkPhone() {
        return getInfo(PMTypes.ConsumerInfoType.WORK_PHONE);
    }

    public PMConsumer setWorkPhone(String workPhone) {
        setInfo(PMTypes.ConsumerInfoType.WORK_PHONE, workPhone);
        return this;
    }

    public String getAddressLine1() {
        return getInfo(PMTypes.ConsumerInfoType.ADDRESS_LINE_1);
    }

    public PMConsumer setAddressLine1(String addressLine1) {
        setInfo(PMTypes.ConsumerInfoType.ADDRESS_LINE_1, addressLine1);
        return this;
    }

    public String getAddressLine2() {
        return getInfo(PMTypes.ConsumerInfoType.ADDRESS_LINE_2);
    }

    public PMConsumer setAddressLine2(String addressLine2) {
        setInfo(PMTypes.ConsumerInfoType.ADDRESS_LINE_2, addressLine2);
        return this;
    }

    public String getCity() {
        return getInfo(PMTypes.ConsumerInfoType.CITY);
    }

    public PMConsumer setCity(String city) {
        setInfo(PMTypes.ConsumerInfoType.CITY, city);
        return this;
    }

    public String getState() {
        return getInfo(PMTypes.ConsumerInfoType.STATE);
    }

    public PMConsumer setState(String state) {
        setInfo(PMTypes.ConsumerInfoType.STATE, state);
        return this;
    }

    public String getPostalCode() {
        return getInfo(PMTypes.ConsumerInfoType.POSTAL_CODE);
    }

    public PMConsumer setPostalCode(String postalCode) {
        setInfo(PMTypes.ConsumerInfoType.POSTAL_CODE, postalCode);
        return this;
    }

    public String getCountry() {
        return getInfo(PMTypes.ConsumerInfoType.COUNTRY);
    }

    public PMConsumer setCountry(String country) {
        setInfo(PMTypes.ConsumerInfoType.COUNTRY, country);
        return this;
    }

    /**
     * Parses the stored string with PMBirthday's constructor; a missing or empty value, or one
     * that constructor rejects with IllegalArgumentException, yields null instead of an exception.
     */
    public PMBirthday getBirthday() {
        String birthday = getInfo(PMTypes.ConsumerInfoType.BIRTHDAY);
        if (!TextUtils.isEmpty(birthday)) {
            try {
                return new PMBirthday(birthday);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Stores birthday.toString(), so a null birthday throws NullPointerException; the stored text
     * is what getBirthday later parses.
     */
    public PMConsumer setBirthday(PMBirthday birthday) {
        setInfo(PMTypes.ConsumerInfoType.BIRTHDAY, birthday.toString());
        return this;
    }

    /**
     * Linear scan comparing enum constants by identity; returns the first matching entry's value,
     * or null when the type has no entry or its value is null.
     */
    private String getInfo(PMTypes.ConsumerInfoType infoType) {
        for (Info info : mInfo) {
            if (info.getConsumerInfoType() == infoType) {
                return info.getValue();
            }
        }
        return null;
    }

    /**
     * Overwrites the first entry of the same type, else appends a new one; a null value is kept as
     * an entry rather than removing it. For example, setCity("A") then setCity("B") leaves one
     * CITY entry holding "B".
     */
    private void setInfo(PMTypes.ConsumerInfoType infoType, String value) {
        for (Info info : mInfo) {
            if (info.getConsumerInfoType() == infoType) {
                info.setValue(value);
                return;
            }
        }
        mInfo.add(new Info(infoType, value));
    }

    /**
     * One typed attribute of a consumer, an info type and its string value, parcelled as the
     * type's integer id followed by the value.
     */
    final static class Info implements Parcelable {
        public static final Creator<Info> CREATOR = new Creator<Info>() {
            @Override
            public Info createFromParcel(Parcel in) {
                return new Info(in);
            }

            @Override
            public Info[] newArray(int size) {
                return new Info[size];
            }
        };
        private PMTypes.ConsumerInfoType mConsumerInfoTypeId;
        private String mValue;

        public Info() {
        }

        public Info(PMTypes.ConsumerInfoType consumerInfoTypeId, String value) {
            mConsumerInfoTypeId = consumerInfoTypeId;
            mValue = value;
        }

        public Info(Parcel in) {
            mConsumerInfoTypeId = PMTypes.ConsumerInfoType.getById(in.readInt());
            mValue = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null type is written as id 0; reading passes that id to ConsumerInfoType.getById.
            dest.writeInt(mConsumerInfoTypeId == null ? 0 : mConsumerInfoTypeId.getId());
            dest.writeString(mValue);
        }

        public PMTypes.ConsumerInfoType getConsumerInfoType() {
            return mConsumerInfoTypeId;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }
    }
}
