/*
 * Holds one field of a pass, read from JSON and passed around in a Parcel. The field type crosses
 * as its int id: writeToParcel writes 0 when the type is null, and the Parcel constructor maps the
 * id back through PassFieldTemplateType.getById.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

/**
 * One field of a consumer pass: its label, its value and where the pass shows it.
 */
public final class PMConsumerPassField implements Parcelable {
    public static final Parcelable.Creator<PMConsumerPassField> CREATOR = new PMConsumerPassFieldCreator();

    private String mLabel;
    private String mValue;
    private PMTypes.PassFieldTemplateType mPassFieldTemplateTypeId;

    PMConsumerPassField(Parcel in) {
        mLabel = in.readString();
        mValue = in.readString();
        // Must read label, value and type id in the order writeToParcel writes them.
        mPassFieldTemplateTypeId = PMTypes.PassFieldTemplateType.getById(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mValue);
        // A null type is written as id 0; after reading, the type is whatever getById gives for 0.
        dest.writeInt(mPassFieldTemplateTypeId == null ? 0 : mPassFieldTemplateTypeId.getId());
    }

    public String getLabel() {
        return mLabel;
    }

    public String getValue() {
        return mValue;
    }

    public PMTypes.PassFieldTemplateType getPassFieldTemplateType() {
        return mPassFieldTemplateTypeId;
    }
}
