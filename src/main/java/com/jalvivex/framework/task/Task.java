/*
 * Runnable unit of work executed by AbstractService's pool. run calls the subclass's doBackground
 * on the worker thread, then, unless the task is cancelled or the result is null, reports the
 * BackParse through sendSuccess or sendError. Those build a reply bundle with the success flag,
 * identifier, request id and result data. They post it to the handler, so the ResultReceiver and
 * the optional TaskCallBack are called on the handler's thread.
 */
package com.jalvivex.framework.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.jalvivex.framework.service.AbstractService;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Task implements Runnable
{
	/**
	 * Static, so it turns debug logging on or off for every Task at once.
	 */
	public static boolean isDebug=false;

	private final long requestid;

	public final long getRequestid()
	{
		return requestid;
	}

	public final long getIdentifier()
	{
		return identifier;
	}

	public final Bundle getParse()
	{
		return parse;
	}

	public final ResultReceiver getResult()
	{
		return result;
	}

	private final TaskCallBack task;
	private final long identifier;
	private final Bundle parse;
	private final ResultReceiver result;
	private final int resultcode;
	/**
	 * Atomic, so a Cancel from another thread is seen by the worker.
	 */
	private AtomicBoolean cancel = new AtomicBoolean(false);

	private final Handler handler;

	public final int getResultcode()
	{
		return resultcode;
	}

	public Task(long requestid, long identifier, Bundle parse,
			ResultReceiver result, Handler handler, int resultcode,
			TaskCallBack task)
	{
		this.requestid = requestid;
		this.identifier = identifier;
		this.parse = parse;
		this.result = result;
		this.handler = handler;
		this.resultcode = resultcode;
		this.task = task;
	}

	protected abstract BackParse doBackground(long request, Bundle bundle);

	public final boolean isCancel()
	{
		return cancel.get();
	}

	public final void Cancel()
	{
		cancel.set(true);
	}

	@Override
	public final void run()
	{
		try
		{
			BackParse result = doBackground(requestid, parse);
			// Cancel is checked only after doBackground returns, so it suppresses the reply but
			// does not stop the work. A null result or a cancelled task sends nothing and calls no
			// callback.
			if (!isCancel() && null != result)
			{
				if (result.isSuccess())
				{
					sendSuccess(result.getParse());
				} else
				{
					sendError(result.getParse());
				}
			}
		} catch (Exception e)
		{
			// This path reports an error, with null data, even when the task was cancelled.
			android.util.Log.e("Task Error", String.valueOf(e.getMessage()));
			sendError(null);
		}

	}

	protected void sendError(final Bundle error)
	{
		// With no receiver, both the reply and the callbacks are skipped.
		if (null != result)
		{
			final Bundle bundle = new Bundle();
			bundle.putBoolean(AbstractService.RESULT_SUCCESS, false);
			bundle.putLong(AbstractService.IDENTIFIER, identifier);
			bundle.putBundle(AbstractService.RESULT_DATA, error);
			bundle.putLong(AbstractService.REQUEST_ID, requestid);

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The receiver gets the reply before the callbacks run, and finishcallback is
					// called before afterFailed.
					result.send(resultcode, bundle);
					if(null!=task)
					{
						task.finishcallback(Task.this);
						task.afterFailed(Task.this, error);
					}
				}
			});

		}
	}

	protected void sendSuccess(final Bundle success)
	{
		if (null != result)
		{
			final Bundle bundle = new Bundle();
			bundle.putBoolean(AbstractService.RESULT_SUCCESS, true);
			bundle.putLong(AbstractService.IDENTIFIER, identifier);
			bundle.putBundle(AbstractService.RESULT_DATA, success);
			bundle.putLong(AbstractService.REQUEST_ID, requestid);

			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					result.send(resultcode, bundle);
					if(null!=task)
					{
						task.finishcallback(Task.this);
						task.afterSuccess(Task.this, success);
					}
				}
			});

		}
	}

	public final void Log(String tag, String msg)
	{
		if(isDebug)
		{
			android.util.Log.d(tag, msg);
		}
	}

	/**
	 * Immutable pair of a success flag and a result bundle, returned by doBackground; the bundle
	 * becomes RESULT_DATA in the reply.
	 */
	public static class BackParse
	{
		final boolean success;
		final Bundle parse;

		public final boolean isSuccess()
		{
			return success;
		}

		public final Bundle getParse()
		{
			return parse;
		}

		private BackParse(boolean success, Bundle parse)
		{
			this.success = success;
			this.parse = parse;
		}

		public static BackParse create(boolean success, Bundle parse)
		{
			return new BackParse(success, parse);
		}
	}

	public interface TaskCallBack
	{
		public void afterSuccess(Task task, Bundle parse);

		public void afterFailed(Task task, Bundle parse);

		public void finishcallback(Task task);
	}

}
