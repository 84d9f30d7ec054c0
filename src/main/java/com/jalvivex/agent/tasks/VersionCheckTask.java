/*
 * Asks check/agentapp/update whether the app needs updating and returns a VersionModel with an
 * AppStatusEnum status and a message. Success is a zero Code inside the Response object. HTTP
 * errors and exceptions are passed to the inherited AgentTask hooks.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.enumtype.AppStatusEnum;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.model.VersionModel;
import com.jalvivex.framework.task.Task;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * App版本监测Task
 */
public final class VersionCheckTask
	extends AgentTask {
	/**
	 * @see AgentTask#AgentTask(long, long , Bundle , ResultReceiver , Handler , int ,
	 *      TaskCallBack )
	 */
	public VersionCheckTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler, int resultcode,
			Task.TaskCallBack task) {
		super(requestid, identifier, parse, result, handler, resultcode, task);

	}

	@Override
	protected Task.BackParse doBackground(long request, Bundle bundle) {
		try {
			
			HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);

			HttpClient client = CustomHttpClient.getHttpClient();

			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				SimpleResult<VersionModel, SimpleAPIError> result = new SimpleResult<VersionModel, SimpleAPIError>();
				String data = EntityUtils.toString(response.getEntity());
				TaskId.DEBUG(getClass().getSimpleName(), data);
				JSONObject jsonObj = new JSONObject(data);
				// optJSONObject returns null for a missing Response, so the optInt call then
				// throws. The task ends in HttpResponseException rather than the error branch.
				JSONObject res = jsonObj.optJSONObject("Response");
				if (res.optInt("Code", Integer.MIN_VALUE) == 0) {
					result.setSuccess(true);

					// A missing UpdateCheck object likewise throws and ends in
					// HttpResponseException. A missing UpdateStatus passes 0 to
					// AppStatusEnum.valuesOfCode, and a missing UpdateMessage becomes an empty
					// string.
					JSONObject updateCheck = jsonObj.optJSONObject("UpdateCheck");
					VersionModel version = new VersionModel();
					version.setStatus(AppStatusEnum.valuesOfCode(updateCheck.optInt("UpdateStatus", 0)));
					version.setMsg(Convert.optJson(updateCheck, "UpdateMessage", ""));

					result.setSuccessObject(version);
				} else {
					SimpleAPIError simpleAPIError = new SimpleAPIError();

					// The error carries the server's Code, or Integer.MIN_VALUE when it is absent,
					// and its Message or an empty string.
					simpleAPIError.setResponseCode(res.optInt("Code", Integer.MIN_VALUE));
					simpleAPIError.setMessage(Convert.optJson(res, "Message", ""));

					result.setSuccess(false);
					result.setFailedObject(simpleAPIError);
				}
				return Task.BackParse.create(true, result.getBundle());
			} else {
				// Non-200 responses are handed to HttpResponseCodeError without parsing the body.
				EntityUtils.consumeQuietly(response.getEntity());
				return HttpResponseCodeError(response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			return HttpResponseException(e);
		}
	}

	@Override
	public String getAPIName() {
		return "check/agentapp/update";
	}

}
