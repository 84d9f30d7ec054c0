/*
 * Holds one contact check as plain fields and carries it across a Parcel. writeToParcel writes the
 * six fields in declaration order, and CREATOR reads them back in that same order into a fresh
 * object. The type and result codes are stored exactly as given, and nothing here checks that they
 * fall within the listed values.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call, text or e-mail to check with the server (get/relation): type 1 SMS, 2 call, 3 e-mail; result 1 allowed, 0 no longer the agent's client.
 */
public class RelationInfo implements Parcelable {

	private String clientId;
	private int type;
	private String info;
	private String buttonType;
	private int urgencyIndex;
	private int result;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getButtonType() {
		return buttonType;
	}

	public void setButtonType(String buttonType) {
		this.buttonType = buttonType;
	}

	public int getUrgencyIndex() {
		return urgencyIndex;
	}

	public void setUrgencyIndex(int urgencyIndex) {
		this.urgencyIndex = urgencyIndex;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel field for field. The values carry no tags, so a
		// field added, dropped or swapped on one side only misreads every value after it, for
		// example an int read where a string was written.
		dest.writeString(clientId);
		dest.writeInt(type);
		dest.writeString(info);
		dest.writeString(buttonType);
		dest.writeInt(urgencyIndex);
		dest.writeInt(result);
	}

	public static final Parcelable.Creator<RelationInfo> CREATOR = new Parcelable.Creator<RelationInfo>() {
		@Override
		public RelationInfo createFromParcel(Parcel source) {
			// The fields are filled directly rather than through the setters, so any rule later
			// added to a setter is skipped for parcelled copies.
			RelationInfo value = new RelationInfo();
			value.clientId = source.readString();
			value.type = source.readInt();
			value.info = source.readString();
			value.buttonType = source.readString();
			value.urgencyIndex = source.readInt();
			value.result = source.readInt();
			return value;
		}

		@Override
		public RelationInfo[] newArray(int size) {
			return new RelationInfo[size];
		}
	};
}
