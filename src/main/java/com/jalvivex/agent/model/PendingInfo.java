package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple Model. Represents a message info for add in
 * pending list, POJO class
 */
public final class PendingInfo implements Parcelable {

    private String messageId;
    private String messageType;
    private int pendingTime;

    /**
     * Instantiates a new pending info.
     */
    public PendingInfo() {
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the message id.
     *
     * @return the message id
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Sets the message id.
     *
     * @param messageId the new message id
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Gets the message type.
     *
     * @return the message type
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Sets the message type.
     *
     * @param messageType the new message type
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Gets the pending time.
     *
     * @return the pending time
     */
    public int getPendingTime() {
        return pendingTime;
    }

    /**
     * Sets the pending time.
     *
     * @param pendingTime the new pending time
     */
    public void setPendingTime(int pendingTime) {
        this.pendingTime = pendingTime;
    }

    /**
     * A Parcelable creator for this data object
     */
    public static final Parcelable.Creator<PendingInfo> CREATOR = new Parcelable.Creator<PendingInfo>() {
        // Fields are read in the order writeToParcel writes them: id, type, then pending time.
        // Changing one side without the other shifts every later value.
        public PendingInfo createFromParcel(Parcel source) {
            PendingInfo pending = new PendingInfo();
            pending.messageId = source.readString();
            pending.messageType = source.readString();
            pending.pendingTime = source.readInt();
            return pending;
        }

        public PendingInfo[] newArray(int size) {
            return new PendingInfo[size];
        }
    };

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with CREATOR.createFromParcel.
        dest.writeString(this.messageId);
        dest.writeString(this.messageType);
        dest.writeInt(this.pendingTime);
    }
}
