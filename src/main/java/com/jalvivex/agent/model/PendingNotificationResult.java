package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Simple Model. Represents a list of
 * notification, POJO class
 */
public class PendingNotificationResult implements Parcelable {

    /**
     * Instantiates a new pending notification result.
     */
    public PendingNotificationResult() {
    }

    private int counterIncludeExpired;
    private int counterExcludeExpired;

    private int counterTotal;
    private int counterUnread;

    private boolean activeAgent;

    private int counter;

    /**
     * Gets the counter include expired.
     *
     * @return the counter include expired
     */
    public int getCounterIncludeExpired() {
        return counterIncludeExpired;
    }

    /**
     * Sets the counter include expired.
     *
     * @param counterIncludeExpired the new counter include expired
     */
    public void setCounterIncludeExpired(int counterIncludeExpired) {
        this.counterIncludeExpired = counterIncludeExpired;
    }

    /**
     * Gets the counter exclude expired.
     *
     * @return the counter exclude expired
     */
    public int getCounterExcludeExpired() {
        return counterExcludeExpired;
    }

    /**
     * Sets the counter exclude expired.
     *
     * @param counterExcludeExpired the new counter exclude expired
     */
    public void setCounterExcludeExpired(int counterExcludeExpired) {
        this.counterExcludeExpired = counterExcludeExpired;
    }

    /**
     * Sets the counter total.
     *
     * @param counterTotal the new counter total
     */
    public void setCounterTotal(int counterTotal) {
        this.counterTotal = counterTotal;
    }

    /**
     * Gets the counter total.
     *
     * @return the counter total
     */
    public int getCounterTotal() {
        return counterTotal;
    }

    /**
     * Sets the counter unread.
     *
     * @param counterUnread the new counter unread
     */
    public void setCounterUnread(int counterUnread) {
        this.counterUnread = counterUnread;
    }

    /**
     * Gets the counter unread.
     *
     * @return the counter unread
     */
    public int getCounterUnread() {
        return counterUnread;
    }

    /**
     * Checks if is active agent.
     *
     * @return true, if is active agent
     */
    public boolean isActiveAgent() {
        return activeAgent;
    }

    /**
     * Sets the active agent.
     *
     * @param activeAgent the new active agent
     */
    public void setActiveAgent(boolean activeAgent) {
        this.activeAgent = activeAgent;
    }

    private ArrayList<PendingNotifications> result;

    /**
     * Sets the result.
     *
     * @param results the new result
     */
    public void setResult(ArrayList<PendingNotifications> results) {
        // Stores the caller's list itself, so later changes to that list show up here. An object
        // built with the no-argument constructor has a null list until this is called.
        this.result = results;
    }

    /**
     * Gets the result.
     *
     * @return the result
     */
    public ArrayList<PendingNotifications> getResult() {
        return result;
    }

    /**
     * Gets the counter.
     *
     * @return the counter
     */
    public int getCounter() {
        return counter;
    }

    /**
     * Sets the counter.
     *
     * @param counter the new counter
     */
    public void setCounter(int counter) {
        this.counter = counter;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcelable creator for this data object
     */
    public static final Parcelable.Creator<PendingNotificationResult> CREATOR = new Parcelable.Creator<PendingNotificationResult>() {
        @Override
        public PendingNotificationResult createFromParcel(Parcel source) {
            // Reads the same seven values, in the same order, that writeToParcel writes.
            PendingNotificationResult dataObject = new PendingNotificationResult();
            dataObject.counterIncludeExpired = source.readInt();
            dataObject.counterExcludeExpired = source.readInt();
            dataObject.counterTotal = source.readInt();
            dataObject.counterUnread = source.readInt();
            // The boolean travels as an int; only 1 reads back as true.
            dataObject.activeAgent = (source.readInt() == 1);
            dataObject.counter = source.readInt();
            // A fresh list is assigned before reading, so an unparcelled object never has a null
            // result even when the list was empty.
            dataObject.result = new ArrayList<PendingNotifications>();
            source.readTypedList(dataObject.result, PendingNotifications.CREATOR);
            return dataObject;
        }

        @Override
        public PendingNotificationResult[] newArray(int size) {
            return new PendingNotificationResult[size];
        }
    };

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is fixed and must match createFromParcel: four counters, the active flag as 1
        // or 0, counter, then the list.
        dest.writeInt(this.counterIncludeExpired);
        dest.writeInt(this.counterExcludeExpired);
        dest.writeInt(this.counterTotal);
        dest.writeInt(this.counterUnread);
        dest.writeInt(this.activeAgent ? 1 : 0);
        dest.writeInt(this.counter);
        // Each element is written with PendingNotifications.writeToParcel, so every element needs
        // a non-null messageType.
        dest.writeTypedList(this.result);
    }
}
