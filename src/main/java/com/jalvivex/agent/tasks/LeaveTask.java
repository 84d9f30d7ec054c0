/*
 * Groups the leave-related HTTP calls: LeaveTask reads the current leave status, and its nested
 * tasks fetch the last leave settings, cancel a leave, end a leave and add a scheduled leave. Each
 * doBackground builds its request from the bundle through TaskId, runs it on the CustomHttpClient
 * client and, on HTTP 200, turns the JSON into a SimpleResult bundle returned through
 * Task.BackParse. The status and last-settings calls read Code from a nested "Response" object.
 * The cancel, end and add calls read Code at the top level and report only success or a
 * SimpleAPIError. Non-200 replies and exceptions map to AgentTask's error results.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.model.LeaveStatus;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.framework.task.Task;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveTask extends AgentTask {

	public LeaveTask(long requestid, long identifier, Bundle params,
			ResultReceiver resultReceiver, Handler handler,
			int resultcode, Task.TaskCallBack callBack) {
		super(requestid, identifier, params, resultReceiver, handler, resultcode, callBack);
	}
	
	@Override
	public String getAPIName() {
		return "leave/status";
	}

	/**
	 * Here Code sits inside "Response". If "Response" is missing, jsonResponse is null and the
	 * resulting exception is reported through HttpResponseException.
	 */
	@Override
	protected Task.BackParse doBackground(long requestId, Bundle bundle) {
		try {
			HttpClient httpClient = CustomHttpClient.getHttpClient();
	        HttpRequestBase post = TaskId.createHttpByBundle(bundle);
	        HttpResponse res = httpClient.execute(post);
			// Only 200 is parsed; BackParse is created with true even when Code is non-zero, since
			// the API failure is carried inside the SimpleResult.
			if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = res.getEntity();
				String json = EntityUtils.toString(entity);
				TaskId.DEBUG(this.getClass().getSimpleName(), json);
				
				SimpleResult<LeaveStatus, SimpleAPIError> result = new SimpleResult<LeaveStatus, SimpleAPIError>();
				JSONObject jsonObj = new JSONObject(json);
				JSONObject jsonResponse = jsonObj.optJSONObject("Response");
				// A missing Code defaults to Integer.MIN_VALUE and so counts as a failure.
				if(jsonResponse.optInt("Code", Integer.MIN_VALUE) == 0) {
					result.setSuccess(true);
					LeaveStatus status = new LeaveStatus();
					// LeaveStatus and LeftMinutes are read from the top-level object, not from
					// Response, and each defaults to 0 when absent.
					status.setAgentStatus(jsonObj.optInt("LeaveStatus", 0));
					status.setLeftMinutes(jsonObj.optInt("LeftMinutes", 0));
					result.setSuccessObject(status);
				}else{
					result.setSuccess(false);
					SimpleAPIError error = new SimpleAPIError();
					// Code is read a second time here and gives the same value as the test above,
					// Integer.MIN_VALUE when it is missing.
					error.setResponseCode(jsonResponse.optInt("Code", Integer.MIN_VALUE));
					// optString without a fallback returns an empty string when Message is absent.
					error.setMessage(jsonResponse.optString("Message"));
					result.setFailedObject(error);
				}
				return Task.BackParse.create(true, result.getBundle());
			} else {
				// Consuming the body releases the connection before the status code is reported.
				EntityUtils.consumeQuietly(res.getEntity());
				return HttpResponseCodeError(res.getStatusLine().getStatusCode());
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
			// Network errors, JSON parse errors and null access on missing objects all end here
			// and are reported through HttpResponseException.
			return HttpResponseException(ex);
		}
	}
	
	/**
	 * Fetches last/leaves and returns the entries as a LeaveStatus.LeavesSettingList, each built
	 * by LastLeaveSetting.parseFromJson.
	 */
	public static class LastLeaveSettingTask extends AgentTask {

		public LastLeaveSettingTask(long requestid, long identifier, Bundle params,
				ResultReceiver resultReceiver, Handler handler,
				int resultcode, Task.TaskCallBack callBack) {
			super(requestid, identifier, params, resultReceiver, handler, resultcode, callBack);
		}
		@Override
		public String getAPIName() {
			return "last/leaves";
		}
		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
		        HttpRequestBase post = TaskId.createHttpByBundle(bundle);
		        HttpResponse res = httpClient.execute(post);
				if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					String json = EntityUtils.toString(entity);
					TaskId.DEBUG(this.getClass().getSimpleName(), json);
					
					SimpleResult<LeaveStatus.LeavesSettingList, SimpleAPIError> result = new SimpleResult<LeaveStatus.LeavesSettingList, SimpleAPIError>();
					JSONObject jsonObj = new JSONObject(json);
					// As in LeaveTask, Code sits under Response, while the Leaves array is read
					// from the top level of the reply.
					JSONObject jsonResponse = jsonObj.optJSONObject("Response");
					if(jsonResponse.optInt("Code", Integer.MIN_VALUE) == 0) {
						result.setSuccess(true);
						
						JSONArray status = jsonObj.optJSONArray("Leaves");
						// With Leaves missing or empty the result is still a success but carries
						// no success object, so the receiver has to handle an absent list.
						if(status != null && status.length() > 0){
							LeaveStatus.LeavesSettingList list = new LeaveStatus.LeavesSettingList();
							// getJSONObject throws on an element that is not an object, which
							// abandons the whole parse for the catch block instead of skipping
							// that entry.
							for(int i=0;i<status.length();i++)
								list.add(LeaveStatus.LastLeaveSetting.parseFromJson(status.getJSONObject(i)));
							result.setSuccessObject(list);
						}
						
					}else{
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(jsonResponse.optInt("Code", Integer.MIN_VALUE));
						error.setMessage(jsonResponse.optString("Message"));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(res.getEntity());
					return HttpResponseCodeError(res.getStatusLine().getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
	}
	
	/**
	 * Posts to cancel/leave; the reply yields only success or failure, so the result type is
	 * NullParcelable and no success object is set.
	 */
	public final static class ClearLeaveTask extends AgentTask {

		public ClearLeaveTask(long requestid, long identifier, Bundle params,
				ResultReceiver resultReceiver, Handler handler,
				int resultcode, Task.TaskCallBack callBack) {
			super(requestid, identifier, params, resultReceiver, handler, resultcode, callBack);
		}

		@Override
		public String getAPIName() {
			return "cancel/leave";
		}
		
		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
		        HttpRequestBase post = TaskId.createHttpByBundle(bundle);
		        HttpResponse res = httpClient.execute(post);
				if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					String json = EntityUtils.toString(entity);
					TaskId.DEBUG(this.getClass().getSimpleName(), json);
					
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					JSONObject jsonObj = new JSONObject(json);
					// Unlike LeaveTask, Code is read from the top level of the reply, with
					// Integer.MIN_VALUE as the fallback that forces the failure branch.
					if(jsonObj.optInt("Code", Integer.MIN_VALUE) == 0) {
						result.setSuccess(true);
					}else{
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(jsonObj.optInt("Code", Integer.MIN_VALUE));
						error.setMessage(jsonObj.optString("Message"));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(res.getEntity());
					return HttpResponseCodeError(res.getStatusLine().getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
		
	}
	
	
	
	/**
	 * Posts to end/leave and, like ClearLeaveTask, reports only success or a SimpleAPIError built
	 * from the top-level Code and Message.
	 */
	public final static class EndLeaveTask extends AgentTask {

		public EndLeaveTask(long requestid, long identifier, Bundle params,
				ResultReceiver resultReceiver, Handler handler,
				int resultcode, Task.TaskCallBack callBack) {
			super(requestid, identifier, params, resultReceiver, handler, resultcode, callBack);
		}

		@Override
		public String getAPIName() {
			return "end/leave";
		}

		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
		        HttpRequestBase post = TaskId.createHttpByBundle(bundle);
		        HttpResponse res = httpClient.execute(post);
				if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					String json = EntityUtils.toString(entity);
					TaskId.DEBUG(this.getClass().getSimpleName(), json);
					
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					JSONObject jsonObj = new JSONObject(json);
					if(jsonObj.optInt("Code", Integer.MIN_VALUE) == 0) {
						result.setSuccess(true);
					}else{
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(jsonObj.optInt("Code", Integer.MIN_VALUE));
						error.setMessage(jsonObj.optString("Message"));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(res.getEntity());
					return HttpResponseCodeError(res.getStatusLine().getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
	}
	
	/**
	 * Posts to add/leave with the request built from the task bundle; the reply is reduced to
	 * success or a SimpleAPIError.
	 */
	public final static class AddScheduleLeaveTask extends AgentTask {

		public AddScheduleLeaveTask(long requestid, long identifier,
				Bundle params, ResultReceiver resultReceiver, Handler handler,
				int resultcode, Task.TaskCallBack callBack) {
			super(requestid, identifier, params, resultReceiver, handler, resultcode, callBack);
		}

		@Override
		public String getAPIName() {
			return "add/leave";
		}

		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
		        HttpRequestBase post = TaskId.createHttpByBundle(bundle);
		        HttpResponse res = httpClient.execute(post);
				if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					String json = EntityUtils.toString(entity);
					TaskId.DEBUG(this.getClass().getSimpleName(), json);
					
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					JSONObject jsonObj = new JSONObject(json);
					// The same top-level Code check as the cancel and end tasks; these three tasks
					// differ only in their API names.
					if(jsonObj.optInt("Code", Integer.MIN_VALUE) == 0) {
						result.setSuccess(true);
					}else{
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(jsonObj.optInt("Code", Integer.MIN_VALUE));
						error.setMessage(jsonObj.optString("Message"));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(res.getEntity());
					return HttpResponseCodeError(res.getStatusLine().getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
	}
	
	

}
