package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple Model. Represents a list of
 * notification, POJO class
 */
public class PendingNotifications implements Parcelable {

    /**
     * Instantiates a new pending notifications.
     */
    public PendingNotifications() {
    }

    private String clientName;
    private String messageID;
    private MessageType messageType;
    private String clientID;
    private String agentID;
    private String messageTitle;
    private String messageContent;
    /**
     * Date and time are kept as plain strings and parcelled unchanged, with no parsing.
     */
    private String requestDate;
    private String requestTime;
    private boolean expired;
    private String email;
    private String phone;
    /**
     * Kept as an int rather than a boolean and parcelled as-is, so values other than 0 and 1
     * survive a round trip unchanged.
     */
    private int hasRead;

    /**
     * Gets the email.
     *
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the email.
     *
     * @param email the new email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Gets the phone.
     *
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Sets the phone.
     *
     * @param phone the new phone
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Thirteen fields in a fixed order that createFromParcel reads back one by one. A new
        // field must go in the same position on both sides.
        dest.writeString(clientName);
        dest.writeString(messageID);
        // messageType must be set before parcelling; a null value throws NullPointerException
        // here. The code written here is the value valueOfCode receives on the reading side.
        dest.writeInt(messageType.getCode());
        dest.writeString(clientID);
        dest.writeString(agentID);
        dest.writeString(messageTitle);
        dest.writeString(messageContent);
        dest.writeString(requestDate);
        dest.writeString(requestTime);
        // Written as 1 or 0; the reader treats only 1 as true.
        dest.writeInt(expired ? 1 : 0);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeInt(hasRead);
    }

    /**
     * Gets the client name.
     *
     * @return the client name
     */
    public String getClientName() {
        return clientName;
    }

    /**
     * Sets the client name.
     *
     * @param clientName the new client name
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Gets the message id.
     *
     * @return the message id
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * Sets the message id.
     *
     * @param messageID the new message id
     */
    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    /**
     * Gets the message type.
     *
     * @return the message type
     */
    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Sets the message type.
     *
     * @param messageType the new message type
     */
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * Gets the client id.
     *
     * @return the client id
     */
    public String getClientID() {
        return clientID;
    }

    /**
     * Sets the client id.
     *
     * @param clientID the new client id
     */
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    /**
     * Gets the agent id.
     *
     * @return the agent id
     */
    public String getAgentID() {
        return agentID;
    }

    /**
     * Sets the agent id.
     *
     * @param agentID the new agent id
     */
    public void setAgentID(String agentID) {
        this.agentID = agentID;
    }

    /**
     * Gets the message title.
     *
     * @return the message title
     */
    public String getMessageTitle() {
        return messageTitle;
    }

    /**
     * Sets the message title.
     *
     * @param messageTitle the new message title
     */
    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    /**
     * Gets the message content.
     *
     * @return the message content
     */
    public String getMessageContent() {
        return messageContent;
    }

    /**
     * Sets the message content.
     *
     * @param messageContent the new message content
     */
    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    /**
     * Gets the request date.
     *
     * @return the request date
     */
    public String getRequestDate() {
        return requestDate;
    }

    /**
     * Sets the request date.
     *
     * @param requestDate the new request date
     */
    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    /**
     * Gets the request time.
     *
     * @return the request time
     */
    public String getRequestTime() {
        return requestTime;
    }

    /**
     * Sets the request time.
     *
     * @param requestTime the new request time
     */
    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * Checks if is expired.
     *
     * @return true, if is expired
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * Sets the expired.
     *
     * @param expired the new expired
     */
    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * Checks if is checks for read.
     *
     * @return the hasRead value.
     */
    public int isHasRead() {
        // Returns the raw int despite the is- prefix, so callers compare the value themselves.
        return hasRead;
    }

    /**
     * Sets the checks for read.
     *
     * @param hasRead the hasRead to set
     */
    public void setHasRead(int hasRead) {
        this.hasRead = hasRead;
    }

    /**
     * A Parcelable creator for this data object
     */
    public static final Parcelable.Creator<PendingNotifications> CREATOR = new Parcelable.Creator<PendingNotifications>() {
        public PendingNotifications createFromParcel(Parcel source) {
            PendingNotifications dataObject = new PendingNotifications();
            dataObject.clientName = source.readString();
            dataObject.messageID = source.readString();
            // Turns the int written from getCode() back into a MessageType.
            dataObject.messageType = MessageType
                    .valueOfCode(source.readInt());
            dataObject.clientID = source.readString();
            dataObject.agentID = source.readString();
            dataObject.messageTitle = source.readString();
            dataObject.messageContent = source.readString();
            dataObject.requestDate = source.readString();
            dataObject.requestTime = source.readString();
            dataObject.expired = source.readInt() == 1;
            dataObject.email = source.readString();
            dataObject.phone = source.readString();
            dataObject.hasRead = source.readInt();
            return dataObject;
        }

        public PendingNotifications[] newArray(int size) {
            return new PendingNotifications[size];
        }
    };
}
