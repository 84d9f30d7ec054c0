/*
 * Sends an add/reminder/v2 request built from the caller's Bundle and reports whether the server
 * accepted it. The only payload is a SimpleAPIError on failure, and HTTP errors and exceptions go
 * to the inherited AgentTask hooks.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.Convert;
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

public class ScheduleReminderTask
		extends AgentTask {

	/**
	 * @see AgentTask#AgentTask(long,long , Bundle , ResultReceiver , Handler , int ,
	 *      TaskCallBack ) 
	 */
	public ScheduleReminderTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler,
			int resultcode, Task.TaskCallBack task) {
		super(requestid, identifier, parse, result, handler, resultcode, task);

	}

	@Override
	protected Task.BackParse doBackground(long request, Bundle bundle) {
		try {

			HttpClient client = CustomHttpClient.getHttpClient();
		
			HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);
	
			HttpResponse response = client.execute(httpPost);
	
			// Non-200 responses have their body discarded and are passed to the inherited
			// HttpResponseCodeError hook.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				return HttpResponseCodeError(response.getStatusLine().getStatusCode());
			}
			
			SimpleResult<NullParcelable,SimpleAPIError> result = new SimpleResult<NullParcelable,SimpleAPIError>();
	
			String data = EntityUtils.toString(response.getEntity());
	
			TaskId.DEBUG(getClass().getSimpleName(), data);
	
			JSONObject obj = new JSONObject(data);
	
			// Code is read from the top-level object here, not from a nested Response object as in
			// the notification tasks. A missing Code reads as Integer.MIN_VALUE and counts as
			// failure.
			if (obj.optInt("Code", Integer.MIN_VALUE) == 0) {
				result.setSuccess(true);
	
			} else {
				result.setSuccess(false);
				SimpleAPIError simpleAPIError = new SimpleAPIError();
				simpleAPIError.setMessage(Convert.optJson(obj, "Message", ""));
				simpleAPIError.setResponseCode(obj.optInt("Code",Integer.MIN_VALUE));
				result.setFailedObject(simpleAPIError);
			}
			return Task.BackParse.create(true, result.getBundle());
		} catch (Exception e) {
			// Any failure in building, sending or parsing, including a body that is not JSON, ends
			// in HttpResponseException.
			Log.e(getClass().getName(), e.getMessage(), e);
			return HttpResponseException(e);
		}
	}
	


	@Override
	public String getAPIName() {
		return "add/reminder/v2";
	}

}
