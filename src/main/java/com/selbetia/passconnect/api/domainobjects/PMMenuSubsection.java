/*
 * Holds a subsection's name and its menu entries, and moves them through a Parcel by writing the
 * entries with writeTypedArray and rebuilding them through PMMenuItem.CREATOR.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subsection of a menu section; its name may be empty.
 */
public final class PMMenuSubsection implements Parcelable {
    public static final Parcelable.Creator<PMMenuSubsection> CREATOR = new PMMenuSubsectionCreator();

    private String mName;
    private PMMenuItem[] mContents;

    PMMenuSubsection(Parcel in) {
        mName = in.readString();
        // The name is read before the entries, as writeToParcel writes them; a null entry array
        // reads back as null.
        mContents = in.createTypedArray(PMMenuItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeTypedArray(mContents, 0);
    }

    public String getName() {
        return mName;
    }

    public PMMenuItem[] getContents() {
        return mContents;
    }
}
