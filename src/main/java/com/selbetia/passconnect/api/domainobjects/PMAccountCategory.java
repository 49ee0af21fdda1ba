/*
 * Holds one account category with its id, optional parent id, name and child categories, and moves
 * it between components in a Parcel. The Parcel constructor reads the four fields in the order
 * writeToParcel writes them. Subcategories are written and rebuilt through this same CREATOR, so a
 * whole subtree crosses in one call. setSubcategories is the only mutator.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account category. The server sends the categories flat, each with the id of its parent (null
 * at the top level); GetAccountCategoriesResponse nests them as subcategories. The natural order is
 * by name, ignoring case.
 */
public final class PMAccountCategory implements Parcelable, Comparable<PMAccountCategory> {
    public static final Creator<PMAccountCategory> CREATOR = new Creator<PMAccountCategory>() {
        @Override
        public PMAccountCategory createFromParcel(Parcel in) {
            return new PMAccountCategory(in);
        }

        @Override
        public PMAccountCategory[] newArray(int size) {
            return new PMAccountCategory[size];
        }
    };
    private int mId;
    private Integer mParentId;
    private String mName;
    private PMAccountCategory[] mSubcategories;

    PMAccountCategory(Parcel in) {
        mId = in.readInt();
        // readValue keeps the boxed Integer, so the null parent of a top-level category survives
        // the Parcel, which readInt could not do.
        mParentId = (Integer) in.readValue(Integer.class.getClassLoader());
        mName = in.readString();
        // createTypedArray returns null when writeTypedArray was given a null array, so a leaf
        // with no subcategories stays null rather than becoming empty.
        mSubcategories = in.createTypedArray(CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeValue(mParentId);
        dest.writeString(mName);
        dest.writeTypedArray(mSubcategories, 0);
    }

    @Override
    public int compareTo(PMAccountCategory another) {
        return mName.compareToIgnoreCase(another.mName);
    }

    public int getId() {
        return mId;
    }

    public Integer getParentId() {
        return mParentId;
    }

    public String getName() {
        return mName;
    }

    public PMAccountCategory[] getSubcategories() {
        return mSubcategories;
    }

    public void setSubcategories(PMAccountCategory[] subcategories) {
        mSubcategories = subcategories;
    }
}
