/*
 * Base for the HTTP tasks: subclasses name their API through getAPIName and turn a bad status or a
 * thrown exception into a BackParse created with false through the two helpers, each tagging the
 * bundle with its own key. sendTrack later reads those keys and sends at most one api_error event
 * to Segment Analytics.
 */
package com.jalvivex.agent.tasks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.framework.task.Task;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.HashMap;
import java.util.Map;

public abstract class AgentTask extends Task {
	public static final String HTTP_RESPONSE_CODE_ERROR = "AgentTask.HTTP_RESPONSE_CODE_ERROR";
	public static final String REQUEST_EXCEPTION = "AgentTask.REQUEST_EXCEPTION";

	public AgentTask(long requestid, long identifier, Bundle params,ResultReceiver receiver, 
			Handler handler, int resultcode,TaskCallBack task) {
		super(requestid, identifier, params, receiver, handler, resultcode, task);
	}

	public BackParse HttpResponseCodeError( int httpCode) {
		// Starts from TaskId's error bundle for the status and adds the raw code under
		// HTTP_RESPONSE_CODE_ERROR, which sendTrack checks first.
		Bundle bundle = TaskId.getHttpErrorCode(httpCode);
		bundle.putInt(HTTP_RESPONSE_CODE_ERROR, httpCode);
		return BackParse.create(false, bundle);
	}

	public BackParse HttpResponseException( Exception e) {
		Bundle bundle = TaskId.getErrorBundle(e);
		bundle.putString(REQUEST_EXCEPTION, e.toString());
		return BackParse.create(false, bundle);
	}
	
	public final  void sendTrack( Context context, Bundle bundle) {
		String api = getAPIName();
		if (api != null) {
			Map<String, String> map = new HashMap<String, String>();
			if (bundle != null) {
				// The keys are checked in this order, so a bundle holding a status code is
				// reported only as that, even if other keys are present.
				if (bundle.containsKey(HTTP_RESPONSE_CODE_ERROR)) {
					map.put("Http Code Error", ""+ bundle.getInt(HTTP_RESPONSE_CODE_ERROR));
				} else if (bundle.containsKey(REQUEST_EXCEPTION)) {
					map.put("internet error", bundle.getString(REQUEST_EXCEPTION));
				} else {
					try {
						// Reached for results without either key. A successful result with no
						// failed object adds nothing to the map, so no event is sent.
						SimpleAPIError error = bundle.getParcelable(SimpleResult.FAILED_OBJECT);
						if (error != null) {
							map.put("error code",String.valueOf(error.getResponseCode()) );
							map.put("error message",error.getMessage());
						}
					} catch (Exception e) {
						map.put("unknown", e.getMessage());
					}
				}
			}
			if (map.size() > 0) {
				Properties properties = new Properties();
				properties.putAll(map);
				properties.putValue("path", api);
				Analytics.with(context).track("api_error", properties);
			}
		}
	}

	public abstract String getAPIName();
	
	
}
