/*
 * Base for a started, not bound, service that turns each incoming intent into a Task run on a
 * fixed pool of four worker threads. onStartCommand reads the request id, identifier,
 * ResultReceiver and parameter bundle from the intent. It asks the subclass through isNeedRunTask
 * whether to run, and if so builds the Task with createAsync and hands it to the pool. The Handler
 * is created together with the service and passed to every Task, so results are posted back to the
 * thread that created the service.
 */
package com.jalvivex.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.jalvivex.framework.task.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AbstractService extends Service
{
	public static final String REQUEST_ID = "com.jalvivex.framework.request_id";
	public static final String IDENTIFIER = "com.jalvivex.framework.activity_identity";
	public static final String PARSE_BUNDLE = "com.jalvivex.framework.parse_bundle";

	public static final String RESULT_RECEIVER = "com.jalvivex.framework.result_receiver";
	public static final String RESULT_DATA = "com.jalvivex.framework.result_data";
	public static final String REQUEST_STATUS = "com.jalvivex.framework.request_status";
	public static final String RESULT_SUCCESS = "com.jalvivex.framework.result_sucess";
	
	public static final int MAX_WORK_THREAD = 4;

	ExecutorService executorService = Executors.newFixedThreadPool(
			MAX_WORK_THREAD, new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable r)
				{
					Thread thread = Executors.defaultThreadFactory()
							.newThread(r);
					// MAX_PRIORITY is 10, so the workers run at priority 5, the normal priority.
					thread.setPriority(Thread.MAX_PRIORITY / 2);
					thread.setName("backend service thread");
					return thread;
				}
			});

	private Handler handler = new Handler();


	/**
	 * Stops the pool's threads; a new instance of the service starts with a pool of its own.
	 */
	@Override
	public void onDestroy()
	{
		executorService.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky restart delivers a null intent, which is ignored here.
		if (intent != null)
		{
			// Missing extras read as 0.
			long requestid = intent.getLongExtra(REQUEST_ID, 0);
			long identifier = intent.getLongExtra(IDENTIFIER, 0);

			ResultReceiver receiver = intent.getParcelableExtra(RESULT_RECEIVER);
			
			Bundle parse=intent.getBundleExtra(PARSE_BUNDLE);

			if (isNeedRunTask(requestid, identifier,  receiver,parse, handler, startId))
			{
				Task task = createAsync(requestid, identifier, receiver,parse, handler, startId);
				if (task != null)
				{
					executorService.execute(task);
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	protected abstract  Task createAsync(long requestid, long identifier, ResultReceiver result,Bundle parse, Handler handler,
			int resultcode);
	
	protected abstract  boolean isNeedRunTask(long requestid, long identifier, ResultReceiver result,Bundle parse, Handler handler,
			int resultcode);

}
