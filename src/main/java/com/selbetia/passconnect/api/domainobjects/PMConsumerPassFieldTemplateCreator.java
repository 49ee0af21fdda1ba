/*
 * Rebuilds PMConsumerPassFieldTemplate objects and arrays from a Parcel, leaving all field
 * decoding to the PMConsumerPassFieldTemplate(Parcel) constructor.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

class PMConsumerPassFieldTemplateCreator implements Parcelable.Creator<PMConsumerPassFieldTemplate> {
    @Override
    public PMConsumerPassFieldTemplate createFromParcel(Parcel source) {
        return new PMConsumerPassFieldTemplate(source);
    }

    @Override
    public PMConsumerPassFieldTemplate[] newArray(int size) {
        return new PMConsumerPassFieldTemplate[size];
    }
}
