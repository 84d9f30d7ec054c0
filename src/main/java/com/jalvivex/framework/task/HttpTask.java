/*
 * Task whose background step runs one HTTP request with a fresh AndroidHttpClient. Turning the
 * response into a result is left to the subclass's ParseResponse. Callers set the request, and
 * optionally the user agent, before the task is submitted.
 */
package com.jalvivex.framework.task;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpTask extends Task
{
	public final static String NET_ERROR="com.jalvivex.framework.net_error";
	
	/**
	 * Set before the task is handed to the executor; that hand-off makes the values visible to the
	 * worker thread.
	 */
	String userAgent;

	HttpUriRequest httpRequest;
	private Context context;

	public final String getUserAgent()
	{
		return userAgent;
	}

	public final void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public final HttpUriRequest getHttpRequest()
	{
		return httpRequest;
	}

	public final void setHttpRequest(HttpUriRequest httpRequest)
	{
		this.httpRequest = httpRequest;
	}

	public final Context getContext()
	{
		return context;
	}


	public HttpTask(long requestid, long identifier, Bundle parse,
			ResultReceiver result, Handler handler, int resultcode,
			TaskCallBack task,Context context)
	{
		super(requestid, identifier, parse, result, handler, resultcode, task);
		this.context=context;
	}

	@Override
	protected BackParse doBackground(long request, Bundle bundle)
	{
		AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent,
				context);

		HttpResponse response;
		Bundle outBundle = new Bundle();

		try
		{
			response = client.execute(httpRequest);
			// The client is closed in finally only after ParseResponse returns, so the response
			// body must be read inside ParseResponse.
			return ParseResponse(response, outBundle);
		} catch (ClientProtocolException e)
		{
			Log.d("Http Error", "ClientProtocolException", e);
			// Network failures become a failed BackParse carrying the message under NET_ERROR. Any
			// other exception reaches Task.run, which reports an error with no data.
			outBundle.putString(HttpTask.NET_ERROR, e.getMessage());
			return BackParse.create(false, outBundle);
		} catch (IOException e)
		{
			Log.d("Http Error", "IOException", e);
			outBundle.putString(HttpTask.NET_ERROR, e.getMessage());
			return BackParse.create(false, outBundle);
		} finally
		{
			client.close();
		}

	}


	protected abstract BackParse ParseResponse(HttpResponse response,
			Bundle bundle);

}
