/*
 * Holds the logged-in agent's session state as one process-wide instance and mirrors it into a
 * private SharedPreferences file. Init loads every field from that file. Commit writes back the
 * profile fields, while the notification count, mask and registration values are written at once
 * by their own setters. sendIfNeedRegisterDevice decides whether to fetch a new GCM token in the
 * background or to ask MyService to register the device. It re-enters itself once a token arrives.
 * Login, notification count and token changes are published through PropertyChangeSupport to
 * registered listeners.
 */
package com.jalvivex.agent.datas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvivex.agent.R;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.common.Utils;
import com.jalvivex.framework.service.ServiceHelper;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class JalvivexAgentSession
{
	private static final String AGENT_FULL_NAME = "com.jalvivex.agent.JalvivexAgentSession.AGENT_FULL_NAME";
	private static final String AGENT_PHOTO_50_KEY = "com.jalvivex.agent.JalvivexAgentSession.AGENT_PHOTO_50_KEY";
	private static final String AGENT_PHOTO_KEY = "com.jalvivex.agent.JalvivexAgentSession.AGENT_PHOTO_KEY";
	private static final String SHOWN_MASK_KEY = "com.jalvivex.agent.JalvivexAgentSession.NEW_COACH_MASK";
	private static final String NOTIFICATION_COUNT_KEY = "com.jalvivex.agent.JalvivexAgentSession.NOTIFICATION_COUNT_KEY";
	private static final String MASK_NUM_KEY = "com.jalvivex.agent.JalvivexAgentSession.MASK_NUM";
	public static final String NOTIFICATION_COUNT_CHANGED = "com.jalvivex.agent.JalvivexAgentSession.NOTIFICATION_COUNT_CHANGED";
	public static final String SESSION_LOGIN_STATUS_CHANGED = "com.movotoagent.session_login";
	public static final String GCM_TOKEN_CHANGED = "com.movotoagent.session_gcm_token_changed";
	/**
	 * Milliseconds added to the current time in setRegistrationId to stamp when the stored GCM
	 * token must be renewed.
	 */
	private static final long EXPIRATIONTIME_VALUE = 604800000;
	public static final String StorageName = "com.movotoagent.StorageName";
	private static final String EMAIL= "com.movotoagent.session.email";
	private static final String REG_EMAIL_KEY = "com.jalvivex.agent.JalvivexAgentSession.REG_EMAIL_KEY";
	private boolean isLogin;
	private String agentId;
	private String regId;
	private String agentPhoto;
	private String agentPhoto50;
	private String agentFullName;
	private String email;
	private String regEmail;
	private boolean maskShown;
	private int maskNum;
	private static final String APPVERSION = "com.movotoagent.appVersion";
	
	private static final String GCMREGISTERID="com.movotoagent.session.GCMRegisterId";
	private static final String GCM_EXPIRATION_TIME="com.movotoagent.expirationTime";
	private int notificationCount = 0;
	/**
	 * Shared by the three firePropertyChange overloads. PropertyChangeSupport drops an event when
	 * old and new values are equal and non-null, so unchanged boolean or int values reach no
	 * listener.
	 */
	public PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	private JalvivexAgentSession()
	{
		this.isLogin=false;
		regId = null;
		notificationCount = 0;
	}

	/**
	 * @return the agentPhoto
	 */
	public String getAgentPhoto() {
		return agentPhoto;
	}

	/**
	 * @param agentPhoto the agentPhoto to set
	 */
	public void setAgentPhoto(String agentPhoto) {
		this.agentPhoto = agentPhoto;
	}

	/**
	 * @return the agentPhoto50
	 */
	public String getAgentPhoto50() {
		return agentPhoto50;
	}

	/**
	 * @param agentPhoto50 the agentPhoto50 to set
	 */
	public void setAgentPhoto50(String agentPhoto50) {
		this.agentPhoto50 = agentPhoto50;
	}

	/**
	 * @return the agentFullName
	 */
	public String getAgentFullName() {
		return agentFullName;
	}

	/**
	 * @param agentFullName the agentFullName to set
	 */
	public void setAgentFullName(String agentFullName) {
		this.agentFullName = agentFullName;
	}

	/**
	 * Written to storage at once rather than by Commit. It is compared with email in
	 * sendIfNeedRegisterDevice to decide whether the server needs a registration request.
	 */
	public synchronized void setRegEmail(Context context, String regEmail){
		this.regEmail = regEmail;
		SharedPreferences preferences = getPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(REG_EMAIL_KEY, this.regEmail);
		editor.commit();
	}

	public int getNotificationCount(){
		return this.notificationCount;
	}
	
	/**
	 * The equality check runs before clamping. For example, with a current count of 0 and a
	 * request of -3, the check passes and 0 is written again. The int event is then dropped
	 * because old and new are both 0.
	 */
	public void setNotificationCount(int notificationCount, Context context){
		if(this.notificationCount != notificationCount){
			if(notificationCount<0){
				notificationCount = 0;
			}
			int old_value = this.notificationCount;
			this.notificationCount = notificationCount;
			SharedPreferences preferences = getPreferences(context.getApplicationContext());
			preferences.edit().putInt(NOTIFICATION_COUNT_KEY, notificationCount).commit();
			firePropertyChange(NOTIFICATION_COUNT_CHANGED, old_value, notificationCount);
		}
	}
	
	/**
	 * Persisted immediately and only when changed. No event is fired.
	 */
	public void setMaskNumber(int num, Context context){
		if(maskNum != num){
			this.maskNum = num;
			SharedPreferences preferences = getPreferences(context.getApplicationContext());
			preferences.edit().putInt(MASK_NUM_KEY, num).commit();
		}
	}
	
	/**
	 * Created eagerly when the class loads, so getInstance returns this object and its null branch
	 * does not run while this field stays set.
	 */
	private static JalvivexAgentSession instance = new JalvivexAgentSession();
	public static JalvivexAgentSession getInstance()
	{
		if(instance == null)
		{
			instance = new JalvivexAgentSession();
		}
		return instance;
	}

	/**
	 * Requires a non-empty device id and email, otherwise nothing happens. With no token it
	 * registers in the background. With an expired token it first clears regEmail and the token,
	 * then registers; the cleared regEmail later differs from email, so the server request
	 * follows. With a valid token it sends the request only when email differs from regEmail.
	 */
	public void sendIfNeedRegisterDevice(Context context){
		if(!Utils.isNullOrEmpty(JalvivexAgentSystem.getInstance().getDeviceID())
			&& !Utils.isNullOrEmpty(JalvivexAgentSession.getInstance().email)){
			if(Utils.isNullOrEmpty(JalvivexAgentSession.getInstance().getRegId())){
				registerBackground(context.getApplicationContext());
			}
			else{
				if(isRegistrationExpired(context)){
					setRegEmail(context, "");
					setRegistrationId(context, "");
					registerBackground(context.getApplicationContext());
				}
				else{
					if(!JalvivexAgentSession.getInstance().email.equals(JalvivexAgentSession.getInstance().regEmail)){
						Analytics.with(context).track("registration_track",
								new Properties().putValue("agent_id", agentId)
										.putValue("device_token", regId)
										.putValue("os_type", "android")
										.putValue("os_version", JalvivexAgentSystem.getInstance().getVersionName())
										.putValue("device_identity", JalvivexAgentSystem.getInstance().getDeviceID()));
						// Queues the server-side device registration through ServiceHelper for
						// MyService, with 0L passed as the final argument.
						ServiceHelper.getInstance(context).Request(TaskId.REGISTER_DEVICE_TASK, TaskId.getRegisterDevice(context), MyService.class, 0L);
					}
				}
			}
		}
	}
	
	/**
	 * Must run before the getters are trusted, because every field keeps its constructor default
	 * until then. The token comes through getRegistrationId, so a token saved under another app
	 * version loads as empty, and the next sendIfNeedRegisterDevice fetches a new one.
	 */
	public void Init(Context context)
	{
		SharedPreferences preferences = getPreferences(context.getApplicationContext());
		this.email = preferences.getString(EMAIL, "");
		this.isLogin = preferences.getBoolean("isLogin", false);
		this.agentId = preferences.getString("AgentId", "");
		this.regId = getRegistrationId(context);
		this.regEmail = preferences.getString(REG_EMAIL_KEY, "");
		this.notificationCount = preferences.getInt(NOTIFICATION_COUNT_KEY, 0);
		this.maskShown = preferences.getBoolean(SHOWN_MASK_KEY, false);
		this.maskNum = preferences.getInt(MASK_NUM_KEY, 0);
		this.agentPhoto = preferences.getString(AGENT_PHOTO_KEY, null);
		this.agentPhoto50 = preferences.getString(AGENT_PHOTO_50_KEY, null);
		this.agentFullName = preferences.getString(AGENT_FULL_NAME, null);
		// Only a logged-in session identifies the agent to Segment, using agentId and the stored
		// email.
		if(this.isLogin)
		{
			Traits traits = new Traits(1).putEmail(email);
			Analytics.with(context).identify(this.agentId, traits, null);
		}
	}

	/**
	 * Writes only email, login flag, agent id, photos and full name. Setters of those fields
	 * change memory only, so values set without a later Commit are lost when the process ends.
	 */
	public void Commit(Context context)
	{
		SharedPreferences preferences = getPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(EMAIL, this.email);
		editor.putBoolean("isLogin", this.isLogin);
		editor.putString("AgentId", this.agentId);
		editor.putString(AGENT_PHOTO_KEY, this.agentPhoto);
		editor.putString(AGENT_PHOTO_50_KEY, this.agentPhoto50);
		editor.putString(AGENT_FULL_NAME, this.agentFullName);
		editor.commit();
	}

	/**
	 * @return the maskShown
	 */
	public boolean isMaskShown() {
		return maskShown;
	}

	/**
	 * @param maskShown the maskShown to set
	 */
	public void setMaskShown(boolean maskShown, Context context) {
		if( this.maskShown != maskShown){
			this.maskShown = maskShown;
			SharedPreferences preferences = getPreferences(context.getApplicationContext());
			preferences.edit().putBoolean(SHOWN_MASK_KEY, this.maskShown).commit();
		}
	}

	/**
	 * @return the maskNum
	 */
	public int getMaskNum() {
		return maskNum;
	}

	/**
	 * Returns "" when no token is stored, or when the app version saved with it differs from the
	 * current one. A missing version reads as Integer.MIN_VALUE for this comparison.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getPreferences(context.getApplicationContext());
		String registrationId = prefs.getString(GCMREGISTERID, "");
		if (registrationId.length() == 0) {
			registrationId = "";
			return registrationId;
		}

		// check version and update registration
		int registeredVersion = prefs.getInt(APPVERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			registrationId = "";
			return registrationId;
		}
		return registrationId;
	}	

	private SharedPreferences getPreferences(Context context){
		return context.getApplicationContext().getSharedPreferences(StorageName, Context.MODE_PRIVATE);
	}
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion(Context context) {
		return JalvivexAgentSystem.getVersionNumber(context);
	}

	/**
	 * A missing expiry reads as -1, so a token without a stored expiry always counts as expired.
	 */
	private boolean isRegistrationExpired(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		// checks if the information is not stale
		long expirationTime = prefs.getLong(GCM_EXPIRATION_TIME, -1);
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * Saves the token together with the current app version and a fresh expiry, even when the
	 * token is "". An empty old value is turned into null so that PropertyChangeSupport does not
	 * drop the event. For example, replacing "" with "" still notifies listeners.
	 */
	private void setRegistrationId(Context context, String regId){
		String oldValue = this.regId;
		final SharedPreferences prefs = getPreferences(context.getApplicationContext());
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(GCMREGISTERID, regId);
		editor.putInt(APPVERSION, appVersion);
		long expirationTime = System.currentTimeMillis() + EXPIRATIONTIME_VALUE;

		editor.putLong(GCM_EXPIRATION_TIME, expirationTime);

		editor.commit();
		this.regId = regId;
		if(Utils.isNullOrEmpty(oldValue)){
			oldValue = null;
		}
		firePropertyChange(GCM_TOKEN_CHANGED, oldValue, regId);
	}

	/**
	 * Non-null while a registration is in flight. registerBackground checks it so that only one
	 * GCM request runs at a time.
	 */
	private AsyncTask<Void, Void, String> task = null;
	private void registerBackground(final Context context) {
		// Also returns early when a token is already held. Callers that want a new token must
		// clear it first, as sendIfNeedRegisterDevice does with setRegistrationId(context, "").
		if(task != null || !Utils.isNullOrEmpty(getRegId())){
			return;
		}
		final String senderId = context.getResources().getString(R.string.gcm_sendId);
		task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String regId = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					if(gcm != null){
						regId = gcm.register(senderId);
					}
				} catch (Exception ex) {
					Log.e(JalvivexAgentSession.class.getName(), ex.getMessage(), ex);
				}
				return regId;
			}

			@Override
			protected void onPostExecute(String regId) {
				setRegistrationId(context, regId);
				task = null;
				if(!Utils.isNullOrEmpty(regId)){
					sendIfNeedRegisterDevice(context);
				}
			}

		};
		task.execute();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRegId() {
		return regId;
	}

	public boolean isLogin()
	{
		return isLogin;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	/**
	 * Changes memory and notifies listeners, but the flag reaches storage only through Commit.
	 */
	public void setLogin(boolean isLogin)
	{
		boolean oldLogin = this.isLogin;
		this.isLogin = isLogin;
		firePropertyChange(SESSION_LOGIN_STATUS_CHANGED, oldLogin, isLogin);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		listeners.addPropertyChangeListener(listener);
	}

	/**
	 * Logs the current login flag for every boolean event, whatever the property name.
	 */
	public void firePropertyChange(String propertyName, boolean oldValue,
			boolean newValue) {
		Log.w("Login state changed", String.valueOf(isLogin));
		listeners.firePropertyChange(propertyName, oldValue, newValue);
	}
	
	public void firePropertyChange(String propertyName, int oldValue,
			int newValue) {
		listeners.firePropertyChange(propertyName, oldValue, newValue);
	}
	
	public void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		listeners.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		listeners.removePropertyChangeListener(listener);
	}
}
