/*
 * Holds a named menu and its sections, and moves the whole tree through a Parcel by writing the
 * sections with writeTypedArray and rebuilding them with PMMenuSection.CREATOR.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A menu of an account, made of sections.
 */
public final class PMMenu implements Parcelable {
    public static final Parcelable.Creator<PMMenu> CREATOR = new PMMenuCreator();

    private String mName;
    private PMMenuSection[] mSections;

    PMMenu(Parcel in) {
        mName = in.readString();
        // Reads in the order writeToParcel writes; a null section array is written and read back
        // as null.
        mSections = in.createTypedArray(PMMenuSection.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeTypedArray(mSections, 0);
    }

    public String getName() {
        return mName;
    }

    public PMMenuSection[] getSections() {
        return mSections;
    }
}
