/*
 * Carries a key, an addition and a token as strings. The class has setters but no getters, so the
 * values leave an instance only through writeToParcel. CREATOR reads the three strings back in the
 * order they were written.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The deprecated get/token/v2 reply with the key and addition it was asked for.
 */
public class Token implements Parcelable {

	private String key;
	private String addition;
	private String token;

	public void setKey(String key) {
		this.key = key;
	}

	public void setAddition(String addition) {
		this.addition = addition;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as key, addition, token. createFromParcel must read them in this same order,
		// because the strings are untagged.
		dest.writeString(key);
		dest.writeString(addition);
		dest.writeString(token);
	}

	public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
		@Override
		public Token createFromParcel(Parcel source) {
			Token value = new Token();
			value.key = source.readString();
			value.addition = source.readString();
			value.token = source.readString();
			return value;
		}

		@Override
		public Token[] newArray(int size) {
			return new Token[size];
		}
	};
}
