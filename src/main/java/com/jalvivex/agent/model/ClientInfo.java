/*
 * Carries one client's contact and listing details, plus the id, type and source of the message
 * behind the referral, between screens as a Parcelable intent extra. Values go in through the
 * setters. writeToParcel and CREATOR copy all thirteen string fields in one fixed order, so a copy
 * read back from a parcel holds the same values, nulls included.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A client referred to the agent, as get/client/information gives it, with the message that led to it.
 */
public class ClientInfo implements Parcelable {

	/**
	 * Every field is a String that stays null until its setter or the parcel fills it.
	 */
	private String clientId;
	private String name;
	private String email;
	private String phone;
	private String address;
	/**
	 * Kept as text; ReferralOutcomeActivity formats it for display with Convert.price_show.
	 */
	private String price;
	private String zipcode;
	private String propertyUrl;
	private String receivedTime;
	private String message;
	private String messageId;
	private String messageType;
	private String notifiSource;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * zipcode, propertyUrl, message and messageType have setters but no getters here, so they are
	 * only carried along through the parcel.
	 */
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public void setPropertyUrl(String propertyUrl) {
		this.propertyUrl = propertyUrl;
	}

	public String getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(String receivedTime) {
		this.receivedTime = receivedTime;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getNotifiSource() {
		return notifiSource;
	}

	public void setNotifiSource(String notifiSource) {
		this.notifiSource = notifiSource;
	}

	@Override
	public int describeContents() {
		// 0 says the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel data has no field names, so this write order must match the read order in
		// createFromParcel. A new field has to go in at the same position in both, or every later
		// field is read into the wrong member.
		dest.writeString(clientId);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(phone);
		dest.writeString(address);
		dest.writeString(price);
		dest.writeString(zipcode);
		dest.writeString(propertyUrl);
		dest.writeString(receivedTime);
		dest.writeString(message);
		dest.writeString(messageId);
		dest.writeString(messageType);
		dest.writeString(notifiSource);
	}

	public static final Parcelable.Creator<ClientInfo> CREATOR = new Parcelable.Creator<ClientInfo>() {
		@Override
		public ClientInfo createFromParcel(Parcel source) {
			// Fields are assigned directly rather than through the setters.
			ClientInfo value = new ClientInfo();
			value.clientId = source.readString();
			value.name = source.readString();
			value.email = source.readString();
			value.phone = source.readString();
			value.address = source.readString();
			value.price = source.readString();
			value.zipcode = source.readString();
			value.propertyUrl = source.readString();
			value.receivedTime = source.readString();
			value.message = source.readString();
			value.messageId = source.readString();
			value.messageType = source.readString();
			value.notifiSource = source.readString();
			return value;
		}

		@Override
		public ClientInfo[] newArray(int size) {
			// The array comes back filled with nulls; Parcel fills in the entries.
			return new ClientInfo[size];
		}
	};
}
