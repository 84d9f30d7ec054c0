/*
 * Runs network tasks for this app as a service: createAsync maps each request id from TaskId to a
 * new task object with this service as its callback, and the result handlers react to finished
 * tasks. Five fields hold the latest task of particular request types. For version check, pending
 * count and device registration, isNeedRunTask returns false while the held task is set, and
 * afterSuccess or afterFailed clear it. For the paged client list and name search, isNeedRunTask
 * cancels the held task and lets the new request through, and finishcallback clears the field.
 * After either result, any AgentTask sends its tracking data.
 */
package com.jalvivex.agent.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.jalvivex.agent.commons.AgentStatus;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.model.LeaveStatus;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.agent.model.VersionModel;
import com.jalvivex.agent.tasks.ARTask;
import com.jalvivex.agent.tasks.AccountTask;
import com.jalvivex.agent.tasks.AgentTask;
import com.jalvivex.agent.tasks.CallTask;
import com.jalvivex.agent.tasks.ClientTask;
import com.jalvivex.agent.tasks.GetNotificationDetailTask;
import com.jalvivex.agent.tasks.GetReminderInfoTask;
import com.jalvivex.agent.tasks.LeaveTask;
import com.jalvivex.agent.tasks.NoteTask;
import com.jalvivex.agent.tasks.ParameterTask;
import com.jalvivex.agent.tasks.PendingNotificationTask;
import com.jalvivex.agent.tasks.ScheduleReminderTask;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.agent.tasks.TrackNotificationTask;
import com.jalvivex.agent.tasks.VersionCheckTask;
import com.jalvivex.framework.service.AbstractService;
import com.jalvivex.framework.task.Task;

/**
 * Each branch of createAsync passes this service as the TaskCallBack, so finishcallback,
 * afterSuccess and afterFailed receive every task it builds.
 */
public class MyService extends AbstractService implements Task.TaskCallBack {
	/**
	 * Set when a version check is created and cleared in afterSuccess or afterFailed; while it is
	 * non-null, isNeedRunTask returns false for another version check.
	 */
	private VersionCheckTask versionCheckTask = null;
	/**
	 * Like versionCheckTask, this field and registerDeviceTask are checked in isNeedRunTask and
	 * reset only by the result callbacks, never by finishcallback.
	 */
	private PendingNotificationTask.PendingNotificationCountTask pendingCountTask = null;
	private AccountTask.RegisterDeviceTask registerDeviceTask = null;
	/**
	 * Latest paged client list request; unlike the three fields above, a new request cancels the
	 * held one instead of being turned away, and finishcallback resets the field.
	 */
	private ClientTask.GetPagedClientListTask pagedClientListTask = null;
	/**
	 * Latest name search, handled like pagedClientListTask, so each new search request cancels the
	 * one still held.
	 */
	private ClientTask.SearchClientsByNameTask searchClientsByNameTask = null;
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the task for requestid, handing it the same id, identifier, argument bundle,
	 * receiver, handler and result code plus this service as callback. An id that matches no
	 * branch leaves task null, and null is returned. Five branches also store the new task in a
	 * field so later requests of that type can be refused or cancelled.
	 */
	@Override
	protected Task createAsync(long requestid, long identifier,
			ResultReceiver result, Bundle parse, Handler handler, int resultcode) {
		Task task = null;
		if (TaskId.GET_NOTIFICATION_DETAILS_TASK == requestid) {
			task = new GetNotificationDetailTask(requestid, identifier, parse,
					result, handler, resultcode, this);
		} else if (TaskId.FORGET_PASSWORD_TASK == requestid) {
			task = new AccountTask.ForgetPasswordTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.SAVE_NOTE_TASK == requestid) {
			task = new NoteTask.SaveNoteTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.GET_REMINDER_INFO_TASK == requestid) {
			task = new GetReminderInfoTask(requestid, identifier, parse,
					result, handler, resultcode, this);
		} else if (TaskId.TRACK_CALL_TASK == requestid) {
			task = new CallTask.TrackCallTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.SCHEDULE_REMINDER_TASK == requestid) {
			task = new ScheduleReminderTask(requestid, identifier, parse,
					result, handler, resultcode, this);
		} else if (TaskId.PENDINGTIMETASK == requestid) {
			task = new PendingNotificationTask.PendingTimeUpdateTask(requestid, identifier, parse,
					result, handler, resultcode, this);
		} else if (TaskId.TRACK_NOTIFICATION == requestid) {
			task = new TrackNotificationTask(requestid, identifier, parse,
					result, handler, resultcode, this);
		} else if (TaskId.REQUEST_CLIENT_INFORMATION == requestid) {
			task = new ClientTask.ClientInformationTask(requestid, identifier, parse,
					result, handler, resultcode, this);
		} else if (TaskId.AR_UPDATE_STATUS == requestid) {
			task = new ARTask.ARUpdateStatusTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.APP_VERSION_CHECK == requestid) {
			// Stored so isNeedRunTask sees a version check is held until a result callback clears
			// it.
			versionCheckTask = new VersionCheckTask(requestid, identifier,
					parse, result, handler, resultcode, this);
			task = versionCheckTask;
		} else if (TaskId.PENDING_NOTIFICATIONS_MANAGE_TASK == requestid) {
			task = new PendingNotificationTask(requestid, identifier, parse,
					result, handler, resultcode, this);
		} else if (TaskId.PENDING_NOTIFICATIONS_COUNT_TASK == requestid) {
			// Held so only one pending-count request runs at a time; cleared in afterSuccess or
			// afterFailed.
			task = pendingCountTask = new PendingNotificationTask.PendingNotificationCountTask(
					requestid, identifier, parse, result, handler, resultcode,
					this);
		} else if (TaskId.DECLINE_REFERRAL_TASK == requestid) {
			task = new ARTask.DeclineReferralTask(requestid, identifier, parse,
					result, handler, resultcode, this);
		} else if (TaskId.REGISTER_DEVICE_TASK == requestid) {
			// Held so device registration is not sent twice at once; cleared in afterSuccess or
			// afterFailed.
			task = registerDeviceTask = new AccountTask.RegisterDeviceTask(requestid,
					identifier, parse, result, handler, resultcode, this);
		} else if (TaskId.SMART_LOGIN_TASK == requestid) {
			task = new AccountTask.SmartLoginTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.NORMAL_LOGIN_TASK == requestid) {
			task = new AccountTask.LoginTask(requestid, identifier, parse, result, handler,
					resultcode, this);
		} else if (TaskId.RESERVE_AFTER_CALL_TASK == requestid) {
			task = new CallTask.ReserverNotificationAfterCallTask(requestid, identifier,
					parse, result, handler, resultcode, this);
		} else if (TaskId.PAGED_CLIENT_LIST_TASK == requestid) {
			// isNeedRunTask has already cancelled and dropped any earlier list task, so the field
			// now points at the newest list request, which the next one will cancel.
			task = pagedClientListTask = new ClientTask.GetPagedClientListTask(requestid,
					identifier, parse, result, handler, resultcode, this);
		} else if (TaskId.CLIENT_SORT_FILTER_TASK == requestid) {
			task = new ParameterTask.SortFilterTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.URGENCY_LIST_TASK == requestid) {
			task = new ParameterTask.UrgencyListTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.CATEGORY_LIST_TASK == requestid) {
			task = new ParameterTask.CategoryTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.UPDATE_URGENCY_TASK == requestid) {
			task = new ParameterTask.UpdateUrgencyTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.GET_ACTION_LIST_TASK == requestid) {
			task = new ParameterTask.ActionListTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		} else if (TaskId.UPDATE_ACTION_TASK == requestid) {
			task = new ParameterTask.UpdateActionTask(requestid, identifier, parse, result,
					handler, resultcode, this);
		}
		else if (TaskId.TRACK_EMAIL_TASK == requestid){
			task = new CallTask.TrackEmailTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.GET_UPDATED_NOTES_TASK == requestid){
			task = new NoteTask.GetNotesListTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.GET_CLIENT_PROFILE_TASK == requestid){
			task = new ClientTask.ClientProfileTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.SCHEDULE_LEAVE_TASK == requestid){
			task = new LeaveTask.AddScheduleLeaveTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.SCHEDULE_LEAVE_STATUS_TASK == requestid){
			// The base LeaveTask serves the status query; afterSuccess turns its result into the
			// agent's leave status.
			task = new LeaveTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.SCHEDULE_END_LEAVE_TASK == requestid){
			task = new LeaveTask.EndLeaveTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.TRACK_SMS_TASK == requestid){
			task = new CallTask.TrackSMSTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.CLEAR_SCHEDULE_LEAVE_TASK == requestid){
			task = new LeaveTask.ClearLeaveTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.LAST_LEAVE_SETTING_TASK == requestid){
			task = new LeaveTask.LastLeaveSettingTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.SEARCH_CLIENT_BY_INPUT_TASK == requestid){
			// Kept so the next search request can cancel it in isNeedRunTask.
			task = searchClientsByNameTask = new ClientTask.SearchClientsByNameTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		else if (TaskId.CHECK_RELATIONSHIP_TASK == requestid){
			task = new ClientTask.ClientRelationTask(requestid, identifier, parse, result, handler, resultcode, this);
		}
		return task;
	}

	/**
	 * Decides per request type whether the new request should run. Example: a second
	 * APP_VERSION_CHECK while versionCheckTask is still set yields false; a second
	 * PAGED_CLIENT_LIST_TASK cancels the held list task, clears the field and still yields true.
	 * Every other id yields true.
	 */
	@Override
	protected boolean isNeedRunTask(long requestid, long identifier,
			ResultReceiver result, Bundle parse, Handler handler, int resultcode) {
		boolean needRun = true;
		if (TaskId.APP_VERSION_CHECK == requestid) {
			if (versionCheckTask != null) {
				needRun = false;
			}
		} else if (TaskId.PENDING_NOTIFICATIONS_COUNT_TASK == requestid) {
			if (pendingCountTask != null) {
				needRun = false;
			}
		} else if (TaskId.REGISTER_DEVICE_TASK == requestid) {
			if (registerDeviceTask != null) {
				needRun = false;
			}
		}
		else if (TaskId.PAGED_CLIENT_LIST_TASK == requestid){
			if (pagedClientListTask != null){
				// The old list task is cancelled and the field emptied at once; createAsync fills
				// it again with the replacement task.
				pagedClientListTask.Cancel();
				pagedClientListTask = null;
			}
		}
		else if (TaskId.SEARCH_CLIENT_BY_INPUT_TASK == requestid){
			if (searchClientsByNameTask != null){
				searchClientsByNameTask.Cancel();
				searchClientsByNameTask = null;
			}
		}
		return needRun;
	}

	/**
	 * Only the cancel-on-replace tasks (50, 66) are released here. Tasks 25, 27 and 42 are
	 * released in afterSuccess and afterFailed instead.
	 */
	@Override
	public void finishcallback(Task task) {
		if (task.getRequestid() == TaskId.PAGED_CLIENT_LIST_TASK){
			pagedClientListTask = null;
		}
		else if (task.getRequestid() == TaskId.SEARCH_CLIENT_BY_INPUT_TASK){
			searchClientsByNameTask = null;
		}
	}

	/**
	 * Reads resultData through SimpleResult with the types each request returns, applies the
	 * outcome to shared app state, then hands the data to sendTrack for any AgentTask.
	 */
	@Override
	public void afterSuccess(Task task, Bundle resultData) {
		if (task.getRequestid() == TaskId.APP_VERSION_CHECK) {
			SimpleResult<VersionModel, SimpleAPIError> result = new SimpleResult<VersionModel, SimpleAPIError>(
					resultData);
			if (result.isSuccess()) {
				VersionModel model = result.getSuccessObject();
				if (model != null) {
					// Only a successful result with a non-null model is broadcast, under the
					// checkVersion category and SEND action with the model as an extra.
					sendBroadcast(new Intent().addCategory(
							"com.jalvivex.agent.checkVersion")
							.setAction(
									"com.jalvivex.agent.checkVersion.SEND")
							.putExtra(
									"com.jalvivex.agent.checkVersion.VERION_MODE",
									model));
				}
			}
			// Cleared whatever the outcome, so a later version check can run again.
			versionCheckTask = null;
		} else if (task.getRequestid() == TaskId.PENDING_NOTIFICATIONS_COUNT_TASK) {
			SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(
					resultData);
			if (result.isSuccess()) {
				// On success the count from getSuccessInteger goes into the session singleton; on
				// failure the previous count stays.
				JalvivexAgentSession.getInstance().setNotificationCount(
						result.getSuccessInteger(), this);
			}
			pendingCountTask = null;
		} else if (task.getRequestid() == TaskId.REGISTER_DEVICE_TASK) {
			SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>(
					resultData);
			// A failed registration leaves the stored email as it was, but the field below is
			// still cleared.
			if (result.isSuccess())
				JalvivexAgentSession.getInstance().setRegEmail(
						getApplicationContext(), result.getSuccessString());
			registerDeviceTask = null;
		}
		else if (task.getRequestid() == TaskId.SCHEDULE_LEAVE_STATUS_TASK){
			SimpleResult<LeaveStatus, SimpleAPIError> result = new SimpleResult<LeaveStatus, SimpleAPIError>(resultData);
			// A failed status query sets the leave status to null rather than keeping an older
			// value; afterFailed does not touch the leave status at all.
			if (result.isSuccess())
				AgentStatus.getInstance(this).setLeaveStatus(result.getSuccessObject());
			else
				AgentStatus.getInstance(this).setLeaveStatus(null);
		}
		// Runs for every request id, after the type-specific handling above.
		if (task instanceof AgentTask) {
			((AgentTask) task).sendTrack(this, resultData);
		}
	}

	/**
	 * Reads no result data: it only releases the three held fields so the same request can be made
	 * again, then tracks the failure as afterSuccess does.
	 */
	@Override
	public void afterFailed(Task task, Bundle resultData) {
		if (task.getRequestid() == TaskId.APP_VERSION_CHECK) {
			versionCheckTask = null;
		} else if (task.getRequestid() == TaskId.PENDING_NOTIFICATIONS_COUNT_TASK) {
			pendingCountTask = null;
		} else if (task.getRequestid() == TaskId.REGISTER_DEVICE_TASK) {
			registerDeviceTask = null;
		}
		if (task instanceof AgentTask) {
			((AgentTask) task).sendTrack(this, resultData);
		}
	}
}
