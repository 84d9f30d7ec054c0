/*
 * Pairs an AppStatusEnum with a message and parcels the enum as its integer code. writeToParcel
 * writes the code and the message, and CREATOR turns the code back into a constant through
 * valuesOfCode.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvivex.agent.enumtype.AppStatusEnum;

/**
 * The server's verdict on this app version.
 */
public class VersionModel implements Parcelable {

	private AppStatusEnum status;
	private String msg;

	public AppStatusEnum getStatus() {
		return status;
	}

	public void setStatus(AppStatusEnum status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null status is written as NEWEST's code. A status that was never set therefore reads
		// back as whatever valuesOfCode gives for that code, not as null.
		dest.writeInt(status == null ? AppStatusEnum.NEWEST.getCode() : status.getCode());
		dest.writeString(msg);
	}

	public static final Parcelable.Creator<VersionModel> CREATOR = new Parcelable.Creator<VersionModel>() {
		@Override
		public VersionModel createFromParcel(Parcel source) {
			VersionModel value = new VersionModel();
			// The round trip relies on valuesOfCode mapping each code produced by getCode back to
			// its constant.
			value.status = AppStatusEnum.valuesOfCode(source.readInt());
			value.msg = source.readString();
			return value;
		}

		@Override
		public VersionModel[] newArray(int size) {
			return new VersionModel[size];
		}
	};
}
