/*
 * Holds one field of a pass template, read from JSON and passed around in a Parcel. Label and
 * default value travel as strings; the field type travels as its int id and is turned back into
 * the enum by PassFieldTemplateType.getById.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

/**
 * One field of a pass template: its label, the value a new pass starts with and where the pass
 * shows it.
 */
public final class PMConsumerPassFieldTemplate implements Parcelable {
    public static final Parcelable.Creator<PMConsumerPassFieldTemplate> CREATOR = new PMConsumerPassFieldTemplateCreator();

    private String mLabel;
    private String mDefaultValue;
    private PMTypes.PassFieldTemplateType mPassFieldTemplateTypeId;

    PMConsumerPassFieldTemplate(Parcel in) {
        mLabel = in.readString();
        mDefaultValue = in.readString();
        // The order label, default value, type id must match writeToParcel.
        mPassFieldTemplateTypeId = PMTypes.PassFieldTemplateType.getById(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mDefaultValue);
        // A null type is written as id 0, so on reading the type becomes whatever getById returns
        // for 0.
        dest.writeInt(mPassFieldTemplateTypeId == null ? 0 : mPassFieldTemplateTypeId.getId());
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public PMTypes.PassFieldTemplateType getPassFieldTemplateType() {
        return mPassFieldTemplateTypeId;
    }
}
