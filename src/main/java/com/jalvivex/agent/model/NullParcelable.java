/*
 * Parcels as nothing at all: writeToParcel writes no bytes and CREATOR returns a new instance
 * without reading any, so a round trip costs no space in the Parcel.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The success type of a result that carries no payload.
 */
public final class NullParcelable implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<NullParcelable> CREATOR = new Parcelable.Creator<NullParcelable>() {
		@Override
		public NullParcelable createFromParcel(Parcel source) {
			// Each read makes a new object, so code must not compare instances by identity after
			// parcelling.
			return new NullParcelable();
		}

		@Override
		public NullParcelable[] newArray(int size) {
			return new NullParcelable[size];
		}
	};
}
