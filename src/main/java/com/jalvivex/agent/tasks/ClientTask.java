/*
 * Runs the client-related API calls on a background path. Each nested task builds its HTTP request
 * from the incoming bundle through TaskId.createHttpByBundle, executes it on the shared client
 * from CustomHttpClient, and parses the JSON reply. Every reply is expected to carry a Response
 * object whose Code of 0 means success. In that case the task fills a SimpleResult with a model
 * object, and otherwise with a SimpleAPIError, then returns the result's bundle through BackParse.
 * A non-200 status goes to HttpResponseCodeError after the body is consumed, and any exception,
 * including a missing required JSON member, goes to HttpResponseException.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.model.Client.ClientInformation;
import com.jalvivex.agent.model.Client.ClientList;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.RelationInfo;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; it only groups the nested tasks, each of which passes its seven
 * constructor arguments unchanged to AgentTask.
 */
public class ClientTask {
	/**
	 * Fetches one client's details. The result also carries the message type, id and notification
	 * source taken from the request bundle, so the receiver can tie the client to the notification
	 * that asked for it.
	 */
	public static final class ClientInformationTask extends AgentTask {

		public static final String TAG = "ClientInfomationTask";

		public ClientInformationTask(long requestid, long identifier,
				Bundle bundle, ResultReceiver receiver,
				Handler handler, int resultcode, TaskCallBack callBack) {
			super(requestid, identifier, bundle, receiver, handler,
					resultcode, callBack);
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle bundle) {
			// TaskId.getClientInfo puts these in the bundle. Type and id default to empty strings;
			// the source has no default and may be null.
			String messagetype = bundle.getString(TaskId.MESSAGE_TYPE_KEY, "");
			String messageId = bundle.getString(TaskId.MESSAGE_ID_KEY, "");
			String notiSource = bundle.getString(TaskId.NOTIFICATION_SOURCE_KEY);

			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				// The request itself, including its URL and parameters, is built entirely from the
				// bundle.
				HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);
				HttpResponse response = client.execute(httpPost);
				// Only status 200 reaches the JSON parser; any other status is handled as a
				// transport-level failure rather than as an API error.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					SimpleResult<ClientInfo, SimpleAPIError> result = new SimpleResult<ClientInfo, SimpleAPIError>();
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(TAG, data);
					// parser
					JSONObject obj = new JSONObject(data);
					// If the reply has no Response object, res is null and the optInt call below
					// throws a NullPointerException, which the catch block turns into
					// HttpResponseException.
					JSONObject res = obj.optJSONObject("Response");
					// Integer.MIN_VALUE as the default keeps a missing Code from being read as 0,
					// so only an explicit Code of 0 counts as success; for example, Code 3 goes to
					// the else branch with 3 as its responseCode.
					if (res.optInt("Code", Integer.MIN_VALUE) == 0) {
						// Client is read from the top level of the reply, next to Response, not
						// from inside it.
						JSONObject contentJSON = obj.optJSONObject("Client");
						result.setSuccess(true);
						ClientInfo clientInfo = new ClientInfo();
						clientInfo.setMessageType(messagetype);
						clientInfo.setMessageId(messageId);
						clientInfo.setNotifiSource(notiSource);
						// Each field is read through Convert.optJson with an empty string as the
						// fallback. JSON keys differ from setter names: Zip feeds zipcode,
						// PropertyLink feeds propertyUrl and ReferralTimeString feeds
						// receivedTime.
						clientInfo.setPrice(Convert.optJson(contentJSON, "Price", ""));
						clientInfo.setZipcode(Convert.optJson(contentJSON, "Zip", ""));
						clientInfo.setClientId(Convert.optJson(contentJSON, "ClientID", ""));
						clientInfo.setEmail(Convert.optJson(contentJSON, "Email", ""));
						clientInfo.setName(Convert.optJson(contentJSON, "Name", ""));
						clientInfo.setPhone(Convert.optJson(contentJSON, "Phone", ""));
						clientInfo.setAddress(Convert.optJson(contentJSON, "PropertyAddress", ""));
						clientInfo.setPropertyUrl(Convert.optJson(contentJSON, "PropertyLink", ""));
						clientInfo.setReceivedTime(Convert.optJson(contentJSON, "ReferralTimeString", ""));
						clientInfo.setMessage(Convert.optJson(contentJSON, "Message", ""));
						result.setSuccessObject(clientInfo);
					} else {
						SimpleAPIError error = new SimpleAPIError();
						result.setSuccess(false);
						error.setMessage(Convert.optJson(res, "Message", ""));
						error.setResponseCode(res.optInt("Code", Integer.MIN_VALUE));
						result.setFailedObject(error);
					}

					// The first argument is true even when the API reported an error; success or
					// failure travels inside the SimpleResult bundle, and only HTTP errors and
					// exceptions take the other return paths.
					return BackParse.create(true, result.getBundle());
				} else {
					Log(getClass().getName(), "Http Code Error: "
							+ response.getStatusLine().getStatusCode());
					// Consuming the entity releases the underlying connection back to the shared
					// client even though the body is never read.
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine()
							.getStatusCode());
				}
			} catch (Exception ex) {
				// Catches every exception: JSONException from a malformed body, IO errors from
				// execute, and runtime exceptions from missing members.
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}

		@Override
		public String getAPIName() {
			return "get/client/information";
		}
	}

	/**
	 * Fetches one page of clients from get/clientlist into a ClientList; the total comes from the
	 * server's ClientCount, not from the number of entries returned.
	 */
	public static final class GetPagedClientListTask extends AgentTask {

		public GetPagedClientListTask(long requestid, long identifier,
				Bundle bundle, ResultReceiver receiver,
				Handler handler, int resultcode, TaskCallBack callBack) {
			super(requestid, identifier, bundle, receiver, handler,
					resultcode, callBack);
		}

		@Override
		public String getAPIName() {
			return "get/clientlist";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);
				HttpResponse response = client.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					SimpleResult<ClientList, SimpleAPIError> result = new SimpleResult<ClientList, SimpleAPIError>();
					JSONObject obj = new JSONObject(data);
					JSONObject res = obj.optJSONObject("Response");
					int code = res.optInt("Code", Integer.MIN_VALUE);
					if (code == 0) {
						result.setSuccess(true);
						ClientList clientList = new ClientList();
						// getJSONObject throws if ClientListObject is missing, so a success code
						// without it ends in HttpResponseException rather than an empty list.
						JSONObject jsonObject = obj
								.getJSONObject("ClientListObject");
						clientList
								.setTotal(jsonObject.optInt("ClientCount", 0));
						JSONArray array = jsonObject.optJSONArray("ClientList");
						// A missing or empty ClientList still yields a successful result, with an
						// empty list and whatever total was read above.
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject tempObj = array.getJSONObject(i);
								ClientInformation clientInformation = ClientInformation
										.getClientInformationFromJson(tempObj);
								clientList.add(clientInformation);
							}
						}
						result.setSuccessObject(clientList);

					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						// Here the message is read with optString directly, defaulting to an empty
						// string.
						error.setMessage(res.optString("Message", ""));
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine()
							.getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
	}

	/**
	 * Uses the same request flow and parsing as GetPagedClientListTask, but against
	 * getbyname/clientlist; the name to search for travels in the request bundle that TaskId turns
	 * into the request.
	 */
	public static class SearchClientsByNameTask extends AgentTask {

		public SearchClientsByNameTask(long requestid, long identifier, Bundle bundle,
				ResultReceiver receiver, Handler handler,
				int resultcode, TaskCallBack callBack) {
			super(requestid, identifier, bundle, receiver, handler,
					resultcode, callBack);
		
		}

		@Override
		public String getAPIName() {
			return "getbyname/clientlist";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);
				HttpResponse response = client.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					SimpleResult<ClientList, SimpleAPIError> result = new SimpleResult<ClientList, SimpleAPIError>();
					JSONObject obj = new JSONObject(data);
					JSONObject res = obj.optJSONObject("Response");
					int code = res.optInt("Code", Integer.MIN_VALUE);
					if (code == 0) {
						result.setSuccess(true);
						ClientList clientList = new ClientList();
						JSONObject jsonObject = obj
								.getJSONObject("ClientListObject");
						clientList
								.setTotal(jsonObject.optInt("ClientCount", 0));
						JSONArray array = jsonObject.optJSONArray("ClientList");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject tempObj = array.getJSONObject(i);
								ClientInformation clientInformation = ClientInformation
										.getClientInformationFromJson(tempObj);
								clientList.add(clientInformation);
							}
						}
						result.setSuccessObject(clientList);

					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						error.setMessage(res.optString("Message", ""));
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine()
							.getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
	}

	/**
	 * Returns its clients as ClientInfo objects inside a plain Bundle, not as a ClientList.
	 */
	@Deprecated
	public static class GetClientListTask extends AgentTask {

		public GetClientListTask(long requestid, long identifier, Bundle bundle,
				ResultReceiver receiver, Handler handler,
				int resultcode, TaskCallBack callBack) {
			super(requestid, identifier, bundle, receiver, handler,
					resultcode, callBack);
		}

		@Override
		public String getAPIName() {
			return "get/client/list";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle requestBundle) {
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase httpPost = TaskId
						.createHttpByBundle(requestBundle);
				HttpResponse response = client.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The success object here is a Bundle, so receivers must unpack the client
					// list from it by key.
					SimpleResult<Bundle, SimpleAPIError> result = new SimpleResult<Bundle, SimpleAPIError>();
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					// parser
					JSONObject obj = new JSONObject(data);
					JSONObject res = obj.optJSONObject("Response");
					int code = res.optInt("Code", Integer.MIN_VALUE);
					if (code == 0) {
						result.setSuccess(true);
						Bundle bundle = new Bundle();
						// getJSONArray throws when Clients is absent, which sends the call to the
						// catch block.
						JSONArray array = obj.getJSONArray("Clients");
						if (array != null && array.length() > 0) {
							// The list is presized to the array length, since every element
							// becomes exactly one ClientInfo.
							ArrayList<ClientInfo> clientArray = new ArrayList<ClientInfo>(
									array.length());
							for (int i = 0; i < array.length(); i++) {
								JSONObject tempObj = array.getJSONObject(i);
								ClientInfo info = generateClientInfo(tempObj);
								clientArray.add(info);
							}
							// The list is stored under TaskId.TASK_CLIENT_LIST_KEY only when it is
							// non-empty. For zero clients the bundle has no such key at all, so
							// readers must treat a missing key as an empty list.
							bundle.putParcelableArrayList(
									TaskId.TASK_CLIENT_LIST_KEY, clientArray);
						}
						result.setSuccessObject(bundle);
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						error.setMessage(res.optString("Message", ""));
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine()
							.getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}

		/**
		 * get ClientInfo from json;
		 */
		private final ClientInfo generateClientInfo(JSONObject obj) {
			// Maps the same JSON keys as ClientInformationTask. optString returns an empty string
			// for a missing key and the string form of a non-string value, so a numeric Price such
			// as 250000 becomes "250000".
			ClientInfo info = new ClientInfo();
			info.setPrice(obj.optString("Price"));
			info.setZipcode(obj.optString("Zip"));
			info.setClientId(obj.optString("ClientID"));
			info.setEmail(obj.optString("Email"));
			info.setName(obj.optString("Name"));
			info.setPhone(obj.optString("Phone"));
			info.setAddress(obj.optString("PropertyAddress"));
			info.setPropertyUrl(obj.optString("PropertyLink"));
			info.setReceivedTime(obj.optString("ReferralTimeString"));
			info.setMessage(Convert.optJson(obj, "Message", ""));
			return info;
		}
	}

	/**
	 * Calls get/clientprofile and parses the reply into a ClientList exactly as the paged list
	 * task does, so a profile arrives as a ClientList with its ClientCount total.
	 */
	public static final class ClientProfileTask extends AgentTask {

		public ClientProfileTask(long requestid, long identifier, Bundle bundle,
				ResultReceiver receiver, Handler handler,
				int resultcode, TaskCallBack callBack) {
			super(requestid, identifier, bundle, receiver, handler,
					resultcode, callBack);
		}

		@Override
		public String getAPIName() {
			return "get/clientprofile";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);
				HttpResponse response = client.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);

					SimpleResult<ClientList, SimpleAPIError> result = new SimpleResult<ClientList, SimpleAPIError>();
					JSONObject obj = new JSONObject(data);
					JSONObject res = obj.optJSONObject("Response");
					int code = res.optInt("Code", Integer.MIN_VALUE);
					if (code == 0) {
						result.setSuccess(true);
						ClientList clientList = new ClientList();
						JSONObject jsonObject = obj
								.getJSONObject("ClientListObject");
						clientList
								.setTotal(jsonObject.optInt("ClientCount", 0));
						JSONArray array = jsonObject.optJSONArray("ClientList");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject tempObj = array.getJSONObject(i);
								ClientInformation clientInformation = ClientInformation
										.getClientInformationFromJson(tempObj);
								clientList.add(clientInformation);
							}
						}
						result.setSuccessObject(clientList);

					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						error.setMessage(res.optString("Message", ""));
						result.setFailedObject(error);
					}
					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine()
							.getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
	}

	/**
	 * Queries the relation described by a RelationInfo from the request bundle and returns that
	 * same object, with its result filled in from the reply on success.
	 */
	public static final class ClientRelationTask extends AgentTask {

		public ClientRelationTask(long requestid, long identifier, Bundle bundle,
				ResultReceiver receiver, Handler handler,
				int resultcode, TaskCallBack callBack) {
			super(requestid, identifier, bundle, receiver, handler,
					resultcode, callBack);
		}

		@Override
		public String getAPIName() {
			return "get/relation";
		}

		@Override
		protected BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);
				// Read before the request runs. A bundle without RELATION_KEY gives null, which
				// only fails on the success path when setResult is called, and that lands in the
				// catch block.
				RelationInfo relationInfo = bundle
						.getParcelable(TaskId.RELATION_KEY);
				HttpResponse response = client.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					SimpleResult<RelationInfo, SimpleAPIError> result = new SimpleResult<RelationInfo, SimpleAPIError>();
					// Set before parsing, so on an API error the result carries both the failure
					// object and the RelationInfo with its result not set.
					result.setSuccessObject(relationInfo);
					String data = EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), data);
					JSONObject obj = new JSONObject(data);
					JSONObject res = obj.optJSONObject("Response");
					final int code = res.optInt("Code", Integer.MIN_VALUE);
					if (code == 0) {
						result.setSuccess(true);
						// Result is a top-level member; optInt yields 0 when it is absent or not
						// numeric, so a missing Result reads the same as 0.
						relationInfo.setResult(obj.optInt("Result"));
					} else {
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						error.setMessage(res.optString("Message", ""));
						result.setFailedObject(error);
					}

					return BackParse.create(true, result.getBundle());
				} else {
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine()
							.getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
	}
}
