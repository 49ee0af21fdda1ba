/*
 * Holds the criteria for a search call and moves them between components as a Parcelable: a
 * keyword, a point, a corner-to-corner area, template-kind flags, an agency id and paging. Callers
 * build it with the fluent setters, each returning the same instance so calls can be chained, for
 * example new PMSearchRequest().setKeyword("cafe").setPage(1).setPageSize(20). The parcel
 * constructor must read fields in exactly the order writeToParcel writes them, because a mismatch
 * shifts every later value. The boxed numeric fields stay null until set, so a consumer can tell
 * an unset criterion from zero.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request used for searching
 */
public final class PMSearchRequest extends BaseRequest implements Parcelable
{
    // Attributes //////////////////////////////////////////////////////////////////////////////////

    private String                      mKeyword;
    /**
     * Latitude and longitude are boxed and null until their setters run; nothing checks that both
     * of a pair are set or that values lie in a coordinate range.
     */
    private Double                      mLatitude;
    private Double                      mLongitude;
    /**
     * The two corners are independent fields; no rule in this class keeps top-left and
     * bottom-right consistent with each other.
     */
    private Double                      mTopLeftLatitude;
    private Double                      mTopLeftLongitude;
    private Double                      mBottomRightLatitude;
    private Double                      mBottomRightLongitude;
    /**
     * These flags default to false and, unlike the boxed fields, cannot express an unset state.
     */
    private boolean                     mOrderingEnabled;
    private boolean                     mHasLoyaltyTemplate;
    private boolean                     mHasCouponTemplate;
    private boolean                     mHasGiftTemplate;
    private String                      mAgencyId;
    /**
     * Page and page size are unchecked, so zero or negative values pass through as given.
     */
    private Integer                     mPage;
    private Integer                     mPageSize;

    // Constructors ////////////////////////////////////////////////////////////////////////////////

    /** Default Constructor */
    public PMSearchRequest()
    {
        // Default
        super();
    }

    /** Parcel Constructor */
    PMSearchRequest(Parcel in)
    {
        // Default
        super();

        // Reached only through CREATOR, since this constructor is package-private; each read
        // mirrors the matching write in writeToParcel.
        mKeyword = in.readString();
        // readSerializable returns null when null was written, so unset coordinates survive the
        // round trip as null rather than 0.0.
        mLatitude = (Double)in.readSerializable();
        mLongitude = (Double)in.readSerializable();
        mTopLeftLatitude = (Double)in.readSerializable();
        mTopLeftLongitude= (Double)in.readSerializable();
        mBottomRightLatitude = (Double)in.readSerializable();
        mBottomRightLongitude = (Double)in.readSerializable();
        // Each flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        mOrderingEnabled = in.readByte() != 0;
        mHasLoyaltyTemplate = in.readByte() != 0;
        mHasCouponTemplate = in.readByte() != 0;
        mHasGiftTemplate   = in.readByte() != 0;
        mAgencyId = in.readString();
        mPage = (Integer)in.readSerializable();
        mPageSize = (Integer)in.readSerializable();
    }

    // Public Static Methods  //////////////////////////////////////////////////////////////////////

    public static final Creator<PMSearchRequest> CREATOR = new Creator<PMSearchRequest>()
    {
        @Override
        public PMSearchRequest createFromParcel(Parcel source)
        {
            return new PMSearchRequest(source);
        }

        @Override
        public PMSearchRequest[] newArray(int size)
        {
            return new PMSearchRequest[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    // Parcelable Methods //////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mKeyword);
        // Writing the boxed values as Serializable keeps null distinct from a real value such as a
        // latitude of 0.0.
        dest.writeSerializable(mLatitude);
        dest.writeSerializable(mLongitude);
        dest.writeSerializable(mTopLeftLatitude);
        dest.writeSerializable(mTopLeftLongitude);
        dest.writeSerializable(mBottomRightLatitude);
        dest.writeSerializable(mBottomRightLongitude);
        dest.writeByte((byte)(mOrderingEnabled ? 1 : 0));
        dest.writeByte((byte)(mHasLoyaltyTemplate ? 1 : 0));
        dest.writeByte((byte)(mHasCouponTemplate ? 1 : 0));
        dest.writeByte((byte)(mHasGiftTemplate ? 1 : 0));
        dest.writeString(mAgencyId);
        dest.writeSerializable(mPage);
        dest.writeSerializable(mPageSize);
    }

    // Getters /////////////////////////////////////////////////////////////////////////////////////

    public String getKeyword()
    {
        return mKeyword;
    }

    public PMSearchRequest setKeyword(String value)
    {
        mKeyword = value;
        return this;
    }

    public Double getLatitude()
    {
        return mLatitude;
    }

    /**
     * Takes a primitive, so once set the latitude cannot be reset to null through this setter; the
     * same holds for the other coordinate and paging setters.
     */
    public PMSearchRequest setLatitude(double value)
    {
        mLatitude = value;
        return this;
    }

    public Double getLongitude()
    {
        return mLongitude;
    }

    public PMSearchRequest setLongitude(double value)
    {
        mLongitude = value;
        return this;
    }

    public Double getTopLeftLatitude()
    {
        return mTopLeftLatitude;
    }

    public PMSearchRequest setTopLeftLatitude(double topLeftLatitude)
    {
        mTopLeftLatitude = topLeftLatitude;
        return this;
    }

    public Double getTopLeftLongitude()
    {
        return mTopLeftLongitude;
    }

    public PMSearchRequest setTopLeftLongitude(double topLeftLongitude)
    {
        mTopLeftLongitude = topLeftLongitude;
        return this;
    }

    public Double getBottomRightLatitude()
    {
        return mBottomRightLatitude;
    }

    public PMSearchRequest setBottomRightLatitude(double bottomRightLatitude)
    {
        mBottomRightLatitude = bottomRightLatitude;
        return this;
    }

    public Double getBottomRightLongitude()
    {
        return mBottomRightLongitude;
    }

    public PMSearchRequest setBottomRightLongitude(double bottomRightLongitude)
    {
        mBottomRightLongitude = bottomRightLongitude;
        return this;
    }

    public boolean isOrderingEnabled()
    {
        return mOrderingEnabled;
    }

    public PMSearchRequest setOrderingEnabled(boolean value)
    {
        mOrderingEnabled = value;
        return this;
    }

    public boolean hasLoyaltyTemplate()
    {
        return mHasLoyaltyTemplate;
    }

    public PMSearchRequest setHasLoyaltyTemplate(boolean value)
    {
        mHasLoyaltyTemplate = value;
        return this;
    }

    public boolean hasCouponTemplate()
    {
        return mHasCouponTemplate;
    }

    public PMSearchRequest setHasCouponTemplate(boolean value)
    {
        mHasCouponTemplate = value;
        return this;
    }

    public boolean hasGiftTemplate()
    {
        return mHasGiftTemplate;
    }

    public PMSearchRequest setHasGiftTemplate(boolean value)
    {
        mHasGiftTemplate = value;
        return this;
    }

    public String getAgencyId()
    {
        return mAgencyId;
    }

    public PMSearchRequest setAgencyId(String value)
    {
        mAgencyId = value;
        return this;
    }

    public Integer getPage()
    {
        return mPage;
    }

    /**
     * Autoboxes the int into mPage, after which getPage no longer returns null.
     */
    public PMSearchRequest setPage(int page)
    {
        mPage = page;
        return this;
    }

    public Integer getPageSize()
    {
        return mPageSize;
    }

    public PMSearchRequest setPageSize(int pageSize)
    {
        mPageSize = pageSize;
        return this;
    }

    // [END]

}    // [END class]
