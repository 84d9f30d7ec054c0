/*
 * Keeps one shared copy of the agent's leave status and polls for updates on the main thread.
 * onResume adds a listener, clears the cached remaining time and starts the checkRequest loop.
 * Each pass of the loop may ask ServiceHelper to run the schedule-leave-status task, then posts
 * itself again after a delay that shrinks as the remaining leave time runs down. setLeaveStatus
 * stores a result with a timestamp, notifies listeners when the status code changes, and clears
 * isRequesting so a later check may request again. onPause removes the listener and stops the
 * loop.
 */
package com.jalvivex.agent.commons;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalvivex.agent.model.LeaveStatus;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.service.ServiceHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class AgentStatus {
	public static final String AGENT_STATUS_CHANGED_PROPERTY = "com.jalvivex.agent.commons.AgentStatus.AGENT_STATUS_CHANGED";
	private int onLeaveStatus;
	private Context context;
	private PropertyChangeSupport propertyChangeSupport;
	private boolean isRequesting;
	private boolean enable;
	private long leftTime;
	private long timespan;
	private static final long ONE_MINUTE = 1000 * 60;
	private static final long ONE_SECOND = 1000;
	private static AgentStatus instance = null;
	private Handler handler;
	/**
	 * Runs one check, then posts itself again after getTimeInterval() while enable is true. Only
	 * onPause, and setLeaveStatus with status -1, remove it from the handler.
	 */
	Runnable checkRequest = new Runnable() {

		@Override
		public void run() {
			Log.i("Leave Status", "Check");
			CheckWhetherNeedSendRequest();
			if (enable) {
				handler.postDelayed(checkRequest, getTimeInterval());
			}
		}
	};

	public int getOnLeaveStatus() {
		return onLeaveStatus;
	}

	/**
	 * Notifies listeners only on a real change and passes both the old and the new code.
	 */
	private void setOnLeaveStatus(int onLeaveStatus) {
		if (onLeaveStatus != this.onLeaveStatus) {
			int oldvalue = this.onLeaveStatus;
			this.onLeaveStatus = onLeaveStatus;
			this.propertyChangeSupport
					.firePropertyChange(AGENT_STATUS_CHANGED_PROPERTY,
							oldvalue, this.onLeaveStatus);
		}
	}

	private AgentStatus(Context context) {
		this.context = context.getApplicationContext();
		propertyChangeSupport = new PropertyChangeSupport(this);
		onLeaveStatus = 0;
		leftTime = 0;
		timespan = 0;
		enable = false;
		isRequesting = false;
		// Bound to the main looper, so checkRequest and any request it sends start on the UI
		// thread.
		handler = new Handler(this.context.getMainLooper());
	}

	public static AgentStatus getInstance(Context context) {
		if (instance == null) {
			synchronized (context.getApplicationContext()) {
				if (instance == null) {
					instance = new AgentStatus(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public void onResume(PropertyChangeListener listener) {
		if (listener != null) {
			this.propertyChangeSupport.addPropertyChangeListener(
					AGENT_STATUS_CHANGED_PROPERTY, listener);
		}
		// Clearing isRequesting lets a request that was never answered be sent again. Refresh then
		// zeroes the cached time, so the first check requests at once.
		isRequesting = false;
		enable = true;
		Refresh();
		handler.post(checkRequest);
	}

	public void onPause(PropertyChangeListener listener) {
		if (listener != null) {
			this.propertyChangeSupport.removePropertyChangeListener(
					AGENT_STATUS_CHANGED_PROPERTY, listener);
		}
		// Only stops the loop. enable stays true, and the next onResume posts the loop again.
		handler.removeCallbacks(checkRequest);
	}

	public void setLeaveStatus(LeaveStatus leaveStatus) {
		if (leaveStatus == null) {
			setLeftTime(0);
			setOnLeaveStatus(0);
		} else {
			setLeftTime(leaveStatus.getLeftMinutes());
			setOnLeaveStatus(leaveStatus.getAgentStatus());
			// Status -1 stops polling until the next onResume.
			if (leaveStatus.getAgentStatus() == -1)
				handler.removeCallbacks(checkRequest);
		}
		// Lets the next check send a new request once one is due.
		isRequesting = false;
	}

	/**
	 * Stores milliseconds and the time they were received; for example 2.5 minutes becomes 150000
	 * ms.
	 */
	private void setLeftTime(double leftMinutes) {
		leftTime = (long) (leftMinutes * ONE_MINUTE);
		timespan = System.currentTimeMillis();
	}

	/**
	 * Chooses the next delay from the time still left. A negative leftTime gives 10 minutes.
	 * Otherwise 7 minutes left gives 5 minutes, 45 seconds left gives 30 seconds, and zero or less
	 * gives 10 seconds.
	 */
	long getTimeInterval() {
		long interval = 0;
		if (leftTime < 0) {
			interval = 10 * ONE_MINUTE;
		} else {
			long remaining = leftTime - (System.currentTimeMillis() - timespan);
			if (remaining > 10 * ONE_MINUTE) {
				interval = 10 * ONE_MINUTE;
			} else if (remaining > 5 * ONE_MINUTE) {
				interval = 5 * ONE_MINUTE;
			} else if (remaining > ONE_MINUTE) {
				interval = ONE_MINUTE;
			} else if (remaining > 30 * ONE_SECOND) {
				interval = 30 * ONE_SECOND;
			} else {
				interval = 10 * ONE_SECOND;
			}
		}
		return interval;
	}

	public void Refresh() {
		leftTime = 0;
		timespan = 0;
	}

	/**
	 * Sends at most one request at a time, and only with a network connection. isRequesting is set
	 * before each request and cleared only by setLeaveStatus or onResume.
	 */
	private void CheckWhetherNeedSendRequest() {
		if (!isRequesting && Utils.checkNet(context)) {
			// A zero value means nothing is cached, either after Refresh or after a result with
			// zero minutes, so a request is sent now.
			if (leftTime == 0 || timespan == 0) {
				isRequesting = true;
				ServiceHelper.getInstance(context).Request(
						TaskId.SCHEDULE_LEAVE_STATUS_TASK,
						TaskId.getScheduleLeaveStatus(context), MyService.class,
						0);
			} else {
				// Positive leftTime: request as soon as the leave time has run out.
				if (leftTime > 0) {
					long remaining = leftTime
							- (System.currentTimeMillis() - timespan);
					if (remaining <= 0) {
						isRequesting = true;
						ServiceHelper.getInstance(context).Request(
								TaskId.SCHEDULE_LEAVE_STATUS_TASK,
								TaskId.getScheduleLeaveStatus(context),
								MyService.class, 0);
						return;
					}
				}
				// Otherwise refresh any value older than 10 minutes. This also covers a negative
				// leftTime.
				long interval = System.currentTimeMillis() - timespan;
				if (interval >= 10 * ONE_MINUTE) {
					isRequesting = true;
					ServiceHelper.getInstance(context).Request(
							TaskId.SCHEDULE_LEAVE_STATUS_TASK,
							TaskId.getScheduleLeaveStatus(context),
							MyService.class, 0);
				}
			}
		}
	}
}
