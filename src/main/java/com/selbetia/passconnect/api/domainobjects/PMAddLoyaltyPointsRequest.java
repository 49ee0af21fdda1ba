/*
 * Builds the body of a request to add loyalty activity, with a setter per field that returns this
 * so calls can be chained, and turns into JSON through BaseRequest.toJson. Because that serializer
 * includes nulls, object fields that were never set (amount, date, comments, punches, points, line
 * items, reward identifiers) appear as null, while the primitive coordinates, altitude and flags
 * always appear with their 0 or false defaults.
 */
package com.selbetia.passconnect.api.domainobjects;

import java.math.BigDecimal;
import java.util.Date;

public final class PMAddLoyaltyPointsRequest extends BaseRequest {
    private BigDecimal mAmount;
    private Date mTransactionDateTime;
    private String mComments;
    /**
     * Latitude and longitude are doubles here, unlike the float coordinates in PMAccount; an unset
     * value goes out as 0.0.
     */
    private double mLatitude;
    private double mLongitude;
    private int mAltitude;
    private boolean mIsManualEntry;
    private boolean mOverride;
    /**
     * Punches and points are boxed Integers, so an unset count serializes as null rather than 0
     * and stays distinct from a real zero.
     */
    private Integer mPunches;
    private Integer mPoints;
    private PMLineItem[] mLineItems;
    private String[] mRedeemedRewardExternalIdentifiers;

    public BigDecimal getAmount() {
        return mAmount;
    }

    public PMAddLoyaltyPointsRequest setAmount(BigDecimal amount) {
        mAmount = amount;
        return this;
    }

    public Date getTransactionDateTime() {
        return mTransactionDateTime;
    }

    public PMAddLoyaltyPointsRequest setTransactionDateTime(Date transactionDateTime) {
        mTransactionDateTime = transactionDateTime;
        return this;
    }

    public String getComments() {
        return mComments;
    }

    public PMAddLoyaltyPointsRequest setComments(String comments) {
        mComments = comments;
        return this;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public PMAddLoyaltyPointsRequest setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public PMAddLoyaltyPointsRequest setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public int getAltitude() {
        return mAltitude;
    }

    public PMAddLoyaltyPointsRequest setAltitude(int altitude) {
        mAltitude = altitude;
        return this;
    }

    public boolean isManualEntry() {
        return mIsManualEntry;
    }

    public PMAddLoyaltyPointsRequest setManualEntry(boolean manualEntry) {
        mIsManualEntry = manualEntry;
        return this;
    }

    public boolean isOverride() {
        return mOverride;
    }

    public PMAddLoyaltyPointsRequest setOverride(boolean override) {
        mOverride = override;
        return this;
    }

    public Integer getPunches() {
        return mPunches;
    }

    public PMAddLoyaltyPointsRequest setPunches(Integer punches) {
        mPunches = punches;
        return this;
    }

    public Integer getPoints() {
        return mPoints;
    }

    public PMAddLoyaltyPointsRequest setPoints(Integer points) {
        mPoints = points;
        return this;
    }

    public PMLineItem[] getLineItems() {
        return mLineItems;
    }

    /**
     * The array reference is stored as passed, so later changes to the caller's array show up in
     * the JSON.
     */
    public PMAddLoyaltyPointsRequest setLineItems(PMLineItem[] lineItems) {
        mLineItems = lineItems;
        return this;
    }

    public String[] getRedeemedRewardExternalIdentifiers() {
        return mRedeemedRewardExternalIdentifiers;
    }

    public PMAddLoyaltyPointsRequest setRedeemedRewardExternalIdentifiers(String[] redeemedRewardExternalIdentifiers) {
        mRedeemedRewardExternalIdentifiers = redeemedRewardExternalIdentifiers;
        return this;
    }
}
