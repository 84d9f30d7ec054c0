/*
 * Wraps six server calls as background tasks that share one request cycle. Each nested class names
 * its endpoint in getAPIName, and its doBackground builds the request from the bundle with
 * TaskId.createHttpByBundle and runs it on the client from CustomHttpClient. On HTTP 200 it parses
 * the JSON body into a SimpleResult and returns that result's bundle. Other statuses and thrown
 * exceptions go to the AgentTask helpers HttpResponseCodeError and HttpResponseException. The four
 * list tasks turn an array of Key/Value objects into entries, and the two update tasks read a
 * single result or only a status code.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.Parameter;
import com.jalvivex.agent.model.Parameter.ActionLists;
import com.jalvivex.agent.model.Parameter.Parameters;
import com.jalvivex.agent.model.Parameter.SingleParameter;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.framework.task.Task;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only a holder for the static nested task classes; none of them reads or writes shared state
 * declared here.
 */
public class ParameterTask {
	
	
	/**
	 * Fetches the sort options as a Parameters list.
	 */
	public static final class SortFilterTask extends AgentTask
	{

		public SortFilterTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler, int resultcode, Task.TaskCallBack task) {
			super(requestid, identifier, parse, result, handler, resultcode, task);
		}

		


		@Override
		public String getAPIName() {
			// Endpoint path passed to the AgentTask machinery; the bundle given to doBackground is
			// what createHttpByBundle turns into the actual request.
			return "get/sortoptions/v2";
		}




		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			// The client comes from CustomHttpClient on every call rather than being held in a
			// field, so all tasks here go through whatever client that class returns.
			HttpClient client=CustomHttpClient.getHttpClient();
			try {
				HttpRequestBase request=TaskId.createHttpByBundle(bundle);
				HttpResponse response=client.execute(request);
				// Only an exact 200 is parsed; any other status, including other 2xx codes, takes
				// the error branch below.
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					SimpleResult<Parameters, SimpleAPIError> result=new SimpleResult<Parameter.Parameters, SimpleAPIError>();
					// Reading the whole entity as a string also consumes it, so the non-200 branch
					// is the only one that needs an explicit consume.
					String json=EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), json);
					JSONObject mRoot=new JSONObject(json);
					JSONObject mResponse= mRoot.optJSONObject("Response");
					// A missing Code becomes Integer.MIN_VALUE rather than 0, so a Response object
					// without a code is reported as an API failure and never as success.
					int resultCode=mResponse.optInt("Code", Integer.MIN_VALUE);
					if(resultCode==0)
					{
						// The list sits at the root next to Response, not inside it.
						JSONArray mParameterArrays=mRoot.optJSONArray("SortOptions");
						Parameters parameters=new Parameters();
						// The success object is attached before filling, so an absent or empty
						// SortOptions array still yields success with an empty Parameters list.
						result.setSuccess(true);
						result.setSuccessObject(parameters);
						if(mParameterArrays!=null && mParameterArrays.length()>0)
						{
							for(int i=0;i<mParameterArrays.length();i++)
							{
								JSONObject mObject= mParameterArrays.getJSONObject(i);
								SingleParameter singleParameter=new SingleParameter();
								// Each entry maps Key to the index and Value to the name. For
								// example {"Key":2,"Value":"Newest"} gives index 2, name "Newest".
								// A missing Key gives index 0, so entries without keys can share
								// index 0.
								singleParameter.setIndex(mObject.optInt("Key", 0));
								singleParameter.setName(Utils.optJsonString(mObject, "Value", ""));
								parameters.add(singleParameter);
							}
						}
					}
					else
					{
						//failed
						result.setSuccess(false);
						SimpleAPIError error=new SimpleAPIError();
						error.setResponseCode(resultCode);
						error.setMessage(mResponse.optString("Message", ""));
						result.setFailedObject(error);
					}
					// The API-success and API-failure cases both return through create(true, ...);
					// a non-zero server code is told apart only by the success flag and failed
					// object inside the bundle.
					return Task.BackParse.create(true, result.getBundle());
				}
				else
				{
					//error;
					EntityUtils.consumeQuietly(response.getEntity());
					// The body was consumed just before this line so the connection can be reused
					// even though its content is ignored.
					return HttpResponseCodeError(response.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				// Any failure after the client is obtained lands here, including network errors,
				// malformed JSON and a getJSONObject call on a non-object array element.
				Log.e(getClass().getName(), e.getMessage(), e);
				return HttpResponseException(e);
			}
		}
		
		
		
		
	}
	
	/**
	 * Same request and parse cycle as SortFilterTask, reading the list from CategoryList.
	 */
	public static final class CategoryTask extends AgentTask
	{

		public CategoryTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler, int resultcode, Task.TaskCallBack task) {
			super(requestid, identifier, parse, result, handler, resultcode, task);
		}

		


		@Override
		public String getAPIName() {
			return "get/rtmcategory/v2";
		}




		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			HttpClient client=CustomHttpClient.getHttpClient();
			try {
				HttpRequestBase request=TaskId.createHttpByBundle(bundle);
				HttpResponse response=client.execute(request);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					SimpleResult<Parameters, SimpleAPIError> result=new SimpleResult<Parameter.Parameters, SimpleAPIError>();
					String json=EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), json);
					JSONObject mRoot=new JSONObject(json);
					JSONObject mResponse= mRoot.optJSONObject("Response");
					int resultCode=mResponse.optInt("Code", Integer.MIN_VALUE);
					if(resultCode==0)
					{
						JSONArray mParameterArrays=mRoot.optJSONArray("CategoryList");
						Parameters parameters=new Parameters();
						result.setSuccess(true);
						result.setSuccessObject(parameters);
						if(mParameterArrays!=null && mParameterArrays.length()>0)
						{
							for(int i=0;i<mParameterArrays.length();i++)
							{
								JSONObject mObject= mParameterArrays.getJSONObject(i);
								SingleParameter singleParameter=new SingleParameter();
								singleParameter.setIndex(mObject.optInt("Key", 0));
								singleParameter.setName(Utils.optJsonString(mObject, "Value", ""));
								parameters.add(singleParameter);
							}
						}
					}
					else
					{
						//failed
						result.setSuccess(false);
						SimpleAPIError error=new SimpleAPIError();
						error.setResponseCode(resultCode);
						error.setMessage(mResponse.optString("Message", ""));
						result.setFailedObject(error);
					}
					// The bundle carries either the filled Parameters or a SimpleAPIError holding
					// the code and the Message text, defaulting to "".
					return Task.BackParse.create(true, result.getBundle());
				}
				else
				{
					//error;
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				return HttpResponseException(e);
			}
		}
		
		
		
		
	}
	
	

	public static final class UrgencyListTask extends AgentTask
	{

		public UrgencyListTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler, int resultcode, Task.TaskCallBack task) {
			super(requestid, identifier, parse, result, handler, resultcode, task);
		}
		
		public String getAPIName() {
			return "get/urgency/v2";
		}
		
		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			HttpClient client=CustomHttpClient.getHttpClient();
			try {
				HttpRequestBase request=TaskId.createHttpByBundle(bundle);
				HttpResponse response=client.execute(request);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					SimpleResult<Parameters, SimpleAPIError> result=new SimpleResult<Parameter.Parameters, SimpleAPIError>();
					String json=EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), json);
					JSONObject mRoot=new JSONObject(json);
					JSONObject mResponse= mRoot.optJSONObject("Response");
					int resultCode=mResponse.optInt("Code", Integer.MIN_VALUE);
					if(resultCode==0)
					{
						// Urgency entries use the same Key/Value shape, so a key here is the
						// urgency index later sent or shown by callers of this result.
						JSONArray mParameterArrays=mRoot.optJSONArray("UrgencyList");
						Parameters parameters=new Parameters();
						result.setSuccess(true);
						result.setSuccessObject(parameters);
						if(mParameterArrays!=null && mParameterArrays.length()>0)
						{
							for(int i=0;i<mParameterArrays.length();i++)
							{
								JSONObject mObject= mParameterArrays.getJSONObject(i);
								SingleParameter singleParameter=new SingleParameter();
								singleParameter.setIndex(mObject.optInt("Key", 0));
								singleParameter.setName(Utils.optJsonString(mObject, "Value", ""));
								parameters.add(singleParameter);
							}
						}
					}
					else
					{
						//failed
						result.setSuccess(false);
						SimpleAPIError error=new SimpleAPIError();
						error.setResponseCode(resultCode);
						error.setMessage(mResponse.optString("Message", ""));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				}
				else
				{
					//error;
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
	 * Like the other list tasks but returns ActionLists, which also carries a status value read
	 * from the response root.
	 */
	public static final class ActionListTask extends AgentTask
	{

		public ActionListTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler, int resultcode, Task.TaskCallBack task) {
			super(requestid, identifier, parse, result, handler, resultcode, task);
		}
		
		public String getAPIName() {
			return "get/action/v2";
		}
		
		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			HttpClient client=CustomHttpClient.getHttpClient();
			try {
				HttpRequestBase request=TaskId.createHttpByBundle(bundle);
				HttpResponse response=client.execute(request);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					SimpleResult<ActionLists, SimpleAPIError> result=new SimpleResult<Parameter.ActionLists, SimpleAPIError>();
					String json=EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), json);
					JSONObject mRoot=new JSONObject(json);
					JSONObject mResponse= mRoot.optJSONObject("Response");
					int resultCode=mResponse.optInt("Code", Integer.MIN_VALUE);
					if(resultCode==0)
					{
						JSONArray mParameterArrays=mRoot.optJSONArray("ActionList");
						// ActionLists accepts the same SingleParameter entries as Parameters.
						ActionLists parameters=new ActionLists();
						result.setSuccess(true);
						result.setSuccessObject(parameters);
						if(mParameterArrays!=null && mParameterArrays.length()>0)
						{
							for(int i=0;i<mParameterArrays.length();i++)
							{
								JSONObject mObject= mParameterArrays.getJSONObject(i);
								SingleParameter singleParameter=new SingleParameter();
								singleParameter.setIndex(mObject.optInt("Key", 0));
								singleParameter.setName(Utils.optJsonString(mObject, "Value", ""));
								parameters.add(singleParameter);
							}
						}
						// Set after the loop and only on API success. If the root has no
						// CurrentStatus field the value is Integer.MIN_VALUE, which callers can
						// test to tell it apart from a real status such as 0.
						parameters.setCurrentStatus(mRoot.optInt("CurrentStatus", Integer.MIN_VALUE));
					}
					else
					{
						//failed
						result.setSuccess(false);
						SimpleAPIError error=new SimpleAPIError();
						error.setResponseCode(resultCode);
						error.setMessage(mResponse.optString("Message", ""));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				}
				else
				{
					//error;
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
	 * 更新紧迫度
	 */
	public static final class UpdateUrgencyTask extends AgentTask
	{

		/**
		 * Sends an urgency update and, on success, returns the resulting urgency as one
		 * SingleParameter.
		 */
		public UpdateUrgencyTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler, int resultcode, Task.TaskCallBack task) {
			super(requestid, identifier, parse, result, handler, resultcode, task);
		}
		
		public String getAPIName() {
			return "update/urgency";
		}
		
		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			HttpClient client=CustomHttpClient.getHttpClient();
			try {
				HttpRequestBase request=TaskId.createHttpByBundle(bundle);
				HttpResponse response=client.execute(request);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					// The result type is a single entry, not a list, because the server answers
					// with one urgency rather than an array.
					SimpleResult<SingleParameter, SimpleAPIError> result=new SimpleResult<SingleParameter,SimpleAPIError>();
					String json=EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), json);
					JSONObject mRoot=new JSONObject(json);
					JSONObject mResponse= mRoot.optJSONObject("Response");
					int resultCode=mResponse.optInt("Code", Integer.MIN_VALUE);
					if(resultCode==0)
					{
						result.setSuccess(true);
						SingleParameter singleParameter=new SingleParameter();
						// Name and index are read from the root, not from Response. An absent name
						// falls back to null and an absent index to -1, so -1 marks a reply
						// without an index, distinct from the 0 default used by the list tasks.
						singleParameter.setName(Utils.optJsonString(mRoot, "UrgencyName",null));
						singleParameter.setIndex(mRoot.optInt("UrgencyIndex", -1));
						result.setSuccessObject(singleParameter);
					}
					else
					{
						//failed
						result.setSuccess(false);
						SimpleAPIError error=new SimpleAPIError();
						error.setResponseCode(resultCode);
						error.setMessage(mResponse.optString("Message", ""));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				}
				else
				{
					//error;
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
	 * Sends an event update and reports only whether the server accepted it; no success payload is
	 * filled in.
	 */
	public static final class UpdateActionTask extends AgentTask
	{

		public UpdateActionTask(long requestid, long identifier,
				Bundle parse, ResultReceiver result, Handler handler,
				int resultcode, Task.TaskCallBack task) {
			super(requestid, identifier, parse, result, handler, resultcode, task);
		}

		@Override
		public String getAPIName() {
			return "update/event";
		}

		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			HttpClient client=CustomHttpClient.getHttpClient();
			try {
				HttpRequestBase request=TaskId.createHttpByBundle(bundle);
				HttpResponse response=client.execute(request);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					// NullParcelable fills the success type slot because nothing beyond the flag
					// is returned.
					SimpleResult<NullParcelable, SimpleAPIError> result=new SimpleResult<NullParcelable,SimpleAPIError>();
					String json=EntityUtils.toString(response.getEntity());
					TaskId.DEBUG(getClass().getSimpleName(), json);
					JSONObject mRoot=new JSONObject(json);
					// Unlike every other task here, Code and Message sit at the root of the JSON
					// body instead of under a Response object, so changing one reply shape does
					// not change the other.
					int resultCode=mRoot.optInt("Code", Integer.MIN_VALUE);
					if(resultCode==0)
					{
						// No success object is set, so readers of this bundle must rely on the
						// success flag alone.
						result.setSuccess(true);
					}
					else
					{
						//failed
						result.setSuccess(false);
						SimpleAPIError error=new SimpleAPIError();
						error.setResponseCode(resultCode);
						// Message is read from the root as well; an absent message becomes "".
						error.setMessage(mRoot.optString("Message", ""));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				}
				else
				{
					//error;
					EntityUtils.consumeQuietly(response.getEntity());
					return HttpResponseCodeError(response.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				// Logging happens before the helper is called, so each failure is written to the
				// log once here and is then still passed back to the caller as a task result.
				return HttpResponseException(e);
			}
		}
		
	}
	
	
}
