/*
 * Callbacks an activity supplies so ActivityDelegate can report each request's start, stop,
 * success and failure.
 */
package com.jalvivex.framework.ui;

import android.os.Bundle;

public interface IServiceHelper {
	public long getIdentifier();

	public void completed(long requestid, Bundle data);

	public void error(long requestid, Bundle data);

	public void start(long requestid);

	public void stop(long requestid);
}
