/*
 * Builds Android Bundles that describe the HTTP requests behind each agent task, turns those
 * Bundles back into Apache HttpClient requests, and packs errors into result Bundles. Each public
 * factory gathers its arguments, often adding the agent id from the JalvivexAgentSession
 * singleton, then asks JalvivexAgentAPI for a URL and, for POST, a body. It passes them to
 * getBundle, which records the method code, the URL and the body, with a currentApp version
 * parameter appended. createHttpByBundle later reads those same private keys to build an HttpGet
 * or HttpPost, while getErrorBundle and getHttpErrorCode write result Bundles that getException
 * and getErrorHttpStatusCode read back. TaskInfo pairs a task id with its Bundle, and TaskGroup
 * sends a set of them to MyService through ActivityDelegate.Request, tracking completion through
 * TaskStop.
 */
package com.jalvivex.agent.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.jalvivex.agent.commons.TrackStatusEnum;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.datas.JalvivexAgentAPI;
import com.jalvivex.agent.datas.JalvivexAgentSession;
import com.jalvivex.agent.datas.JalvivexAgentSystem;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.model.RelationInfo;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.framework.ui.ActivityDelegate;
import com.jalvivex.framework.ui.IServiceHelper;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class TaskId {

	/**
	 * Private layout keys shared only by getBundle, which writes them, and createHttpByBundle,
	 * which reads them; changing one string without the other breaks request rebuilding.
	 */
	private static final String METHOD_KEY = "com.jalvivex.agent.tasks.TaskId.METHORD_KEY";
	private static final String HTTP_URL_KEY = "com.jalvivex.agent.tasks.TaskId.HTTP_URL_KEY";
	private static final String HTTP_POST_BODY_KEY = "com.jalvivex.agent.tasks.TaskId.HTTP_POST_BODY_KEY";
	//Intent key
	public static final String EXCEPTION_KEY = "com.jalvivex.agent.tasks.TaskId.EXCEPTION_KEY";
	/**
	 * Key for the raw HTTP status that getHttpErrorCode stores and getErrorHttpStatusCode reads;
	 * kept apart from EXCEPTION_KEY so a Bundle can carry either kind of failure.
	 */
	public static final String HTTP_ERROR_CODE = "com.jalvivex.agent.tasks.TaskId.HTTP_ERROR_CODE";
	public static final String TASK_CLIENT_LIST_KEY="TaskId.TASK_CLIENT_LIST_KEY";
	/**
	 * Keys for extra values a factory stores next to the request so the result handler can tell
	 * which call a reply belongs to; getARUpdate, for example, stores the reply status under
	 * AR_TASK_REPLY_KEY.
	 */
	public static final String AR_TASK_REPLY_KEY = "TaskId.AR_TASK_REPLY_KEY";
	public static final String MESSAGE_ID_KEY = "TaskId.MESSAGE_ID_KEY";
	public static final String MESSAGE_TYPE_KEY = "TaskId.MESSAGE_TYPE_KEY";
	public static final String TOKEN_AGENT_ID_KEY = "TaskId.TOKEN_AGENT_ID_KEY";
	public static final String TOKEN_TYPE_KEY = "TaskId.TOKEN_TYPE_KEY";
	public static final String TOKEN_ADDITION_KEY = "TaskId.TOKEN_ADDATION_KEY";
	public static final String EMAIL_KEY = "TaskId.EMAIL_KEY";
	public static final String NOTIFICATION_SOURCE_KEY = "TaskId.NOTIFICATION_SOURCE_KEY";
	public static final String RELATION_KEY = "RELATION_KEY";
	public static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
	public static final String CURRENT_NOTE_YEAR = "CURRENT_NOTE_YEAR";

	/**
	 * TaskList
	 */
	public static final long SMART_LOGIN_TASK = 40;
	/**
	 * Every task id in this class is distinct. TaskGroup keys its map by these ids, so two tasks
	 * sharing an id would overwrite each other inside one group.
	 */
	public static final long REGISTER_DEVICE_TASK = 42;
	public static final long FORGET_PASSWORD_TASK = 43;
	 public static final long PENDING_NOTIFICATIONS_COUNT_TASK = 27;
	 public static final long PENDING_NOTIFICATIONS_MANAGE_TASK = 26;
	public static final long TRACK_CALL_TASK= 45;
	public static final long RESERVE_AFTER_CALL_TASK=46;
	public static final long SAVE_NOTE_TASK= 47;
	public static final long DECLINE_REFERRAL_TASK = 28;
	public static final long GET_REMINDER_INFO_TASK= 48;
	 public static final long TRACK_NOTIFICATION = 22;
	 public static final long PENDINGTIMETASK = 21;
	
	/* Login task
	 * 
	 */
	public static final long NORMAL_LOGIN_TASK = 41;
	/**
	 * App Update Checker Task
	 */
	public static final long APP_VERSION_CHECK = 25;
	
	/**
	 * Get Notification Task
	 */
	
	public static final long GET_NOTIFICATION_DETAILS_TASK = 11;
	

	public static final long SCHEDULE_REMINDER_TASK= 49;
	/**
	 * Get Client Information
	 */
	
	 public static final long REQUEST_CLIENT_INFORMATION = 23;
	 
	 /**
	  * Update status task
	  */
	 
	 public static final long AR_UPDATE_STATUS= 24;
	 
	 
	 /**
	  * Get Paged client list
	  */
	 public static final long PAGED_CLIENT_LIST_TASK= 50;
	 public static final long CLIENT_SORT_FILTER_TASK= 51;
	 public static final long URGENCY_LIST_TASK= 52;
	 public static final long CATEGORY_LIST_TASK= 53;
	 public static final long UPDATE_URGENCY_TASK= 54;
	 public static final long GET_ACTION_LIST_TASK=55;
	 public static final long UPDATE_ACTION_TASK=56;
	 public static final long TRACK_EMAIL_TASK=57;
	 public static final long GET_UPDATED_NOTES_TASK=58;
	 public static final long GET_CLIENT_PROFILE_TASK=59;
	 public static final long SCHEDULE_LEAVE_TASK=60;
	 public static final long SCHEDULE_LEAVE_STATUS_TASK=61;
	 public static final long SCHEDULE_END_LEAVE_TASK=62;
	 public static final long TRACK_SMS_TASK=63;
	 public static final long CLEAR_SCHEDULE_LEAVE_TASK=64;
	 public static final long LAST_LEAVE_SETTING_TASK=65;
	 public static final long SEARCH_CLIENT_BY_INPUT_TASK=66;
	 public static final long CHECK_RELATIONSHIP_TASK=67;
  
	/**
	 * Error codes; NONE means no error was recorded
	 */
	public static final int NONE = 0;
	/**
	 * Error codes that getErrorBundle stores under EXCEPTION_KEY; all are nonzero, so they never
	 * clash with NONE, which getException returns when no error was written.
	 */
	public static final int UNKNOWN= 0x100;
	public static final int TIME_OUT = 0x101;
	public static final int SERVICE_EXCEPTION = 0x102;
	
	/**
	 * Global switch read by DEBUG(); when true, createHttpByBundle logs every full URL and POST
	 * body, including the email and password that getLogin puts in its body.
	 */
	public static boolean DEBUG = false;
	
	
	/**
	 * The relation is stored as a Parcelable under RELATION_KEY so the result handler gets it
	 * back; relation must be non-null because its client id is read to build the body.
	 */
	public static Bundle checkRelationship(RelationInfo relation){
		Bundle b=new Bundle();
		b.putParcelable(RELATION_KEY, relation);
		return getBundle(b, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getCheckClientHttp(),
				JalvivexAgentAPI.getInstance().postCheckClient(JalvivexAgentSession.getInstance().getAgentId(),relation.getClientId())
				);
		
	}

	/**
	 * Passes null as the extra Bundle, so getBundle creates a fresh one; the agent id comes from
	 * the session, not from the caller.
	 */
	public static Bundle searchClientsByInput(String input){
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getSearchClientHttp(),
				JalvivexAgentAPI.getInstance().postSearchClientBody(JalvivexAgentSession.getInstance().getAgentId(), input)
				);
	}
	public static Bundle lastLeaveSetting(Context c) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getLeaveSettingHttp(),
				JalvivexAgentAPI.getInstance().leaveSettingPost(JalvivexAgentSession.getInstance().getAgentId())
				);
	}

	/**
	 * leaveType goes into the body unchanged together with the session agent id.
	 */
	public static Bundle clearSchedule(Context c, int leaveType) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getClearLeaveHttp(),
				JalvivexAgentAPI.getInstance().clearLeavePost(JalvivexAgentSession.getInstance().getAgentId(),leaveType)
				);
	}

	/**
	 * Sends the client id and SMS text with the session agent id; nothing extra is stored in the
	 * Bundle.
	 */
	public static Bundle trackSMS(Context c, String clientId, String sms) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getTrackSmsHttp(),
				JalvivexAgentAPI.getInstance().postTrackSms(JalvivexAgentSession.getInstance().getAgentId(),clientId,sms)
				);
	}

	public static final Bundle endScheduleLeaveStatus(Context c) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getEndLeaveHttp(),
				JalvivexAgentAPI.getInstance().endLeavePost(JalvivexAgentSession.getInstance().getAgentId())
				);
	}

	public static final Bundle getScheduleLeaveStatus(Context c) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getLeaveStatusHttp(),
				JalvivexAgentAPI.getInstance().leaveStatusPost(JalvivexAgentSession.getInstance().getAgentId())
				);
	}

	public static final Bundle getScheduleLeave(Context c, String startTime,	String endTime, String days) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getAddLeaveHttp(),
				JalvivexAgentAPI.getInstance().addLeavePost(JalvivexAgentSession.getInstance().getAgentId(),startTime,endTime,days)
				);
	}

	public static final Bundle getClientProfile(Context c, String clientId) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getClientProfileHttp(),
				JalvivexAgentAPI.getInstance().clientProfilePost(clientId, JalvivexAgentSession.getInstance().getAgentId())
				);
	}

	/**
	 * clientId and currentNoteYear go both into the POST body and into the Bundle under
	 * CLIENT_ID_KEY and CURRENT_NOTE_YEAR, so the handler knows which client and year the returned
	 * notes are for.
	 */
	public static final Bundle getUpdatedNotes(Context c, String clientId, String currentNoteYear) {
		Bundle b=new Bundle();
		b.putString(CLIENT_ID_KEY, clientId);
		b.putString(CURRENT_NOTE_YEAR, currentNoteYear);
		return getBundle(b, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getNotesHttp(),
				JalvivexAgentAPI.getInstance().notesPost(JalvivexAgentSession.getInstance().getAgentId(),clientId,currentNoteYear)
				);
	}

	public static final Bundle getUpdateAction(Context c, String clientId, int index,String note) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getUpdateActionHttp(),
				JalvivexAgentAPI.getInstance().updateActionPost(JalvivexAgentSession.getInstance().getAgentId(), clientId, index, note)
				);
	}

	/**
	 * messageType must be non-null, since toString() is called on it to build the body.
	 */
	public static final Bundle getActionList(Context c, String clientId,
			MessageType messageType) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getActionListHttp(),
				JalvivexAgentAPI.getInstance().actionListPost(JalvivexAgentSession.getInstance().getAgentId(), clientId, messageType.toString())
				);
	}

	public static final Bundle getUpdateUrgency(Context c, String clientId,
			int index, int category, String reason) {
		Bundle b=new Bundle();
		return getBundle(b, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getUpdateUrgencyHttp(),
				JalvivexAgentAPI.getInstance().updateUrgencyPost(JalvivexAgentSession.getInstance().getAgentId(), clientId, index, category, reason)
				);
	}

	/**
	 * GET tasks pass a single URL; getBundle reads only url[0] and appends the currentApp query
	 * parameter to it instead of to a body.
	 */
	public static final Bundle getUrgencyList(Context c) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_GET, JalvivexAgentAPI.getInstance().getUrgencyListHttp()
				);
	}

	public static final Bundle getCategory(Context c) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_GET, JalvivexAgentAPI.getInstance().getCategoryHttp()
				);
	}

	public static final Bundle getSortFilter(Context c) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_GET, JalvivexAgentAPI.getInstance().getSortHttp()
				);
	}

	/**
	 * Unlike most factories here, the agent id comes from the caller rather than from
	 * JalvivexAgentSession.
	 */
	public static final Bundle getPagedClientList(Context c, String agentId, int pageNum, int pageSize, int sort) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getPagedClientListHttp(),
				JalvivexAgentAPI.getInstance().getPagedClientListPost(agentId,pageNum,pageSize,sort)
				);
	}

	public static final Bundle getUnregisterDevice(String email,
			String registerId) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getUnRegisterDeviceHttp(),
				JalvivexAgentAPI.getInstance().getUnRegisterDeviceHttpPost(email,registerId)
				);
	}

	/**
	 * All arguments are handed to the API builder unchanged, including the boxed ntype and isAuto;
	 * nothing is stored in the Bundle.
	 */
	public static final Bundle getScheduleReminder(Context context,
			String agentId, String clientId, String reminderDate, String sendToEmail, String messageType, Integer ntype, Boolean isAuto, String endTime) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getScheduleReminderHttp(),
				JalvivexAgentAPI.getInstance().getScheduleReminderHttpPost(agentId, clientId, reminderDate,sendToEmail,messageType,ntype,isAuto,endTime)
				);
	}

	public static final Bundle getSaveNote(Context c, String clientId,
			String agentId, int eventCode,String note,String messageType) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getSaveNoteHttp(),
				JalvivexAgentAPI.getInstance().getSaveNoteHttpPost(clientId,agentId,eventCode,note,messageType)
				);
	}

	/**
	 * messageId and messageType are kept in the Bundle as well as the body so the handler can
	 * match the pending-time reply to its message.
	 */
	public static final Bundle getPendingTime(Context c, String messageId,
			String messageType) {
		Bundle b=new Bundle();
		b.putString(
				MESSAGE_ID_KEY, messageId);
		b.putString(
				MESSAGE_TYPE_KEY, messageType);
		return getBundle(b, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getPendingTimeHttp(),
				JalvivexAgentAPI.getInstance().getPendingTimeHttpPost(messageId, messageType)
				);
	}

	public static final Bundle getReminderInfo(Context c, String clientId,
			String agentId) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getReminderInfoHttp(),
				JalvivexAgentAPI.getInstance().getReminderInfoHttpPost(clientId,agentId)
					);
	}

	public static final Bundle getNotificationDetail(Context c, String messageId, String messageType, String clientId) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getArInformationHttp(),
				JalvivexAgentAPI.getInstance().getArInformationHttpPost(messageId, messageType, clientId));
	}

	public static final Bundle getDecline(Context c, String agentId, String clientId, String msgType) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getDeclineReferralHttp(),
				JalvivexAgentAPI.getInstance().getDeclineReferralHttpPost(agentId, clientId, msgType)
				);
	}

	/**
	 * replyStatus is stored as an int under AR_TASK_REPLY_KEY and sent as decimal text; for
	 * example, 3 is stored as 3 and posted as "3".
	 */
	public static final Bundle getARUpdate(Context c, String clientId, int replyStatus,
			String messageId, String messageType) {
		Bundle b=new Bundle();
		b.putInt(AR_TASK_REPLY_KEY, replyStatus);
		return getBundle(b, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getArUpdateStatusHttp(),
				JalvivexAgentAPI.getInstance().getArUpdateStatusHttpPost(JalvivexAgentSession.getInstance().getAgentId(), clientId, Integer.toString(replyStatus), messageId, messageType)
				);
	}

	public static final Bundle getClientList(Context c, String agentId) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getGetClientList(),
				JalvivexAgentAPI.getInstance().postGetClientList(agentId)
				);
	}

	/**
	 * messageType, messageId and notificationSource are copied into the Bundle for the handler,
	 * while client_id and agentId go only into the POST body.
	 */
	public static final Bundle getClientInfo(Context c, String messageType,String client_id, String agentId, String messageId, String notificationSource) {
		Bundle b=new Bundle();
		b.putString(
				MESSAGE_TYPE_KEY, messageType);
		b.putString(
				MESSAGE_ID_KEY, messageId);
		b.putString(
				NOTIFICATION_SOURCE_KEY,notificationSource);
		return getBundle(b, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getClientInfoHttp(),
				JalvivexAgentAPI.getInstance().getClientInfoHttpPost(messageType,client_id,agentId,messageId)
				);
	}

	public static final Bundle getReserveNotificationAfterCall(Context c, String agentId, String clientId) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getReserveNotificationHttp(),
				JalvivexAgentAPI.getInstance().postReserveNotification(agentId, clientId)
				);
	}

	public static final Bundle getTrackCall(Context c, String agentId, String clientId, String phone) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getTrackCallHttpV2(),
				JalvivexAgentAPI.getInstance().postTrackCall(agentId, clientId, phone)
				);
	}

	public static final Bundle getTrackEmail(Context c, String clientId, String agentId, String email) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getTrackEmailHttp(),
				JalvivexAgentAPI.getInstance().postTrackEmail(clientId, agentId, email)
				);
	}

	/**
	 * Stores agentId, type and addition in the Bundle, but only agentId goes into the request
	 * body.
	 */
	@Deprecated
	public final static Bundle getToken(Context context,String agentId,String type,String addition) {
		Bundle b=new Bundle();
		b.putString(
				TOKEN_AGENT_ID_KEY, agentId);
		b.putString(
				TOKEN_TYPE_KEY, type);
		b.putString(
				TOKEN_ADDITION_KEY, addition);
		return getBundle(b, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getTokenHttp(),
				JalvivexAgentAPI.getInstance().getTokenHttpPost(agentId)
				);
	}

	/**
	 * The enum status is sent as the text of its numeric getStatus() value.
	 */
	public static final Bundle getTrackingNotification(Context c, TrackStatusEnum status, String email, String messageId, String messageType, String action) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getTrackingNotificationHttp(),
				JalvivexAgentAPI.getInstance().getTrackingNotificationHttpPost(String.valueOf(status.getStatus()), email, messageId, messageType, action)
				);
	}

	/**
	 * Shares its URL with getPendingNotificationCount; the false flag passed to the body builder
	 * is the only difference between the two requests.
	 */
	public static final Bundle getPendingNotificationList(Context c) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getPendingNotificationHttp(),
				JalvivexAgentAPI.getInstance().getPendingNotificationHttpPost(JalvivexAgentSession.getInstance().getAgentId(), false)
				);
	}
	/**
	 * Same request as getPendingNotificationList, but with the flag set to true.
	 */
	public static final Bundle getPendingNotificationCount(Context c) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getPendingNotificationHttp(),
				JalvivexAgentAPI.getInstance().getPendingNotificationHttpPost(JalvivexAgentSession.getInstance().getAgentId(), true)
				);
	}

	public static final Bundle getForgotPassword(Context c, String email) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getForgetPasswordV2(),
				JalvivexAgentAPI.getInstance().postForgetPassword(email)
				);
	}


	/**
	 * Collects the registration id and email from the session and the time zone, OS name and
	 * device id from the system singleton; the email is also kept under EMAIL_KEY for the handler.
	 */
	public static final Bundle getRegisterDevice(Context c) {
		String email=JalvivexAgentSession.getInstance().getEmail();
		String registerId=JalvivexAgentSession.getInstance().getRegId();
		String timeZone=JalvivexAgentSystem.getInstance().getTimeZone();
		String osName=JalvivexAgentSystem.getInstance().getOsName();
		String deviceIdentity=JalvivexAgentSystem.getInstance().getDeviceID();
		Bundle b=new Bundle();
		b.putString(EMAIL_KEY, email);
		return getBundle(b, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getRegisterDevice(),
				JalvivexAgentAPI.getInstance().postRegisterDevice(registerId,email,timeZone,osName,deviceIdentity));
	}

	/**
	 * The login body carries the app version name and number read through the Context, plus the OS
	 * name, along with the credentials.
	 */
	public static final Bundle getLogin(Context c,String email, String password) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getLoginV2(),
				JalvivexAgentAPI.getInstance().postLoginV2(email, password,JalvivexAgentSystem.getVersionName(c),JalvivexAgentSystem.getVersionNumber(c),JalvivexAgentSystem.getInstance().getOsName())
		);
	}

	public static final Bundle getSmartLogin(Context c, String phoneNum) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getSmartLoginHttpV2(),
				JalvivexAgentAPI.getInstance().postSmartLoginV2(phoneNum,JalvivexAgentSystem.getVersionName(c),JalvivexAgentSystem.getVersionNumber(c),JalvivexAgentSystem.getInstance().getOsName())
		);
	}

	/**
	 * String.valueOf turns the session agent id into text before it goes into the version check
	 * body.
	 */
	public static final Bundle getAppVersionCheckBundle(Context c,String fullVersionName,	int versionCode, String osName) {
		return getBundle(null, SupportedHttpMothedEnum.HTTP_MOTHED_POST, JalvivexAgentAPI.getInstance().getVersionHttp(),
				JalvivexAgentAPI.getInstance().getVersionHttpPost(fullVersionName,versionCode,osName,String.valueOf(JalvivexAgentSession.getInstance().getAgentId()))
		);
	}
	
	/**
	 * url holds the URL at index 0 and, for POST, the raw body at index 1; a POST call with only
	 * one element throws ArrayIndexOutOfBoundsException. When out is non-null, its existing
	 * entries are kept and the request keys are added to it. For HTTP_MOTHED_UNKNOWN, only the
	 * method code is written.
	 */
	public final static Bundle getBundle(Bundle out,SupportedHttpMothedEnum method, String... url){
		if (out == null) {
			out = new Bundle();
		}

		// The numeric code is stored instead of the enum so createHttpByBundle can map it back
		// through valuesOfCode.
		out.putInt(METHOD_KEY, method.getCode());

		if (method == SupportedHttpMothedEnum.HTTP_MOTHED_GET) {
			// GET carries version info in the query string; POST leaves the URL untouched and
			// appends it to the body instead.
			out.putString(HTTP_URL_KEY, getUrlWithSystemInfo(url[0]));
		} else if(method == SupportedHttpMothedEnum.HTTP_MOTHED_POST) {
			out.putString(HTTP_URL_KEY, url[0]);
			out.putString(HTTP_POST_BODY_KEY, getPostWithSystemInfo(url[1]));
		}
		return out;
	}
	
	/**
	 * Checks for any '?' in the URL to choose the separator. For example, "/list" becomes
	 * "/list?currentApp=<encoded version>", and "/list?p=1" becomes "/list?p=1&currentApp=<encoded
	 * version>". A null url throws NullPointerException.
	 */
	private static String getUrlWithSystemInfo(String url){
		String out= url;
		if (out.lastIndexOf("?")>=0) {
			out += "&currentApp="+Utils.UrlEncode(JalvivexAgentSystem.getInstance().getVersionName());
		}else {
			out += "?currentApp="+Utils.UrlEncode(JalvivexAgentSystem.getInstance().getVersionName());
		}
		return out;
	}
	
	/**
	 * A null or empty body becomes just "currentApp=...", with no leading '&'. Otherwise "a=1"
	 * becomes "a=1&currentApp=...".
	 */
	private static String getPostWithSystemInfo(String postBody){
		String out;
		if (Utils.isNullOrEmpty(postBody)) {
			out= "currentApp="+Utils.UrlEncode(JalvivexAgentSystem.getInstance().getVersionName());
		}else {
			out = postBody + "&currentApp="+Utils.UrlEncode(JalvivexAgentSystem.getInstance().getVersionName());
		}
		return out;
	}

	public final static HttpRequestBase createHttpByBundle(Bundle in) throws UnsupportedEncodingException{
		// A Bundle without METHOD_KEY gives 0, which maps to HTTP_MOTHED_UNKNOWN and ends in the
		// IllegalArgumentException below.
		int code = in.getInt(METHOD_KEY);
		SupportedHttpMothedEnum method = SupportedHttpMothedEnum.valuesOfCode(code);
		
		String url = in.getString(HTTP_URL_KEY);
		// A missing URL is replaced with an empty string, so the request is still built instead of
		// failing here on null.
		if (url == null) {
			url = "";
		}
		DEBUG("Task Url", url);
		
		HttpRequestBase out = null;
		if (method == SupportedHttpMothedEnum.HTTP_MOTHED_GET) {
			out = new HttpGet(url);
			// Both GET and POST send Cache-Control: no-cache so caches do not answer with a stale
			// response.
			out.setHeader("Cache-Control", "no-cache");
		}else if (method == SupportedHttpMothedEnum.HTTP_MOTHED_POST) {
			HttpPost httpOut = new HttpPost(url);
			httpOut.setHeader("Cache-Control", "no-cache");
			
			String postBody = in.getString(HTTP_POST_BODY_KEY);
			// A missing body becomes an empty entity, so the POST is still sent with no content.
			if (postBody == null) {
				postBody = "";
			}
			DEBUG("Task Post Body", postBody);
			// The StringEntity constructor can throw UnsupportedEncodingException, which is why
			// this method declares it.
			HttpEntity postEntity = new StringEntity(postBody);
			httpOut.setEntity(postEntity);
			out = httpOut;
		}else {
			throw new IllegalArgumentException("createHttpByBundle");
		}

		return out;
	}

	/**
	 * Classifies a failure: both java.util.concurrent and socket timeouts map to TIME_OUT, Apache
	 * HttpException maps to SERVICE_EXCEPTION, and anything else maps to UNKNOWN. A null e also
	 * gives UNKNOWN, because instanceof is false for null.
	 */
	public final static Bundle getErrorBundle(Exception e){
		Bundle b = new Bundle();
		
		if (e instanceof TimeoutException || e instanceof SocketTimeoutException) {
			b.putInt(EXCEPTION_KEY, TIME_OUT);
		}else if (e instanceof HttpException) {
			b.putInt(EXCEPTION_KEY, SERVICE_EXCEPTION);
		}else {
			b.putInt(EXCEPTION_KEY, UNKNOWN);
		}
		return b;
	}
	
	/**
	 * Wraps a raw HTTP status in a new Bundle; for example, 404 is stored as HTTP_ERROR_CODE=404,
	 * and no EXCEPTION_KEY is set.
	 */
	public final static Bundle getHttpErrorCode(int errorCode){
		Bundle b = new Bundle();
		DEBUG("TASK Http Error", "Error Code:" + errorCode);
		b.putInt(HTTP_ERROR_CODE, errorCode);
		return b;
	}
	
	/**
	 * Returns NONE for a null Bundle or a Bundle without EXCEPTION_KEY, so a success Bundle reads
	 * as no error.
	 */
	public static int getException(Bundle b){
		int out = NONE;
		if (b != null) {
			out = b.getInt(EXCEPTION_KEY, NONE);
		}
		return out;
	}
	
	/**
	 * Returns 0 for a null Bundle or when no HTTP status was stored, for example on a Bundle from
	 * getErrorBundle.
	 */
	public static int getErrorHttpStatusCode(Bundle b){
		int out = 0;
		if (b != null ) {
			out = b.getInt(HTTP_ERROR_CODE, 0);
		}
		return out;
	}
	
	/**
	 * Logs only when the static DEBUG flag is true, so callers can pass messages without checking
	 * the flag themselves.
	 */
	public final static void DEBUG(String tag, String message){
		if (DEBUG) {
			Log.d(tag, message);
		}
	}
	
	/**
	 * Each constant carries the int code that getBundle stores in the Bundle; codes must stay
	 * unique for valuesOfCode to find the right constant.
	 */
	public enum SupportedHttpMothedEnum{
		HTTP_MOTHED_UNKNOWN(0),
		HTTP_MOTHED_GET(1),
		HTTP_MOTHED_POST(2);
		
		private int code;
		public int getCode() {
			return code;
		}

		private SupportedHttpMothedEnum(int code){
			this.code = code;
		}
		
		/**
		 * Scans the constants in declaration order and returns the first whose code matches; an
		 * unmatched code, for example 5, returns HTTP_MOTHED_UNKNOWN, and so does 0.
		 */
		public static SupportedHttpMothedEnum valuesOfCode(int code){
			 SupportedHttpMothedEnum out = HTTP_MOTHED_UNKNOWN;
			for (SupportedHttpMothedEnum method : values()) {
				if (method.getCode() == code) {
					out = method;
					break;
				}
			}
			
			return out;
		}
	}

	
	
	/**
	 * Operation Wrapper
	 *
	 */
	public static final class TaskInfo {
		/**
		 * The task id is boxed because it serves as the TaskGroup map key. hasExec is
		 * package-visible so TaskGroup can mark it through TaskStop and read it in isFinished.
		 */
		private Long taskId;
		private Bundle bundle;
		boolean hasExec;
		
		public TaskInfo(Long taskId, Bundle bundle) {
			this.taskId = taskId;
			this.bundle = bundle;
			this.hasExec = false;
		}

		public Bundle getBundle() {
			return bundle;
		}

		public Long getTaskId() {
			return taskId;
		}
		
	}
	
	
	
	/**
	 * Operation Wrappers
	 */
	public static final class TaskGroup <T>{
		/**
		 * groupStarted and tag are only stored and returned here; no method in the class reads
		 * them, so their meaning is set by callers.
		 */
		private boolean groupStarted;
		private T tag;
		
		
		
		
		public T getTag() {
			return tag;
		}

		public void setTag(T tag) {
			this.tag = tag;
		}

		public boolean isGroupStarted() {
			return groupStarted;
		}

		public void setGroupStarted(boolean groupStarted) {
			this.groupStarted = groupStarted;
		}

		/**
		 * A LinkedHashMap keeps tasks in constructor order, so Exec dispatches them in that order.
		 * Exec sets isRunning, and nothing in the class clears it, so a group dispatches at most
		 * once.
		 */
		private Map<Long, TaskInfo> map;
		private boolean isRunning;
		
		public boolean isRunning(){
			return isRunning;
		}
		
		/**
		 * A repeated task id replaces the earlier TaskInfo but keeps the first one's position. A
		 * null entry in infos throws NullPointerException at getTaskId.
		 */
		public TaskGroup(TaskInfo... infos ) {
			this.map = new LinkedHashMap<Long, TaskInfo>(infos.length);
			
			for (TaskInfo info : infos) {
				this.map.put(info.getTaskId(), info);
			}
			this.isRunning = false;
			groupStarted=false;
		}
		
		/**
		 * True only when every task has been marked through TaskStop; an empty group counts as
		 * finished at once.
		 */
		public boolean isFinished(){
			boolean out = true;
			
			for (TaskInfo info : map.values()) {
	
				if (!info.hasExec) {
					out = false;
					break;
				}
			}
			
			
			return out;
		}

		
		public boolean hasTask(Long operationId){
			return this.map.containsKey(operationId);
		}
		
		/**
		 * Marks the matching task as done and returns false when the id is not in this group.
		 * Stopping the same id again still returns true.
		 */
		public boolean TaskStop(Long operationId){
			boolean out = true;
			TaskInfo info = this.map.get(operationId);
			if (info != null) {
				info.hasExec= true;
			}else {
				out = false;
			}
			return out;
		}
		
		/**
		 * Sends each task's id and Bundle to MyService through ActivityDelegate.Request. Exec does
		 * not mark tasks as done, so callers must call TaskStop for each id as its result arrives
		 * before isFinished returns true.
		 */
		public void Exec(Activity context, IServiceHelper serviceHelper, long sourceId){
			
			if (!isRunning) {
				isRunning = true;
				for (TaskInfo info : map.values()) {
					
					ActivityDelegate.Request(context, serviceHelper, info.getTaskId(),info.getBundle(), MyService.class);
				}
			}
			
		}
	}
}
