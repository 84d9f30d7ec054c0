/*
 * Fetches an agent's pending notifications and turns the JSON reply into Bundles for the task
 * framework. The outer task builds a PendingNotificationResult with the server counters and one
 * PendingNotifications item per list entry. PendingNotificationCountTask calls the same endpoint
 * but keeps only the unread counter. PendingTimeUpdateTask asks get/pendingtime for a pending time
 * and falls back to a default on every failure. Each doBackground builds its request from the
 * incoming Bundle through TaskId.createHttpByBundle and runs it on the CustomHttpClient. Each
 * treats a zero Code inside the Response object as success.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.PendingInfo;
import com.jalvivex.agent.model.PendingNotificationResult;
import com.jalvivex.agent.model.PendingNotifications;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.framework.task.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 未读消息任务
 */
public class PendingNotificationTask
	extends AgentTask {

	/**
	 * @see AgentTask#AgentTask(long , long , Bundle , ResultReceiver , Handler ,
	 *      int , TaskCallBack )
	 */
	public PendingNotificationTask(long requestid, long identifier, Bundle parse, ResultReceiver result,
			Handler handler, int resultcode, Task.TaskCallBack task) {
		super(requestid, identifier, parse, result, handler, resultcode, task);

	}

	@Override
	protected Task.BackParse doBackground(long request, Bundle bundle) {
		try {

			HttpClient client = CustomHttpClient.getHttpClient();

			HttpRequestBase http = TaskId.createHttpByBundle(bundle);

			HttpResponse response = client.execute(http);
			// A non-200 status returns before the body is parsed, so no JSON parsing happens on
			// error pages.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				return HttpResponseCodeError(response.getStatusLine().getStatusCode());
			}

			SimpleResult<PendingNotificationResult, SimpleAPIError> result = new SimpleResult<PendingNotificationResult, SimpleAPIError>();

			String data = EntityUtils.toString(response.getEntity());

			TaskId.DEBUG(getClass().getSimpleName(), data);

			JSONObject jsonObj = new JSONObject(data);
			// getJSONObject throws when Response is missing, so such a body ends in the catch
			// below and goes to HttpResponseException. A missing Code inside Response reads as
			// Integer.MIN_VALUE and takes the error branch.
			JSONObject res = jsonObj.getJSONObject("Response");
			if (res.optInt("Code", Integer.MIN_VALUE) == 0) {
				
				JSONArray array = jsonObj.optJSONArray("PendingNotificationList");
				
				PendingNotificationResult notificationresult = new PendingNotificationResult();
				
				// The four server counters are copied as sent, each defaulting to 0. The Counter
				// set below is instead the length of the list received here, or 0 without a list,
				// and nothing checks it against CounterTotal.
				notificationresult.setCounterIncludeExpired(jsonObj.optInt("CounterIncludeExpired", 0));
				notificationresult.setCounterExcludeExpired(jsonObj.optInt("CounterExcludeExpired", 0));
				notificationresult.setCounterTotal(jsonObj.optInt("CounterTotal", 0));
				notificationresult.setCounterUnread(jsonObj.optInt("CounterUnread", 0));
				
				notificationresult.setActiveAgent(jsonObj.optBoolean("IsActiveAgent", false));
				
				notificationresult.setCounter(array != null ? array.length() : 0);
				
				Map<String, List<PendingNotifications>> pendingMap = new LinkedHashMap<String, List<PendingNotifications>>();
				List<PendingNotifications> groupBeans = new ArrayList<PendingNotifications>();

				// The three formatters are created per call, so each task run has its own
				// instances. The input pattern needs an explicit offset, while the two output
				// formats use the device's default time zone and locale. A time part of 14:05:00
				// +0800 becomes 02:05 PM on a device set to UTC+8 and 06:05 AM on one set to UTC.
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ");
				final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
				final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
				
				ArrayList<PendingNotifications> results = new ArrayList<PendingNotifications>();
				
				// A missing or non-array PendingNotificationList leaves results empty but still
				// reports success with the counters.
				if(array != null){
					int len = array.length();
					for (int i=0;i<len;i++){  
						JSONObject obj = array.getJSONObject(i);
						PendingNotifications item = new PendingNotifications();
						item.setClientName(Convert.optJson(obj, "ClientName", ""));
						item.setMessageContent(Convert.optJson(obj, "MessageContent", ""));
						item.setMessageID(Convert.optJson(obj, "MessageID", ""));
						item.setMessageType(MessageType.fromNotification(Convert.optJson(obj, "MessageType", "")));
						item.setClientID(Convert.optJson(obj, "ClientID", ""));
						item.setAgentID(Convert.optJson(obj, "AgentID", ""));
						item.setMessageTitle(Convert.optJson(obj, "MessageTitle", ""));
						item.setRequestDate(Convert.optJson(obj, "RequestDate", ""));
						item.setRequestTime(Convert.optJson(obj, "RequestTime", ""));
						boolean expired = false;
						// isNull is true for an absent key or a JSON null, and both give false.
						// Any other value goes through getBoolean, which throws unless it is a
						// boolean or the string true or false. That exception fails the whole task
						// through the outer catch rather than skipping this entry.
						if (!obj.isNull("Expired")) {
							expired = obj.getBoolean("Expired");
						}
						item.setExpired(expired);                            
						// Email and Phone default to null, unlike the other fields, which default
						// to an empty string.
						item.setEmail(Utils.optJsonString(obj, "Email", null));
						item.setPhone(Utils.optJsonString(obj, "Phone", null));
							
						// When RequestDateTimeZone is missing or does not parse, the exception is
						// swallowed and RequestTime and RequestDate keep the raw values read
						// above. When it parses, they become the formatted time and the weekday
						// name.
						try {
							Date date = simpleDateFormat.parse(Utils.optJsonString(obj, "RequestDateTimeZone", ""));
							item.setRequestTime(timeFormat.format(date));
							item.setRequestDate(dateFormat.format(date));
						} catch (Exception e) {

						}
						item.setHasRead(obj.optInt("HasRead", 0));
						results.add(item);
					}
				}
				
				notificationresult.setResult(results);
				
				result.setSuccessObject(notificationresult);
				result.setSuccess(true);
				// Both the success and the API-error branch pass true to BackParse.create, and
				// callers tell them apart by the success flag inside the SimpleResult bundle. HTTP
				// and exception failures come from the inherited hooks instead.
				return Task.BackParse.create(true, result.getBundle());
			} else {
				SimpleAPIError simpleAPIError = new SimpleAPIError();
				simpleAPIError.setResponseCode(res.optInt("Code", Integer.MIN_VALUE));
				simpleAPIError.setMessage(Convert.optJson(res, "Message", ""));

				result.setSuccess(false);
				result.setFailedObject(simpleAPIError);
				return Task.BackParse.create(true, result.getBundle());
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			return HttpResponseException(e);
		}

	}

	@Override
	public String getAPIName() {
		return "get/pending/notification";
	}
	
	/**
	 * Requests a pending time for one message and returns a PendingInfo on every path. It holds
	 * the message id and type from the bundle and a pending time that is never below 1.
	 */
	public final static class PendingTimeUpdateTask
	extends AgentTask {
		/**
		 * Fallback pending time, used when the server gives no value, a value of 0 or less, an
		 * error, or no reply.
		 */
		public final static int DEFAULT_PENDING_TIME = 5;

		/**
		 * @see AgentTask#AgentTask(long , long , Bundle , ResultReceiver , Handler , int ,
		 * 	TaskCallBack )
		 */
		public PendingTimeUpdateTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler,
				int resultcode, Task.TaskCallBack task) {
			super(requestid, identifier, parse, result, handler, resultcode, task);

		}

		@Override
		protected Task.BackParse doBackground(long request, Bundle bundle) {
			// Read under the keys TaskId.getPendingTime puts them under.
			String messageId = bundle.getString(TaskId.MESSAGE_ID_KEY);
			String messageType = bundle.getString(TaskId.MESSAGE_TYPE_KEY);
			SimpleResult<PendingInfo, SimpleAPIError> result = new SimpleResult<PendingInfo, SimpleAPIError>();
			// Success is set before the request, so HTTP errors, exceptions and API errors all
			// still report success with the default PendingInfo. Failures show only as extra
			// entries in the bundle.
			result.setSuccess(true);
			PendingInfo info = new PendingInfo();
			info.setMessageId(messageId);
			info.setMessageType(messageType);
			info.setPendingTime(DEFAULT_PENDING_TIME);
			result.setSuccessObject(info);
			try {
				HttpClient client = CustomHttpClient.getHttpClient();

				HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);

				HttpResponse response = client.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					JSONObject jsonObj = new JSONObject(data);
					
					JSONObject res = jsonObj.getJSONObject("Response");
					if (res.optInt("Code", Integer.MIN_VALUE) == 0) {
						// A missing PendingTime reads as Integer.MIN_VALUE. Only a positive value
						// replaces the default, so 12 gives 12 while 0 or -3 leave 5.
						int pendingTime = jsonObj.optInt("PendingTime", Integer.MIN_VALUE);
						if (pendingTime > 0) {
							info.setPendingTime(pendingTime);
						}
					} else {
						SimpleAPIError simpleAPIError = new SimpleAPIError();
						simpleAPIError.setResponseCode(res.optInt("Code", Integer.MIN_VALUE));
						simpleAPIError.setMessage(res.optString("Message"));

						// The failed object sits next to the success flag and PendingInfo, so
						// callers see both.
						result.setFailedObject(simpleAPIError);
					}
					return Task.BackParse.create(true, result.getBundle());

				} else {
					Log(getClass().getName(), "Http Code Error: "+response.getStatusLine().getStatusCode());
					Bundle bd = result.getBundle();
					EntityUtils.consumeQuietly(response.getEntity());
					// The status code goes under HTTP_RESPONSE_CODE_ERROR in the same bundle that
					// holds the default PendingInfo.
					bd.putInt(HTTP_RESPONSE_CODE_ERROR, response.getStatusLine().getStatusCode());
					return Task.BackParse.create(true, bd);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);

				Bundle bd = result.getBundle();
				// The exception text goes under REQUEST_EXCEPTION, again next to the default
				// PendingInfo.
				bd.putString(REQUEST_EXCEPTION, e.toString());
				return Task.BackParse.create(true, bd);
			}

		}

		@Override
		public String getAPIName() {
			return "get/pendingtime";
		}
		
		/**
		 * Both hooks return null, and doBackground here builds its own error bundles without
		 * calling them.
		 */
		@Override
		public Task.BackParse HttpResponseCodeError(int code) {
			return null;
		}
		@Override
		public Task.BackParse HttpResponseException(Exception e) {
			return null;
		}
	}
	
	/**
	 * Calls the same endpoint as the outer task but returns only CounterUnread as the success
	 * integer, 0 when absent, without reading the notification list.
	 */
	public final static class PendingNotificationCountTask extends AgentTask {

		public PendingNotificationCountTask(long requestid, long identifier,
				Bundle parse, ResultReceiver result, Handler handler,
				int resultcode, Task.TaskCallBack task) {
			super(requestid, identifier, parse, result, handler, resultcode, task);
		}

		@Override
		protected Task.BackParse doBackground(long request, Bundle param) {
			try {

				HttpClient client = CustomHttpClient.getHttpClient();

				final HttpRequestBase http = TaskId.createHttpByBundle(param);

				HttpResponse response = client.execute(http);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine().getStatusCode());
				}

				SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();

				String data = EntityUtils.toString(response.getEntity());

				TaskId.DEBUG(getClass().getSimpleName(), data);

				JSONObject jsonObj = new JSONObject(data);
				JSONObject res = jsonObj.getJSONObject("Response");
				if (res.optInt("Code", Integer.MIN_VALUE) == 0) {
					result.setSuccess(true);
					int count = jsonObj.optInt("CounterUnread", 0);
					result.setSuccessInteger(count);
					
				} else {
					SimpleAPIError simpleAPIError = new SimpleAPIError();
					simpleAPIError.setResponseCode(res.optInt("Code",
							Integer.MIN_VALUE));
					simpleAPIError.setMessage(Convert.optJson(res, "Message", ""));

					result.setSuccess(false);
					result.setFailedObject(simpleAPIError);
				}
				
				return Task.BackParse.create(true, result.getBundle());
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				return HttpResponseException(e);
			}
		}

		@Override
		public String getAPIName() {
			return "get/pending/notification";
		}

	}

}
