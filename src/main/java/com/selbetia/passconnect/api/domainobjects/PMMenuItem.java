/*
 * Holds one menu entry, which isItem marks as a priced item with a description or as plain text,
 * and moves it through a Parcel. The five fields are written and read in the same order, and the
 * price crosses as its string form, which keeps its exact digits and scale.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * An entry of a menu subsection: an item with a price and a description, or a line of text.
 */
public final class PMMenuItem implements Parcelable {
    public static final Parcelable.Creator<PMMenuItem> CREATOR = new PMMenuItemCreator();

    private String mName;
    private BigDecimal mPrice;
    private boolean mIsItem;
    private String mDescription;
    private String mText;

    PMMenuItem(Parcel in) {
        mName = in.readString();
        // An empty string stands for no price.
        String price = in.readString();
        // Calling length() needs readString to give non-null, which holds because writeToParcel
        // always writes a string for the price.
        if (price.length() > 0) {
            mPrice = new BigDecimal(price);
        }
        mIsItem = in.readByte() != 0;
        mDescription = in.readString();
        mText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        // BigDecimal.toString keeps the scale, so 4.50 travels as "4.50" and reads back with scale
        // 2; it may use exponent form such as "1E+3", which the BigDecimal(String) constructor
        // also accepts.
        dest.writeString(mPrice == null ? "" : mPrice.toString());
        dest.writeByte((byte) (mIsItem ? 1 : 0));
        dest.writeString(mDescription);
        dest.writeString(mText);
    }

    public String getName() {
        return mName;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    public boolean isItem() {
        return mIsItem;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getText() {
        return mText;
    }
}
