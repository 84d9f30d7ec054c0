/*
 * Fetches a token from get/token/v2 and returns it in a Token that also carries the type and
 * addition strings the caller passed in the Bundle. Every path returns a bundle built from the
 * same SimpleResult, and the success flag stays true throughout. HTTP errors add
 * HTTP_RESPONSE_CODE_ERROR, exceptions add REQUEST_EXCEPTION, and API errors add a failed object.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.model.Token;
import com.jalvivex.framework.task.Task;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 
 * 获取Appuser 登录Token
 */
@Deprecated
public final class TokenTask
	extends AgentTask {

	/**
	 * @see AgentTask#AgentTask(long, long , Bundle , ResultReceiver , Handler , int ,
	 *      TaskCallBack )
	 */
	public TokenTask(long requestid, long identifier, Bundle parse, ResultReceiver result, Handler handler, int resultcode,
			Task.TaskCallBack task) {
		super(requestid, identifier, parse, result, handler, resultcode, task);
	}

	@Override
	protected Task.BackParse doBackground(long request, Bundle bundle) {
		final String type = bundle.getString(TaskId.TOKEN_TYPE_KEY);
		final String addition = bundle.getString(TaskId.TOKEN_ADDITION_KEY);
		// The token is prefilled with the key and addition from the bundle. Callers get them back
		// on every path, and the token value is set only when Code is 0.
		Token token = new Token();
		token.setKey(type);
		token.setAddition(addition);
		// The client is obtained outside the try, so an exception from getHttpClient leaves
		// doBackground instead of becoming a REQUEST_EXCEPTION bundle.
		HttpClient client = CustomHttpClient.getHttpClient();
		SimpleResult<Token, SimpleAPIError> result = new SimpleResult<Token, SimpleAPIError>();
		result.setSuccessObject(token);
		result.setSuccess(true);
		try {
			HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String data = EntityUtils.toString(response.getEntity());
				TaskId.DEBUG(getClass().getSimpleName(), data);
				JSONObject jsonObj = new JSONObject(data);
				// optJSONObject gives null when Response is absent. The optInt call below then
				// throws, and the request ends in the REQUEST_EXCEPTION bundle.
				JSONObject resObj = jsonObj.optJSONObject("Response");
				int code = resObj.optInt("Code", Integer.MIN_VALUE);
				if (code == 0) {

					// The token value comes from the top-level Key field, not from Response, and
					// is empty when absent.
					token.setToken(Convert.optJson(jsonObj, "Key", ""));
				} else {
					SimpleAPIError simpleAPIError = new SimpleAPIError();

					simpleAPIError.setMessage(Convert.optJson(resObj, "Message",""));
					simpleAPIError.setResponseCode(code);

					// The failed object is added while success stays true, so callers must check
					// for it.
					result.setFailedObject(simpleAPIError);
				}
				return Task.BackParse.create(true, result.getBundle());
			} else {
				Bundle bd = result.getBundle();
				EntityUtils.consumeQuietly(response.getEntity());
				bd.putInt(HTTP_RESPONSE_CODE_ERROR, response.getStatusLine().getStatusCode());
				return Task.BackParse.create(true, bd);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			Bundle bd = result.getBundle();
			bd.putString(REQUEST_EXCEPTION, e.toString());
			return Task.BackParse.create(true, bd);
		}
	}

	@Override
	public String getAPIName() {
		return "get/token/v2";
	}

	/**
	 * Both hooks return null, and doBackground never calls them.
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
