/*
 * Holds a named section of a menu and its subsections, and moves it through a Parcel by writing
 * the subsections with writeTypedArray and rebuilding them through PMMenuSubsection.CREATOR.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A section of a menu, made of subsections.
 */
public final class PMMenuSection implements Parcelable {
    public static final Parcelable.Creator<PMMenuSection> CREATOR = new PMMenuSectionCreator();

    private String mName;
    private PMMenuSubsection[] mSubsections;

    PMMenuSection(Parcel in) {
        mName = in.readString();
        // Reads in the order writeToParcel writes; a null subsection array comes back as null, not
        // as an empty array.
        mSubsections = in.createTypedArray(PMMenuSubsection.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeTypedArray(mSubsections, 0);
    }

    public String getName() {
        return mName;
    }

    public PMMenuSubsection[] getSubsections() {
        return mSubsections;
    }
}
