/*
 * Holds the data for one pass transaction on top of BaseRequest: pass id, external identifier,
 * amount, time, comments, location, a manual-entry flag, and punch and point counts. Every setter
 * stores its argument and returns this, so a transaction can be filled in one chained expression,
 * as in new PMPassTransaction().setPassId(id).setPoints(5).
 */
package com.selbetia.passconnect.api.domainobjects;

import java.math.BigDecimal;
import java.util.Date;

public final class PMPassTransaction extends BaseRequest
{
    private String mPassId;
    private String mExternalIdentifier;
    private BigDecimal mAmount;
    private Date mTransactionDateTime;
    private String mComments;
    /**
     * Latitude, longitude and altitude are primitives, so a location that was never set reads as
     * 0, just like a real zero.
     */
    private double mLatitude;
    private double mLongitude;
    private int mAltitude;
    private boolean mIsManualEntry;
    /**
     * Punches and points are boxed Integers, so they stay null until set, while the primitive
     * fields default to 0 or false.
     */
    private Integer mPunches;
    private Integer mPoints;

    public String getPassId() {
        return mPassId;
    }

    public PMPassTransaction setPassId(String mPassId) {
        this.mPassId = mPassId;
        return this;
    }

    public String getExternalIdentifier() {
        return mExternalIdentifier;
    }

    public PMPassTransaction setExternalIdentifier(String mExternalIdentifier) {
        this.mExternalIdentifier = mExternalIdentifier;
        return this;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public PMPassTransaction setAmount(BigDecimal mAmount) {
        this.mAmount = mAmount;
        return this;
    }

    public Date getTransactionDateTime() {
        return mTransactionDateTime;
    }

    public PMPassTransaction setTransactionDateTime(Date mTransactionDateTime) {
        this.mTransactionDateTime = mTransactionDateTime;
        return this;
    }

    public String getComments() {
        return mComments;
    }

    public PMPassTransaction setComments(String mComments) {
        this.mComments = mComments;
        return this;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public PMPassTransaction setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
        return this;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public PMPassTransaction setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
        return this;
    }

    public int getAltitude() {
        return mAltitude;
    }

    public PMPassTransaction setAltitude(int mAltitude) {
        this.mAltitude = mAltitude;
        return this;
    }

    public boolean isManualEntry() {
        return mIsManualEntry;
    }

    public PMPassTransaction setManualEntry(boolean mIsManualEntry) {
        this.mIsManualEntry = mIsManualEntry;
        return this;
    }

    public Integer getPunches() {
        return mPunches;
    }

    /**
     * Accepts null, which clears a count set earlier.
     */
    public PMPassTransaction setPunches(Integer mPunches) {
        this.mPunches = mPunches;
        return this;
    }

    public Integer getPoints() {
        return mPoints;
    }

    public PMPassTransaction setPoints(Integer mPoints) {
        this.mPoints = mPoints;
        return this;
    }
}
