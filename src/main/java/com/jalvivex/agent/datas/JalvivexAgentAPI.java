/*
 * Holds the URL of each server call the agent app makes and builds form-encoded request bodies for
 * them. A single instance is created eagerly when the class loads, and its constructor fills the
 * endpoint fields from a base URL and the static page URLs from a fixed host. Each endpoint has a
 * getter for its URL, and most also have a method that builds the matching body as "key=value"
 * pairs joined by "&". Some values go through UrlEncode and others are inserted as given, so the
 * latter must not contain "&" or "=". The private URL fields are written only during construction.
 */
package com.jalvivex.agent.datas;

import com.jalvivex.framework.common.Utils;


public class JalvivexAgentAPI {

	/**
	 * Public and static, so any code can read or replace it; the constructor sets it, and the page
	 * URLs in updateUrl and clientAllHttp are built from it.
	 */
	public static String jalvivexUrl = "";
	/**
	 * Format string with two %s, filled in order with a user id and a sid, e.g.
	 * String.format(updateUrl, "42", "abc") gives ".../agent/userdetail.aspx?userid=42&sid=abc".
	 */
	public static String updateUrl = "";
	/**
	 * Must stay below jalvivexUrl and updateUrl. Static initializers run in textual order, so their
	 * "" assignments run first and the constructor then overwrites them. If this line moved above
	 * them, both fields would be reset to "" after construction.
	 */
	private static JalvivexAgentAPI instance = new JalvivexAgentAPI();

	/**
	 * Runs once, for the static instance; endpoints are built from the base URL first, then the
	 * page URLs from the fixed host.
	 */
	private JalvivexAgentAPI() {
		// The system property jalvivex.api.url points the app at another server, e.g. a local one.
		UpdateURL(System.getProperty("jalvivex.api.url", "https://api.agentapp.example/"));
		// The host for the page URLs is fixed and does not follow the system property.
		jalvivexUrl = "https://mobile.agentapp.example/";
		updateUrl = jalvivexUrl + "agent/userdetail.aspx?userid=%s&sid=%s";
		// Keeps one %s, later filled with a token by gotoJalvivex or getViewAllClient.
		clientAllHttp = jalvivexUrl + "agent/clientadmin.aspx?sid=%s";
	}

	/**
	 * Every endpoint is baseUrl plus a relative path, so baseUrl must end with "/". clientAllHttp
	 * is not rebuilt here; it comes from jalvivexUrl.
	 */
	private void UpdateURL(String baseUrl) {

		_baseHttp = baseUrl;
		// unRegisterDevice for unregister the device in a specified agent
		// account.
		unRegisterDeviceHttp = _baseHttp + "services/agentappapi/unregister";
		savenoteHttp = _baseHttp + "services/agentappapi/update/action/v2";
		getReminderInfoHttp = _baseHttp + "services/agentappapi/get/reminder/status/v2";
        scheduleReminderHttp = _baseHttp + "services/agentappapi/add/reminder/v2";
		tokenHttp =  _baseHttp + "services/agentappapi/get/token/v2";
		pendingTimeHttp = _baseHttp + "services/agentappapi/get/pendingtime";
		trackingNotificationHttp = _baseHttp
				+ "services/agentappapi/track/notification/time";
		clientInfoHttp = _baseHttp
				+ "services/agentappapi/get/client/information";
		arUpdateStatusHttp = _baseHttp
				+ "services/agentappapi/update/ar/status";
		arInformationHttp = _baseHttp
				+ "services/agentappapi/get/ar/notification";
		versionHttp = _baseHttp
				+ "services/agentappapi/check/agentapp/update";
		pendingNotificationHttp = _baseHttp +
				"services/agentappapi/get/pending/notification";
		declineReferralHttp = _baseHttp
				+ "services/agentappapi/rerefer/client";

		// Both login endpoints and their body builders are v2; postSmartLoginV2 sends a phone and
		// postLoginV2 an email and password.
		smartLoginHttpV2 = _baseHttp + "services/agentappapi/smartlogin/v2";
		loginV2 = _baseHttp + "services/agentappapi/login/v2";

		registerDevice = _baseHttp
				+ "services/agentappapi/register/device";
		forgetPasswordV2 = _baseHttp
				+ "services/agentappapi/forgetpwd/v2";

		getClientList = _baseHttp
				+ "services/agentappapi/get/client/list";

		trackCallHttpV2 = _baseHttp
				+ "services/agentappapi/track/calls/v2";

		trackEmailHttp = _baseHttp
				+ "services/agentappapi/track/email";

		reserveNotificationHttp = _baseHttp
				+ "services/agentappapi/reserve/aftercall/notification";
		pagedClientListHttp = _baseHttp +
				"services/agentappapi/get/clientlist";
		sortHttp = _baseHttp +
				"services/agentappapi/get/sortoptions/v2";
		urgencyListHttp = _baseHttp +
				"services/agentappapi/get/urgency/v2";
		categoryHttp =_baseHttp +
				"services/agentappapi/get/rtmcategory/v2";
		updateUrgencyHttp = _baseHttp +
				"services/agentappapi/update/urgency";
		actionListHttp =_baseHttp +
				"services/agentappapi/get/action/v2";
		updateActionHttp = _baseHttp +
				"services/agentappapi/update/event";
		notesHttp = _baseHttp +
				"services/agentappapi/get/notes";
		clientProfileHttp = _baseHttp +
				"services/agentappapi/get/clientprofile";
		addLeaveHttp = _baseHttp +
				"services/agentappapi/add/leave";

		leaveStatusHttp = _baseHttp +
				"services/agentappapi/get/leave/status";
		endLeaveHttp = _baseHttp +
				"services/agentappapi/end/leave";
		trackSmsHttp = _baseHttp
                + "services/agentappapi/track/sms";
		clearLeaveHttp = _baseHttp +
				"services/agentappapi/cancel/leave";
		leaveSettingHttp = _baseHttp +
				"services/agentappapi/get/last/leaves";
		searchClientHttp = _baseHttp +
				"services/agentappapi/getbyname/clientlist";
        checkClientHttp =_baseHttp +
                "services/agentappapi/get/relation";
	}

	public String getCheckClientHttp() {
		return checkClientHttp;
	}

	/**
	 * Both ids are inserted as given, without encoding.
	 */
	public String postCheckClient(String agentid , String clientId) {
		return String.format("agentid=%s&clientid=%s", agentid , clientId);
	}

	public String getSearchClientHttp() {
		return searchClientHttp;
	}

	/**
	 * Only the search text is encoded, so a term with spaces or "&" stays one value; agentid goes
	 * in as given.
	 */
	public String postSearchClientBody(String agentid , String input) {
		return String.format("agentid=%s&input=%s" , agentid ,
				UrlEncode(input));
	}

	public String getLeaveSettingHttp() {
		return leaveSettingHttp;
	}

	public String leaveSettingPost(String agentId) {
		return String.format("agentid=%s" , agentId);
	}

	public String getClearLeaveHttp() {
		return clearLeaveHttp;
	}
	public String clearLeavePost(String agentId , int leaveType) {
		// %d formats the int directly, e.g. agentId "5" and leaveType 2 give
		// "agentid=5&leavetype=2".
		return String.format("agentid=%s&leavetype=%d" , agentId , leaveType);
	}
	public String getTrackSmsHttp() {
		return this.trackSmsHttp;
	}
	public String postTrackSms(String agentId, String clientId , String sms) {
		// The sms text goes in as given, so a message containing "&" or "=" would split into extra
		// pairs.
		return String.format(
				"agentid=%s&clientid=%s&sms=%s",
				agentId,
				clientId , sms);
	}
	public String getEndLeaveHttp() {
		return endLeaveHttp;
	}

	public String endLeavePost(String agentId) {
		return String.format("agentid=%s" , agentId);
	}
	public String getLeaveStatusHttp() {
		return leaveStatusHttp;
	}

	public String leaveStatusPost(String agentId) {
		return String.format("agentid=%s" , agentId);
	}

	public String getAddLeaveHttp() {
		return addLeaveHttp;
	}
	public String addLeavePost(String agentId, String startTime,String endTime,String days) {
		// Start and end times are encoded, but days goes in as given.
		return String.format(
				"agentid=%s&starttime=%s&endtime=%s&days=%s",
				agentId,
				Utils.UrlEncode(startTime),
				Utils.UrlEncode(endTime),
				days);
	}


	public String getClientProfileHttp() {
		return clientProfileHttp;
	}

	public String clientProfilePost(String clientId , String agentid) {
		return String.format("clientid=%s&agentid=%s" , clientId , agentid);
	}

	public String getNotesHttp() {
		return notesHttp;
	}
	public String notesPost(String agentId,String clientId , String year) {
		// The year key is always sent; its value is appended, unencoded, only when
		// Utils.isNullOrEmpty(year) is false, otherwise the key is left empty, e.g.
		// "agentid=1&clientid=2&year=".
		String body = String.format("agentid=%s&clientid=%s&year=" ,agentId , clientId );
		if(!Utils.isNullOrEmpty(year))
			body += year;
		return  body;
	}

	public String getUpdateActionHttp() {
		return updateActionHttp;
	}
	public String updateActionPost(String agentId, String clientId , int index	, String note) {
		// Gives e.g. "agentid=1&clientid=2&index=3&note=". The note is appended only when
		// non-empty and is encoded.
		String body = String.format("agentid=%s&clientid=%s&index=%d",
				agentId,
				clientId ,index ) + "&note=";
		if(!Utils.isNullOrEmpty(note))
			body += UrlEncode(note);
		return body;
	}

	public String getActionListHttp() {
		return actionListHttp;
	}

	public String actionListPost(String agentid , String clientId , String messageType) {
		return String.format("agentid=%s&clientid=%s&messagetype=%s" , agentid , clientId , messageType);
	}

	public String getUpdateUrgencyHttp() {
		return updateUrgencyHttp;
	}

	public String updateUrgencyPost(String agentId , String clientId , int index , int category , String reason) {
		// The reason text is encoded; index and category are ints formatted with %d.
		return String.format("agentid=%s&clientid=%s&index=%d&category=%d&reason=%s" ,
				agentId , clientId , index , category , UrlEncode(reason));
	}

	public String getCategoryHttp() {
		return categoryHttp;
	}
	public String getUrgencyListHttp() {
		return urgencyListHttp;
	}

	public String getSortHttp() {
		return sortHttp;
	}

	public String getPagedClientListHttp() {
		return pagedClientListHttp;
	}

	public String getPagedClientListPost(String agentId , int pageNum , int pageSize , int sortIndex) {
		// Example: agentId "9", page 1, size 20, sort 0 give "agentid=9&page=1&size=20&sort=0".
		return String.format("agentid=%s&page=%d&size=%d&sort=%d" , agentId , pageNum , pageSize , sortIndex);
	}

	public String getReserveNotificationHttp() {
		return reserveNotificationHttp;
	}

	public String postReserveNotification(String agentId , String clientId) {
		return  String.format("agentid=%s&clientid=%s", agentId,
				clientId);
	}

	public String getClientDetailPost(String agentId , String clientId , String year) {
		// Unlike notesPost, year has no empty check: %s writes a null year as "null", giving
		// "...&year=null".
		return   String.format("agentid=%s&clientid=%s&year=%s" , agentId , clientId , year);
	}

	public String getTrackCallHttpV2() {
		return trackCallHttpV2;
	}
	public String getTrackEmailHttp() {
		return trackEmailHttp;
	}

	public String postTrackCall(String agentid , String clientId , String phone) {
		// Only the phone is encoded, so characters such as "+" or spaces in it survive as one
		// value.
		return String.format("agentid=%s&clientid=%s&phone=%s",
				agentid,
				clientId,
				Utils.UrlEncode(phone));
	}
	/**
	 * Takes clientId first, unlike postTrackCall, which takes the agent id first, so check the
	 * argument order at each call.
	 */
	public String postTrackEmail(String clientId , String agentId , String email)
	{
		return String.format("clientid=%s&agentid=%s&email=%s" ,
				clientId,
				agentId,
				Utils.UrlEncode(email));
	}
	public String getGetClientList() {
		return getClientList;
	}
	public String postGetClientList(String agentId) {
		// gettype is always the fixed value l7d.
		return String.format("agentid=%s&gettype=l7d", agentId);
	}
	public String getForgetPasswordV2() {
		return forgetPasswordV2;
	}

	public String postForgetPassword(String email) {
		// A null email gives the body "email=" instead of passing null to UrlEncode.
		return String.format("email=%s", (email == null ? "" : Utils.UrlEncode(email)));
	}

	public String getRegisterDevice() {
		return registerDevice;
	}
	public String postRegisterDevice(String devicetoken , String email ,
			String timezone , String osname ,String deviceidentity) {
		// ostype is fixed at 2 here, while the login and version bodies send 0; the token and
		// device identity go through Utils.ToString, not UrlEncode, and the body puts email first
		// although the arguments start with the token.
		return  String.format("email=%s&devicetoken=%s&ostype=2&timezone=%s&osname=%s&deviceidentity=%s",
				Utils.UrlEncode(email ),
				Utils.ToString(devicetoken),
				UrlEncode(timezone),
				UrlEncode(osname),
				Utils.ToString(deviceidentity));
	}

	public String getLoginV2() {
		return loginV2;
	}

	public String postLoginV2(String email, String password , String versionName , int versionCode , String osName) {
		// versionCode goes in through String.valueOf, e.g. 12 gives "appversion=12"; email,
		// password, version name and OS name are encoded.
		return  String.format("email=%s&pwd=%s&appversionname=%s&appversion=%s&osversion=%s&ostype=0",
				Utils.UrlEncode(email) ,
				Utils.UrlEncode(password) ,
				Utils.UrlEncode(versionName) ,
				String.valueOf(versionCode) ,
				Utils.UrlEncode(osName));
	}
	public String getSmartLoginHttpV2() {
		return smartLoginHttpV2;
	}
	public String postSmartLoginV2(String phone , String versionName , int versionCode , String osName) {
		// A null phone becomes an empty value; a non-null phone goes in as given.
		return String.format("phone=%s&appversionname=%s&appversion=%s&osversion=%s&ostype=0", phone == null ? "" : phone ,
				Utils.UrlEncode(versionName) ,
				String.valueOf(versionCode) ,
				Utils.UrlEncode(osName));
	}
	public String gotoJalvivex( String token) {
		// Fills the token into clientAllHttp without encoding, whereas getViewAllClient encodes it
		// first, e.g. token "t1" gives ".../agent/clientadmin.aspx?sid=t1".
		return String.format(clientAllHttp , token);
	}

	public String getDeclineReferralHttp() {
		return declineReferralHttp;
	}
	public String getDeclineReferralHttpPost(String agentId , String clientId , String msgtype) {
		return String.format("agentid=%s&clientid=%s&messagetype=%s" ,
				agentId,
				clientId,
				msgtype);
	}

	public String getPendingNotificationHttp() {
		return pendingNotificationHttp;
	}
	public String getPendingNotificationHttpPost(String agentId , boolean countOnly) {
		// The flag is sent as "1" for true and "0" for false.
		return String.format("agentid=%s&countonly=%s",
				agentId,
				countOnly ? "1" : "0");
	}
	public String getViewAllClient(String token) {

		return String.format(clientAllHttp , Utils.UrlEncode(token));
	}
	public String getVersionHttp() {
		return versionHttp;
	}
	public String getVersionHttpPost(String versionName , int versionCode , String osName , String agentId) {
		return String.format(
				"appversionname=%s&appversion=%s&osversion=%s&agentid=%s&ostype=0", Utils
				.UrlEncode(versionName), String.valueOf(versionCode), Utils
				.UrlEncode(osName), Utils.UrlEncode(agentId));
	}
	public String getPendingTimeHttp() {
		return pendingTimeHttp;
	}

	public String getPendingTimeHttpPost(String messageid , String msgtype) {
		return String.format("messageid=%s&messagetype=%s",
				Utils.UrlEncode(messageid),
				Utils.UrlEncode(msgtype));
	}

	public String getTrackingNotificationHttp() {
		return trackingNotificationHttp;
	}

	public String getTrackingNotificationHttpPost(String status , String email
			, String messageid , String messagetype , String action) {

		// Only action is mapped from null to empty before encoding; the other four are passed to
		// UrlEncode as received.
		action = action == null ? "" : action;

		return String.format("status=%s&email=%s&messageid=%s&messagetype=%s&action=%s",
				Utils.UrlEncode(status),
				Utils.UrlEncode(email),
				Utils.UrlEncode(messageid)
				, Utils.UrlEncode(messagetype)
				, Utils.UrlEncode(action));
	}

	public String getClientInfoHttp() {
		return clientInfoHttp;
	}

	public String getClientInfoHttpPost(String messagetype , String clientid , String agentid , String messageid) {
		return String.format("messagetype=%s&clientid=%s&agentid=%s&messageid=%s",
				Utils.UrlEncode(messagetype),
				Utils.UrlEncode(clientid),
				Utils.UrlEncode(agentid),
				Utils.UrlEncode(messageid));
	}

	public String getArUpdateStatusHttp() {
		return arUpdateStatusHttp;
	}

	public String getArUpdateStatusHttpPost(String agentid , String clientid ,
			String replystatus , String messageid , String messageType) {
		// agentid and clientid go in as given; the reply status, message id and message type are
		// encoded.
		return String.format("agentid=%s&clientid=%s&replystatus=%s&messageid=%s&messagetype=%s",
				agentid,
				clientid,
				Utils.UrlEncode(replystatus),
				Utils.UrlEncode(messageid) , Utils.UrlEncode(messageType));
	}

	public String getArInformationHttp() {
		return arInformationHttp;
	}

	public String getArInformationHttpPost(String messageId , String messageType , String clientId) {
		return String.format("messageid=%s&messagetype=%s&clientid=%s",
				Utils.UrlEncode(messageId),
				Utils.UrlEncode(messageType),
				Utils.UrlEncode(clientId));

	}

	/**
	 * The instance is built during class initialization, so this returns the same object on every
	 * call.
	 */
	public static JalvivexAgentAPI getInstance() {
		return instance;
	}

	/**
	 * Same as Utils.UrlEncode, e.g. "a b&c" becomes "a+b%26c". A null str throws
	 * NullPointerException, which is not caught.
	 */
	public static final String UrlEncode(String str) {
		return Utils.UrlEncode(str);
	}

	/**
	 * The base URL that every endpoint in UpdateURL is built from; it must end with "/".
	 */
	private String _baseHttp;
	private String savenoteHttp;

	private String getReminderInfoHttp;

	private String scheduleReminderHttp;

	/**
	 * Still built in UpdateURL and returned by getTokenHttp, but marked deprecated together with
	 * its body builder.
	 */
	@Deprecated
	private String tokenHttp;

	private String pendingTimeHttp;

	private String trackingNotificationHttp;


	private String clientInfoHttp;


	private String arUpdateStatusHttp;


	private String arInformationHttp;

	private String unRegisterDeviceHttp;

	private String versionHttp;

	private String pendingNotificationHttp;

	private String declineReferralHttp;

	/**
	 * Unlike the other fields, this is built from jalvivexUrl and holds a %s placeholder, so it
	 * must be passed through String.format before use.
	 */
	private String clientAllHttp;

	private String smartLoginHttpV2;
	private String loginV2;

	private String registerDevice;

	private String forgetPasswordV2;


	private String getClientList;

	private String trackCallHttpV2;

	private String trackEmailHttp;

	private String reserveNotificationHttp;

	private String pagedClientListHttp;

	private String sortHttp;

	private String urgencyListHttp;

	private String categoryHttp;

	private String updateUrgencyHttp;

	private String actionListHttp;

	private String updateActionHttp;

	private String notesHttp;

	private String clientProfileHttp;

	private String addLeaveHttp;

	private String leaveStatusHttp;

	private String endLeaveHttp;

	private String trackSmsHttp;

	private String clearLeaveHttp;

	private String leaveSettingHttp;

	private String searchClientHttp;

    private String checkClientHttp;

	@Deprecated
	public String getTokenHttp() {
		return tokenHttp;
	}
	@Deprecated
	public String getTokenHttpPost(String agentId) {
		// Built by concatenation, so a null agentId gives "agentid=null".
		return "agentid=" + agentId;
	}

	public String getRegisterDeviceByPhoneHttpPost(String phone,
			String registerId , String timeZone , String osName,String deviceidentity){
		// Same layout and fixed ostype=2 as postRegisterDevice, with a phone key in place of
		// email; phone and token go through Utils.ToString, not UrlEncode.
		return  String.format("phone=%s&devicetoken=%s&ostype=2&timezone=%s&osname=%s&deviceidentity=%s",
				Utils.ToString(phone),
				Utils.ToString(registerId),
				UrlEncode(timeZone),
				UrlEncode(osName),
				Utils.ToString(deviceidentity));
	}

	public String getUnRegisterDeviceHttp() {
		return unRegisterDeviceHttp;
	}

	public String getUnRegisterDeviceHttpPost(String email , String devicetoken) {
		// ostype=2 matches the value sent when the device is registered.
		return String.format("email=%s&devicetoken=%s&ostype=2",
				Utils.ToString(email),
				Utils.ToString(devicetoken));
	}

	public String getSaveNoteHttp() {
		return savenoteHttp;
	}

	public String getSaveNoteHttpPost(String clientid, String agentid, int eventCode, String note, String messageType) {
		// eventCode is turned into a string first and then written with %s, e.g. 3 gives
		// "eventcode=3".
		return String.format("clientid=%s&agentid=%s&eventcode=%s&note=%s&messagetype=%s",
				clientid, agentid, String.valueOf(eventCode), Utils.UrlEncode(note), Utils.UrlEncode(messageType));
	}

	public String getReminderInfoHttp() {
		return getReminderInfoHttp;
	}

	public String getReminderInfoHttpPost(String clientId, String agentId) {
		return String.format("clientid=%s&agentid=%s", clientId, agentId);
	}
    public String getScheduleReminderHttp() {
        return this.scheduleReminderHttp;
    }

    public String getScheduleReminderHttpPost(String agentid, String clientid, String reminderdate,
                                              String sendToEmail, String messageType,
											  Integer nType, Boolean isauto , String endtime) {

        // The agent flag is "1" only when an email is given and "0" when it is null or empty, per
        // Utils.isNullOrEmpty.
        String sendtoAgent = Utils.isNullOrEmpty(sendToEmail)? "0" : "1";
        // remindercontent is always empty and remindertype always "0"; sendtoemail goes in as
        // given, while the date and message type are encoded.
        String body = String.format("agentid=%s&clientid=%s&remindercontent=%s&reminderdate=" +
                "%s&remindertype=%s&sendtoagent=%s&sendtoemail=%s&messagetype=%s",
                agentid, clientid, ""
                , Utils.UrlEncode(reminderdate), "0", sendtoAgent,
                Utils.isNullOrEmpty(sendToEmail) ? "" : sendToEmail , Utils.UrlEncode(messageType));

		// Optional pairs follow the fixed ones: ntype only when nType is non-null, isauto always,
		// endtime only when non-null, e.g. nType 3, isauto null and endtime null add
		// "&ntype=3&isauto=0".
		if(nType != null) {
			body += "&ntype=" + nType;
		}
		String auto = "0";
		// The null check comes first because unboxing a null Boolean would throw; null is sent as
		// "0".
		if(isauto != null && isauto) {
			auto = "1";
		}
		body += "&isauto=" + auto;
		if(endtime != null) {
			body += "&endtime=" + Utils.UrlEncode(endtime);
		}
        return body;
    }
}
