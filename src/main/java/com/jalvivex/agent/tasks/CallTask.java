/*
 * Runs four calls whose requests come wholly from the params bundle: each doBackground executes
 * the request on the shared CustomHttpClient and maps the reply into a SimpleResult bundle.
 * Success and failure come from the top-level Code and Message, with no nested Response object as
 * in the login tasks. Non-200 statuses and exceptions go through AgentTask's HttpResponseCodeError
 * and HttpResponseException, which sendTrack later reports under the name from getAPIName.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.framework.task.Task;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Groups the contact-tracking and after-call tasks, which all share one shape. HTTP 200 yields a
 * BackParse created with true. The API outcome is decided by the top-level Code, where 0 means
 * success.
 */
public class CallTask {
	/**
	 * The reply is only checked for its Code, so nothing from the body is returned on success.
	 */
	public final static class TrackCallTask  extends AgentTask {

		public TrackCallTask(long requestid, long identifier, Bundle params,
				ResultReceiver receiver, Handler handler, int resultcode,
				TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			return "track/calls/v2";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle params) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				HttpResponse resp = httpClient.execute(base);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(resp.getEntity());
					// Logs under the full class name, unlike the simple name used by the account
					// tasks and by ReserverNotificationAfterCallTask.
					TaskId.DEBUG(getClass().getName(), data);
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					JSONObject obj = new JSONObject(data);
					// A missing or non-numeric Code reads as Integer.MIN_VALUE, so a body like
					// {"Message":"x"} is a failure with that code, not a success.
					if (obj.optInt("Code", Integer.MIN_VALUE) == 0) {
						Log(getClass().getName(), "Track Success!");
						result.setSuccess(true);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(obj.optInt("Code",
								Integer.MIN_VALUE));
						// With no fallback given, optString returns an empty string when Message
						// is absent.
						error.setMessage(obj.optString("Message"));
						// On failure the whole reply body is logged, in addition to the DEBUG line
						// above.
						Log(getClass().getName(), "Track Failed: " + data);
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(resp.getEntity());
					// The body is discarded unread so the connection's stream is closed, and only
					// the status number is kept.
					return HttpResponseCodeError(resp.getStatusLine().getStatusCode());
				}

			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				// Covers everything from building the request to parsing the JSON, so a 200 reply
				// whose body is not JSON lands here, not in the API-error branch.
				return HttpResponseException( e);
			}
		}
	}

	/**
	 * Track Email
	 */
	public final static class TrackEmailTask  extends AgentTask {

		public TrackEmailTask(long requestid, long identifier, Bundle params,
				ResultReceiver receiver, Handler handler, int resultcode,
				TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		/**
		 * Identical in logic to TrackCallTask. Only getAPIName differs.
		 */
		@Override
		protected BackParse doBackground(long requestId, Bundle params) {

			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				HttpResponse resp = httpClient.execute(base);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(resp.getEntity());
					TaskId.DEBUG(getClass().getName(), data);
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					JSONObject obj = new JSONObject(data);
					if (obj.optInt("Code", Integer.MIN_VALUE) == 0) {
						Log(getClass().getName(), "Track Success!");
						result.setSuccess(true);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(obj.optInt("Code",
								Integer.MIN_VALUE));
						error.setMessage(obj.optString("Message"));
						Log(getClass().getName(), "Track Failed: " + data);
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(resp.getEntity());
					return HttpResponseCodeError(resp.getStatusLine().getStatusCode());
				}

			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				return HttpResponseException( e);
			}
		}

		@Override
		public String getAPIName() {
			// Reported by sendTrack as path. The request URL comes from params, not from this
			// name.
			return "track/email";
		}

	}

	/**
	 * Track SMS
	 */
	public final static class TrackSMSTask  extends AgentTask {

		public TrackSMSTask(long requestid, long identifier, Bundle params,
				ResultReceiver receiver, Handler handler, int resultcode,
				TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			return "track/sms";
		}

		/**
		 * Same logic as TrackCallTask apart from the API name and the leading space in its success
		 * log.
		 */
		@Override
		protected BackParse doBackground(long requestId, Bundle params) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				HttpResponse resp = httpClient.execute(base);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(resp.getEntity());
					TaskId.DEBUG(getClass().getName(), data);
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					JSONObject obj = new JSONObject(data);
					if (obj.optInt("Code", Integer.MIN_VALUE) == 0) {
						Log(getClass().getName(), " Track Success!");
						result.setSuccess(true);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(obj.optInt("Code",
								Integer.MIN_VALUE));
						error.setMessage(obj.optString("Message"));
						Log(getClass().getName(), "Track Failed: " + data);
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(resp.getEntity());
					return HttpResponseCodeError(resp.getStatusLine().getStatusCode());
				}

			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				return HttpResponseException( e);
			}
		}
	}

	/**
	 * Also checks only the top-level Code, but logs nothing on either outcome beyond the DEBUG
	 * line.
	 */
	public final static class ReserverNotificationAfterCallTask  extends AgentTask {

		public ReserverNotificationAfterCallTask(long requestid,
				long identifier, Bundle params, ResultReceiver receiver,
				Handler handler, int resultcode, TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			return "reserve/aftercall/notification";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle params) {

			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				HttpResponse response = httpClient.execute(base);
				
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					JSONObject obj = new JSONObject(data);
					// 0 is the only success value. Any other Code, including MIN_VALUE for a
					// missing one, becomes a failure that carries that code.
					if(obj.optInt("Code", Integer.MIN_VALUE) == 0){
						result.setSuccess(true);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(obj.optInt("Code", Integer.MIN_VALUE));
						// An absent Message gives an empty string, so the error carries a non-null
						// message.
						error.setMessage(obj.optString("Message"));
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				return HttpResponseException( e);
			}
		}
	}
}
