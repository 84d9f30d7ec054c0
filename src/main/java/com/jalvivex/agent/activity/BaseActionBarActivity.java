package com.jalvivex.agent.activity;

import android.graphics.Point;
import android.os.Bundle;

import com.jalvivex.agent.datas.JalvivexAgentSystem;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.framework.ui.AbstractActivity;

/**
 * Base of the app's activities: the framework's request plumbing, with MyService as the service
 * that runs the requests.
 */
public abstract class BaseActionBarActivity extends AbstractActivity {

	/**
	 * Sends the request to MyService; the result comes back to start, stop, completed or error.
	 */
	public final void Request(long requestId, Bundle bundle) {
		Request(requestId, bundle, MyService.class);
	}

	/**
	 * The display size in pixels.
	 */
	public Point getDisplaySize() {
		return new Point(JalvivexAgentSystem.getDisplayWidth(this), JalvivexAgentSystem.getDisplayHeight(this));
	}
}
