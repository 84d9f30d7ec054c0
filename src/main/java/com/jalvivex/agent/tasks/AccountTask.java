/*
 * Runs the login, smart login, password reset and device register and unregister calls, each as an
 * AgentTask subclass whose getAPIName supplies the path that sendTrack reports. Every doBackground
 * follows one path: build the request from the params bundle with TaskId.createHttpByBundle,
 * execute it on the shared CustomHttpClient, and on status 200 read the body as JSON into a
 * SimpleResult that carries either a success object or a SimpleAPIError. Other statuses go to
 * HttpResponseCodeError, and thrown exceptions go to HttpResponseException, both inherited from
 * AgentTask. The tasks differ mainly in where the code sits in the JSON and which value counts as
 * success.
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
import com.jalvivex.agent.model.UserInfo;
import com.jalvivex.framework.task.Task;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups the account tasks. Each one runs a single HTTP call built from the params bundle. On HTTP
 * 200 it returns a BackParse created with true, even when the API itself reports failure. The API
 * outcome travels in the SimpleResult bundle instead.
 */
public class AccountTask {
	/**
	 * login
	 * 
	 */
	public final static class LoginTask extends AgentTask {

		public LoginTask(long requestid, long identifier, Bundle params,
				ResultReceiver receiver, Handler handler, int resultcode,
				TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			// In these tasks the request is built from params alone. This name only becomes the
			// path that sendTrack reports.
			return "login/v2";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle params) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
				SimpleResult<UserInfo, SimpleAPIError> result = new  SimpleResult<UserInfo, SimpleAPIError>();
				// The request comes entirely from params and this task adds nothing to it, so the
				// caller must fill the bundle in the form TaskId.createHttpByBundle expects.
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				HttpResponse resp = httpClient.execute(base);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(resp.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					JSONObject obj = new JSONObject(data);
					// Code and Message sit inside a nested Response object. If Response is
					// missing, optJSONObject yields null and the next line throws, which the catch
					// turns into an exception result rather than an API error.
					obj = obj.optJSONObject("Response");
					// A missing or non-numeric Code becomes Integer.MIN_VALUE, which fails the ==
					// 0 test, so such a body is reported as an API error with code MIN_VALUE.
					int code = obj.optInt("Code", Integer.MIN_VALUE);
					if (code == 0) {
						result.setSuccess(true);
						UserInfo userInfo = new UserInfo();
						// The body is parsed again because the user fields are read from the top
						// level, beside Response, not from inside it. Reusing obj here would read
						// them from the nested object instead.
						obj = new JSONObject(data);
						userInfo.setAgentId(obj.optString("AgentID", ""));
						userInfo.setEmail(obj.optString("AgentLogin", ""));
						userInfo.setAgentPhoto(obj.optString("AgentPhoto", ""));
						userInfo.setAgentPhoto50X50(obj.optString(
								"AgentPhoto50X50", ""));
						userInfo.setAgentFullName(obj.optString(
								"AgentFullName", ""));
						result.setSuccessObject(userInfo);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						// The message is read from the nested Response object, the same one that
						// held Code.
						error.setMessage(obj.optString("Message", ""));
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					// Non-200 statuses never parse the body. The status is passed on so sendTrack
					// can report it.
					EntityUtils.consumeQuietly(resp.getEntity());
					return HttpResponseCodeError(resp.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				// Reached for any exception from building or running the request, reading the body
				// or parsing JSON, for example a 200 body that is not valid JSON.
				return HttpResponseException( e);
			}
		}

	}
	/**
	 * Unregisters a device. Unlike the other account calls, the reply is a JSON array whose first
	 * element is a message and second a code, and 51 means success.
	 */
	public final static  class UnRegisterDeviceTask  extends AgentTask {

		public UnRegisterDeviceTask(long requestid, long identifier,
				Bundle params, ResultReceiver receiver, Handler handler,
				int resultcode, TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			return "unregister/device";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle params) {
			// This is fetched outside the try, so an exception from getHttpClient leaves
			// doBackground instead of becoming an exception result.
			HttpClient client = CustomHttpClient.getHttpClient();
			try {
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				HttpResponse response = client.execute(base);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					SimpleResult<NullParcelable, Bundle> result = new SimpleResult<NullParcelable, Bundle>();
					String jsonStr = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), jsonStr);
					// This throws if the body is not a JSON array, for example a JSON object, and
					// that ends in the catch below.
					JSONArray jsonArray = new JSONArray(jsonStr);
					// Any array length other than 3 is treated as an unreadable reply: a failure
					// with code Integer.MIN_VALUE and no message set.
					if(jsonArray == null || jsonArray.length() != 3){
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(Integer.MIN_VALUE);
						// The failure is stored as the error's Bundle rather than as the
						// SimpleAPIError object the other tasks here store.
						result.setFailedObject(error.getBundle());
					} else {
						String serverMsg = jsonArray.optString(0);
						// optInt yields 0 when the second element is not a number, so a reply like
						// ["ok", "x", 1] becomes a failure with code 0.
						int code = jsonArray.optInt(1);
						if(code == 51){
							// success
							result.setSuccess(true);
						} else {
							SimpleAPIError error = new SimpleAPIError();
							error.setMessage(serverMsg);
							error.setResponseCode(code);
							result.setFailedObject(error.getBundle());
						}
					}
					return BackParse.create(true,result.getBundle());
				} else {
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				return HttpResponseException(e);
			}
		}
	}
	/**
	 * Same flow and JSON layout as LoginTask, with Code under Response and the user fields at the
	 * top level. Only the API name differs.
	 */
	public final static class SmartLoginTask extends AgentTask {

		public SmartLoginTask(long requestid, long identifier, Bundle params,
				ResultReceiver receiver, Handler handler, int resultcode,
				TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			return "smartlogin/v2";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle params) {
			HttpClient client = CustomHttpClient.getHttpClient();
			try {
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				SimpleResult<UserInfo, SimpleAPIError> result = new  SimpleResult<UserInfo, SimpleAPIError>();
				HttpResponse resp = client.execute(base);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(resp.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					JSONObject obj = new JSONObject(data);
					obj = obj.optJSONObject("Response");
					if (obj.optInt("Code", Integer.MIN_VALUE) == 0) {
						result.setSuccess(true);
						UserInfo userInfo = new UserInfo();
						obj = new JSONObject(data);
						userInfo.setAgentId(obj.optString("AgentID", ""));
						userInfo.setEmail(obj.optString("AgentLogin", ""));
						userInfo.setAgentPhoto(obj.optString("AgentPhoto", ""));
						userInfo.setAgentPhoto50X50(obj.optString("AgentPhoto50X50",""));
						userInfo.setAgentFullName(obj.optString("AgentFullName",""));
						result.setSuccessObject(userInfo);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						// Code is read again rather than kept from the test above. Both reads see
						// the same nested object, so the stored code is the one that failed the
						// test.
						error.setResponseCode(obj.optInt("Code", Integer.MIN_VALUE));
						error.setMessage(obj.optString("Message", ""));
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(resp.getEntity());
					return HttpResponseCodeError(resp.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				return HttpResponseException(e);
			}
		}
	}
	/**
	 * Unlike the login tasks, Code and Message are read from the top level of the body, with no
	 * Response wrapper.
	 */
	public static class ForgetPasswordTask extends AgentTask {

		public ForgetPasswordTask(long requestid, long identifier,
				Bundle params, ResultReceiver receiver, Handler handler,
				int resultcode, TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			return "forgetpwd/v2";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle params) {
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				HttpResponse response = client.execute(base);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					JSONObject obj = new JSONObject(data);
					int code = obj.optInt("Code", Integer.MIN_VALUE);
					if (code == 0) {
						result.setSuccess(true);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						error.setMessage(obj.optString("Message", ""));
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
	/**
	 * Same layout as ForgetPasswordTask, but on success it hands back the email the caller put in
	 * params.
	 */
	public static class RegisterDeviceTask extends AgentTask {

		public RegisterDeviceTask(long requestid, long identifier,
				Bundle params, ResultReceiver receiver, Handler handler,
				int resultcode, TaskCallBack task) {
			super(requestid, identifier, params, receiver, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			return "register/device";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle params) {
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase base = TaskId.createHttpByBundle(params);
				// Read from the request params, not the response, so the success string echoes
				// what was sent. It is null if the caller left EMAIL_KEY out.
				String email = params.getString(TaskId.EMAIL_KEY);
				HttpResponse response = client.execute( base);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					JSONObject obj = new JSONObject(data);
					int code = obj.optInt("Code", Integer.MIN_VALUE);
					if (code == 0) {
						result.setSuccess(true);
						result.setSuccessString(email);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						error.setMessage(obj.optString("Message", ""));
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
