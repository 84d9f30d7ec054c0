/*
 * Client side of the service. Request packs a request id, parameters, an identifier and a
 * ResultReceiver into an intent and starts the given AbstractService subclass. When a Task reports
 * back, handleResult rebroadcasts the reply as an ACTION_RESULT intent with the same keys. One
 * shared instance holds the application context used for both steps.
 */
package com.jalvivex.framework.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.UUID;

public final class ServiceHelper
{
	private static ServiceHelper _instance = null;
	private static Object lock = new Object();

	private Context context;
	public static final String ACTION_RESULT = "com.jalvivex.framework.action_result";
	public static final String ACTION_DATA = "com.jalvivex.framework.action_data";

	private ServiceHelper(Context context)
	{
		this.context = context;
	}

	public static ServiceHelper getInstance(final Context context)
	{
		synchronized (lock)
		{
			if (null == _instance)
			{
				// Only the application context is kept, so no caller's activity outlives its screen.
				_instance = new ServiceHelper(context.getApplicationContext());
			}
		}
		_instance.context = context.getApplicationContext();

		return _instance;

	}

	public long generateRequestID()
	{
		UUID uuid = UUID.randomUUID();

		// Only the low 64 bits of a random UUID are kept, so ids are random longs that may be
		// negative.
		return uuid.getLeastSignificantBits();
	}

	public void Request(long requestid, Bundle parse,
			Class<? extends AbstractService> service, long identifier)
	{
		// With no Handler, onReceiveResult runs on whatever thread delivers the result.
		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleResult(resultCode, resultData);
			}

		};

		Intent intent = new Intent(context, service)
				.putExtra(AbstractService.REQUEST_ID, requestid)
				.putExtra(AbstractService.PARSE_BUNDLE, parse)
				.putExtra(AbstractService.RESULT_RECEIVER, serviceCallback)
				.putExtra(AbstractService.IDENTIFIER, identifier);
		context.startService(intent);

	}

	private void handleResult(int resultCode, Bundle resultData)
	{
		// Copies the four keys that Task puts in every reply; resultCode is not included in the
		// broadcast.
		Intent intent = new Intent(ACTION_RESULT)
				.putExtra(AbstractService.REQUEST_ID, resultData.getLong(AbstractService.REQUEST_ID))
				.putExtra(AbstractService.IDENTIFIER, resultData.getLong(AbstractService.IDENTIFIER))
				.putExtra(AbstractService.RESULT_SUCCESS,resultData.getBoolean(AbstractService.RESULT_SUCCESS))
				.putExtra(AbstractService.RESULT_DATA, resultData.getBundle(AbstractService.RESULT_DATA));

		context.sendBroadcast(intent);

	}

}
