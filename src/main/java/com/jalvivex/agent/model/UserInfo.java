/*
 * Holds five strings describing the agent, set one at a time and carried across a Parcel.
 * writeToParcel and CREATOR.createFromParcel must visit the fields in the same order, agentId
 * first and agentFullName last. Any field that is never set stays null.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in agent as the login replies give it.
 */
public class UserInfo implements Parcelable {

	private String agentId;
	private String email;
	private String agentPhoto;
	private String agentPhoto50X50;
	private String agentFullName;

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAgentPhoto() {
		return agentPhoto;
	}

	public void setAgentPhoto(String agentPhoto) {
		this.agentPhoto = agentPhoto;
	}

	public String getAgentPhoto50X50() {
		return agentPhoto50X50;
	}

	public void setAgentPhoto50X50(String agentPhoto50X50) {
		this.agentPhoto50X50 = agentPhoto50X50;
	}

	public String getAgentFullName() {
		return agentFullName;
	}

	public void setAgentFullName(String agentFullName) {
		this.agentFullName = agentFullName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are allowed: Parcel.writeString records a null and readString returns null
		// for it, so a missing photo or name survives the round trip as null.
		dest.writeString(agentId);
		dest.writeString(email);
		dest.writeString(agentPhoto);
		dest.writeString(agentPhoto50X50);
		dest.writeString(agentFullName);
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel source) {
			// The fields are assigned directly rather than through the setters, so any check added
			// to a setter does not apply to parcelled copies.
			UserInfo value = new UserInfo();
			value.agentId = source.readString();
			value.email = source.readString();
			value.agentPhoto = source.readString();
			value.agentPhoto50X50 = source.readString();
			value.agentFullName = source.readString();
			return value;
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
