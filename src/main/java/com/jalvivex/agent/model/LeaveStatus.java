/*
 * Parcelable models for an agent's leave state. LeaveStatus carries an agent status code and a
 * count of minutes, written and read as two ints. LastLeaveSetting holds the strings of a leave
 * setting plus an optional list of recurring days, parsed from a JSONObject whose keys match the
 * field names. LeavesSettingList parcels a list of those settings as a typed list. Each
 * writeToParcel and its matching CREATOR must keep the same field order.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvivex.agent.commons.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveStatus implements Parcelable {

	/**
	 * Named values for agentStatus; setAgentStatus and the parcel reader accept any int without
	 * checking against them.
	 */
	public final static int AGENT_NORMAL = 0;
	public final static int AGENT_INVALID = -1;
	public final static int AGENT_ON_LEAVE = 1;
	private int agentStatus;
	private int leftMinutes;

	/**
	 * Widens the stored int minutes to double, while setLeftMinutes still takes an int.
	 */
	public double getLeftMinutes() {
		return leftMinutes;
	}

	public void setLeftMinutes(int leftMinutes) {
		this.leftMinutes = leftMinutes;
	}

	public int getAgentStatus() {
		return agentStatus;
	}

	public void setAgentStatus(int agentStatus) {
		this.agentStatus = agentStatus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// agentStatus goes first, then leftMinutes, matching the read order in
		// LeaveStatus.CREATOR.
		dest.writeInt(agentStatus);
		dest.writeInt(leftMinutes);
	}

	/**
	 * The field names follow the JSON keys read in parseFromJson.
	 */
	public static class LastLeaveSetting implements Parcelable {
		private String AgentID;
		private String PreviousAgentStatus;
		private String StartTime;
		private String EndTime;
		private List<String> RecurringDays;

		public String getAgentID() {
			return AgentID;
		}

		public String getPreviousAgentStatus() {
			return PreviousAgentStatus;
		}

		public String getStartTime() {
			return StartTime;
		}

		public String getEndTime() {
			return EndTime;
		}

		public List<String> getRecurringDays() {
			return RecurringDays;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(AgentID);
			dest.writeString(PreviousAgentStatus);
			dest.writeString(StartTime);
			dest.writeString(EndTime);
			// A null RecurringDays survives the round trip, since writeStringList marks a null
			// list and createStringArrayList returns null for it.
			dest.writeStringList(RecurringDays);
		}

		public static Parcelable.Creator<LastLeaveSetting> CREATOR = new Parcelable.Creator<LastLeaveSetting>() {
			@Override
			public LastLeaveSetting createFromParcel(Parcel source) {
				LastLeaveSetting setting = new LastLeaveSetting();
				setting.AgentID = source.readString();
				setting.PreviousAgentStatus = source.readString();
				setting.StartTime = source.readString();
				setting.EndTime = source.readString();
				setting.RecurringDays = source.createStringArrayList();
				return setting;
			}

			@Override
			public LastLeaveSetting[] newArray(int size) {
				return new LastLeaveSetting[size];
			}
		};

		/**
		 * String fields fall back to an empty string. RecurringDays stays null when the key is
		 * missing, JSON null, not an array or an empty array, so a non-null list holds at least
		 * one day. array.getString can throw JSONException, which reaches the caller through the
		 * throws clause.
		 */
		public static LastLeaveSetting parseFromJson(JSONObject jsonObject)
				throws JSONException {
			LastLeaveSetting setting = new LastLeaveSetting();
			setting.AgentID = Utils.optJsonString(jsonObject, "AgentID", "");
			setting.PreviousAgentStatus = Utils.optJsonString(jsonObject,
					"PreviousAgentStatus", "");
			setting.StartTime = Utils.optJsonString(jsonObject, "StartTime",
					"");
			setting.EndTime = Utils.optJsonString(jsonObject, "EndTime", "");

			if (!jsonObject.isNull("RecurringDays")) {
				JSONArray array = jsonObject.optJSONArray("RecurringDays");
				if (array != null && array.length() > 0) {
					setting.RecurringDays = new ArrayList<String>(array.length());
					for (int i = 0; i < array.length(); i++) {
						setting.RecurringDays.add(array.getString(i));
					}
				}
			}
			return setting;

		}
	}

	public static class LeavesSettingList extends
			ArrayList<LastLeaveSetting> implements Parcelable {
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Each element is written with its own writeToParcel, and readTypedList rebuilds them
			// through LastLeaveSetting.CREATOR.
			dest.writeTypedList(this);
		};

		public static Parcelable.Creator<LeavesSettingList> CREATOR = new Parcelable.Creator<LeavesSettingList>() {
			@Override
			public LeavesSettingList createFromParcel(Parcel source) {
				LeavesSettingList list = new LeavesSettingList();
				source.readTypedList(list, LastLeaveSetting.CREATOR);
				return list;
			}

			@Override
			public LeavesSettingList[] newArray(int size) {
				return new LeavesSettingList[size];
			}
		};
	}

	public static Parcelable.Creator<LeaveStatus> CREATOR = new Parcelable.Creator<LeaveStatus>() {
		@Override
		public LeaveStatus createFromParcel(Parcel source) {
			LeaveStatus info = new LeaveStatus();
			info.agentStatus = source.readInt();
			info.leftMinutes = source.readInt();
			return info;
		}

		@Override
		public LeaveStatus[] newArray(int size) {
			return new LeaveStatus[size];
		}
	};
}
