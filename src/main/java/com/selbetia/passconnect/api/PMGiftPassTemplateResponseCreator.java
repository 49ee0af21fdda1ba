/*
 * Lets Android rebuild PMGiftPassTemplateResponse objects from a Parcel through their Parcel
 * constructor, and allocates typed arrays of them.
 */
package com.selbetia.passconnect.api;

import android.os.Parcel;
import android.os.Parcelable;

class PMGiftPassTemplateResponseCreator implements Parcelable.Creator<PMGiftPassTemplateResponse> {

    @Override
    public PMGiftPassTemplateResponse createFromParcel(Parcel source) {
        return new PMGiftPassTemplateResponse(source);
    }

    @Override
    public PMGiftPassTemplateResponse[] newArray(int size) {
        return new PMGiftPassTemplateResponse[size];
    }

}
