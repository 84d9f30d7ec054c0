/*
 * Holds two AgentTask subclasses that each send an HTTP request built from the task bundle by
 * TaskId.createHttpByBundle and turn the JSON reply into a SimpleResult bundle. In both, a 200
 * reply whose Code is 0 marks success and another Code builds a SimpleAPIError with that code and
 * Message. A non-200 status goes to HttpResponseCodeError after the body is consumed, and any
 * exception goes to HttpResponseException. ARUpdateStatusTask also reports back the reply status
 * it was given in the bundle.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.commons.TrackStatusEnum;
import com.jalvivex.agent.model.ARUpdateStatusResponse;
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

public class ARTask {

	public static final class ARUpdateStatusTask extends
			AgentTask {
		public static final String TAG = "ARUpdateStatusTask";
		public ARUpdateStatusTask(long requestid, long identifier, Bundle bundle,
				ResultReceiver resultReceiver, Handler handle, int resultCode,
				Task.TaskCallBack taskcallback) {
			super(requestid, identifier, bundle, resultReceiver, handle, resultCode,
					taskcallback);
		}

		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			Task.BackParse back = null;
			String message=null;
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase httpRequest = TaskId.createHttpByBundle(bundle);
				// Read before the request; Bundle.getInt gives 0 when the key is absent.
				int status = bundle.getInt(TaskId.AR_TASK_REPLY_KEY);

				HttpResponse response = client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					//parse response
					SimpleResult<ARUpdateStatusResponse, SimpleAPIError> result = new SimpleResult<ARUpdateStatusResponse, SimpleAPIError>();
					ARUpdateStatusResponse resultObject = new ARUpdateStatusResponse();
					// The status comes from the request bundle, not from the server, and is set
					// before parsing, so it is in the result whether Code is 0 or not.
					resultObject.setStatus(TrackStatusEnum.statusOf(status));
					result.setSuccessObject(resultObject);
					message = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(TAG, message);
					JSONObject jsonResult = new JSONObject(message);
					// Success is judged by Code inside the Response object; a reply without that
					// object makes optJSONObject return null, and the call below then throws a
					// NullPointerException that the catch turns into HttpResponseException.
					JSONObject jsonResponse = jsonResult.optJSONObject("Response");
					// A missing Code falls back to Integer.MIN_VALUE, which is not 0, so it is
					// treated as an API failure.
					if (jsonResponse.optInt("Code",
							Integer.MIN_VALUE) == 0) {
						result.setSuccess(true);
						// UpdatedStatusCode is read from the top-level object, not from Response;
						// if absent it becomes Integer.MIN_VALUE.
						resultObject.setResponse(jsonResult.optInt("UpdatedStatusCode", Integer.MIN_VALUE));
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						// The error code and message are read from the top-level object, while the
						// success check above used the nested Response.
						error.setResponseCode(jsonResult.optInt(
								"Code", Integer.MIN_VALUE));
						error.setMessage(Convert.optJson(jsonResult,
								"Message", ""));
						result.setFailedObject(error);
					}
					// Both Code outcomes reach this same create(true, ...) call; they differ only
					// in the success flag and failed object inside the bundle.
					back = Task.BackParse.create(true, result.getBundle());
				} else {
					// Consuming the body releases the connection for reuse even though the content
					// is discarded.
					EntityUtils.consumeQuietly(response.getEntity());
					back = HttpResponseCodeError(response.getStatusLine()
							.getStatusCode());
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				back = HttpResponseException(e);
			}
			return back;
		}

		@Override
		public String getAPIName() {
			return "update/ar/status";
		}
	}

	public static class DeclineReferralTask extends
			AgentTask {

		public DeclineReferralTask(long requestid, long identifier, Bundle bundle,
				ResultReceiver resultReceiver, Handler handle, int resultCode,
				Task.TaskCallBack taskcallback) {
			super(requestid, identifier, bundle, resultReceiver, handle, resultCode,
					taskcallback);
		}

		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			Task.BackParse back = null;
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase httpRequest = TaskId.createHttpByBundle(bundle);
				HttpResponse response = client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					//parse response
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					String message = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), message);
					JSONObject jsonResult = new JSONObject(message);
					// Here Code is read from the top level of the reply; a missing Code becomes
					// Integer.MIN_VALUE and builds an error.
					if (jsonResult.optInt("Code",
							Integer.MIN_VALUE) == 0) {
						result.setSuccess(true);
					} else {
						SimpleAPIError error = new SimpleAPIError();
						error.setMessage(Convert.optJson(jsonResult,
								"Message", ""));
						error.setResponseCode(jsonResult.optInt(
								"Code", Integer.MIN_VALUE));
						result.setFailedObject(error);
					}
					back = Task.BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(response.getEntity());
					back = HttpResponseCodeError(response.getStatusLine()
							.getStatusCode());
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				back = HttpResponseException(e);
			}
			return back;
		}

		@Override
		public String getAPIName() {
			return "rerefer/client";
		}
	}
	
}
