/*
 * Requests the reminder status from get/reminder/status/v2 and returns it as a parcelable
 * ReminderInfo inside a SimpleResult bundle. doBackground builds the request from the task bundle
 * through TaskId and runs it on the client from CustomHttpClient. On HTTP 200 it reads Code under
 * "Response": zero fills a ReminderInfo from the "Status" object, and any other value becomes a
 * SimpleAPIError. Non-200 replies and thrown exceptions become AgentTask's error results.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.framework.task.Task;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get user reminder info.
 * 
 */
public class GetReminderInfoTask extends AgentTask{
	
	
	public GetReminderInfoTask(long requestid, long identifier, Bundle params,
			ResultReceiver resultReceiver, Handler handler, int resultcode, Task.TaskCallBack callBack) {
		super(requestid, identifier, params, resultReceiver, handler, resultcode, callBack);
	}

	@Override
	public String getAPIName() {
		return "get/reminder/status/v2";
	}

	@Override
	protected Task.BackParse doBackground(long requestId, Bundle bundle) {
		try {
			HttpClient httpClient = CustomHttpClient.getHttpClient();
	        HttpRequestBase post = TaskId.createHttpByBundle(bundle);
	        HttpResponse res = httpClient.execute(post);
			// Only HTTP 200 is parsed; BackParse is still created with true when Code reports
			// failure, because the API failure travels inside the SimpleResult.
			if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = res.getEntity();
				String json = EntityUtils.toString(entity);
				TaskId.DEBUG(this.getClass().getSimpleName(), json);
				JSONObject jsonObj = new JSONObject(json);
				
				SimpleResult<ReminderInfo, SimpleAPIError> result = new SimpleResult<GetReminderInfoTask.ReminderInfo, SimpleAPIError>();
				JSONObject jsonRes = jsonObj.optJSONObject("Response");
				// A missing Code falls back to Integer.MIN_VALUE, which is non-zero, so it takes
				// the error branch and that value becomes the response code.
				int code = jsonRes.optInt("Code", Integer.MIN_VALUE);
				if(code == 0) {
					result.setSuccess(true);
					ReminderInfo info = new ReminderInfo();
					JSONObject status = jsonObj.optJSONObject("Status");
					// optBoolean yields false when DisableRecurring is absent.
					info.isAllowRemind = status.optBoolean("DisableRecurring");
					info.date = com.jalvivex.agent.commons.Convert.optJson(status, "Today", "");
					JSONArray list = status.optJSONArray("Emails");
					// When Emails is missing or empty, emailList is left null rather than set to
					// an empty list.
					if(list != null && list.length() > 0) {
						info.emailList = new ArrayList<String>(list.length());
						for(int i=0;i<list.length();i++) {
							info.emailList.add(list.optString(i));
						}
					}
					
					result.setSuccessObject(info);
				}else{
					result.setSuccess(false);
					SimpleAPIError error = new SimpleAPIError();
					error.setResponseCode(code);
					error.setMessage(jsonRes.optString("Message",""));
					
					result.setFailedObject(error);
				}
				
				return Task.BackParse.create(true, result.getBundle());
			} else {
				// Consuming the body releases the connection before the status code is reported as
				// an error.
				EntityUtils.consumeQuietly(res.getEntity());
				return HttpResponseCodeError(res.getStatusLine().getStatusCode());
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
			return HttpResponseException(ex);
		}
	}
	
	
	public static class ReminderInfo implements Parcelable {
		private boolean isAllowRemind;// true: close Reminder
		private String date; // Today
		private List<String> emailList;
		public boolean isAllowRemind() {
			return isAllowRemind;
		}
		public String getDate() {
			return date;
		}
		public List<String> getEmailList() {
			return emailList;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel out, int flag) {
			// The write order (flag byte, date, list) must match the read order in
			// createFromParcel, which treats only a byte of 1 as true.
			out.writeByte((byte) (isAllowRemind?1:0));
			out.writeString(date);
			out.writeStringList(emailList);
		}
		
		public static final Parcelable.Creator<ReminderInfo> CREATOR = new Creator<GetReminderInfoTask.ReminderInfo>() {
			
			@Override
			public ReminderInfo[] newArray(int size) {
				return new ReminderInfo[size];
			}
			
			@Override
			public ReminderInfo createFromParcel(Parcel source) {
				ReminderInfo object = new ReminderInfo();
				object.isAllowRemind = source.readByte()==1;
				object.date = source.readString();
				// readStringList fills a list it is given, so one is created first; a null
				// emailList written above therefore comes back as an empty list, not null.
				object.emailList = new ArrayList<String>();
				source.readStringList(object.emailList);
				return object;
			}
		};
		
	}

}
