/*
 * Posts a track/notification/time request from the caller's Bundle and reports only success or
 * failure, with a SimpleAPIError when the server's Code is not zero.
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

public final class TrackNotificationTask
		extends AgentTask {
	
	public TrackNotificationTask(long requestid, long identifier, Bundle parse, ResultReceiver result,
			Handler handler, int resultcode, Task.TaskCallBack task) {
		super(requestid, identifier, parse, result, handler, resultcode, task);
	}

	@Override
	protected Task.BackParse doBackground(long request, Bundle bundle) {
		try {
			SimpleResult<NullParcelable,SimpleAPIError> result = new SimpleResult<NullParcelable,SimpleAPIError>();
			HttpClient client = CustomHttpClient.getHttpClient();
			HttpRequestBase http = TaskId.createHttpByBundle(bundle);
			HttpResponse response = client.execute(http);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				// A non-200 status skips parsing and goes to the inherited HttpResponseCodeError
				// hook after the body is discarded.
				return HttpResponseCodeError(response.getStatusLine().getStatusCode());
			}
			String data = EntityUtils.toString(response.getEntity());
			TaskId.DEBUG(getClass().getSimpleName(), data);
			JSONObject obj = new JSONObject(data);
			// As in ScheduleReminderTask, Code sits in the top-level object, and an absent Code
			// reads as Integer.MIN_VALUE and is a failure.
			if (obj.optInt("Code", Integer.MIN_VALUE) == 0) {
				result.setSuccess(true);				
			} else {
				result.setSuccess(false);
				SimpleAPIError simpleAPIError = new SimpleAPIError();
				simpleAPIError.setResponseCode(obj.optInt("Code", Integer.MIN_VALUE));
				// optString yields an empty string when Message is absent.
				simpleAPIError.setMessage(obj.optString("Message"));
				result.setFailedObject(simpleAPIError);
			}
			return Task.BackParse.create(true, result.getBundle());			
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);			
			// Exceptions, including a body that is not JSON, go to the inherited
			// HttpResponseException hook.
			return HttpResponseException(e);
		}
	}

	@Override
	public String getAPIName() {
		return "track/notification/time";
	}
	
}
