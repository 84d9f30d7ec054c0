/*
 * Tracks whether the installed version is current and keeps that verdict in the "AppUpdateInfo"
 * shared preferences. init loads the saved version, status, message and timestamps, and resets
 * them when the installed version number differs from the stored one. onResume registers a
 * receiver for the version-check broadcast. It then either calls checkIfNeedPop at once, when the
 * last result is younger than update_interval, or asks ServiceHelper to run the version-check
 * task. The receiver saves the new result and calls checkIfNeedPop. The caller must hand the
 * returned receiver to onPause.
 */
package com.jalvivex.agent.commons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalvivex.agent.datas.JalvivexAgentSystem;
import com.jalvivex.agent.enumtype.AppStatusEnum;
import com.jalvivex.agent.model.VersionModel;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.service.ServiceHelper;

public final class AppVersionCheck {
	/**
	 * Read only in init, so it must be set before the first getInstance call to change the
	 * intervals.
	 */
	public static boolean isTest = false;
	/**
	 * One day in milliseconds; the test value is 20 seconds.
	 */
	private final static long UPDATE_INTERVAL = 86400000L;
	private final static long TEST_UPDATE_INTERVAL = 20000;
	/**
	 * Exposed only through getCheck_interval; the test value is 10 seconds.
	 */
	private final static long CHECK_INTERVAL = 86400000L;
	private final static long TEST_CHECK_INTERVAL = 10000;
	static final String APP_STATUS = "APP_STATUS";
	static final String MESSAGE = "APP_UPDATE_MSG";
	public final static String Category = "com.jalvivex.agent.checkVersion";
	public static final String ACTION = "com.jalvivex.agent.checkVersion.SEND";
	public static final String VERSION_MODEL = "com.jalvivex.agent.checkVersion.VERION_MODE";
	static final String TAG = "com.jalvivex.agent.common.AppVersionCheck";
	static final String LASTUPDATEDTIMESPAN_KEY = "LASTUPDATEDTIMESPAN_KEY";
	static final String LAST_APP_VERSION = "LAST_APP_VERSION";
	static final String LAST_SUGGESTED_POPUP_KEY = "LAST_SUGGESTED_KEY";
	private int lastVersion;
	private long lastUpdatedTimespan;
	private long lastPopTimespan;
	private long update_interval;
	private long check_interval;
	private String msg;
	private AppStatusEnum status;
	private static AppVersionCheck instance;
	private Context context;

	public int getLastVersion() {
		return lastVersion;
	}

	public AppStatusEnum getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public long getLastPopTimespan() {
		return lastPopTimespan;
	}

	public long getCheck_interval() {
		return check_interval;
	}

	private AppVersionCheck(Context context) {
		this.context = context.getApplicationContext();
		init();
	}

	public static AppVersionCheck getInstance(Context context) {
		if (instance == null) {
			synchronized (context.getApplicationContext()) {
				if (instance == null) {
					instance = new AppVersionCheck(context);
				}
			}
		}
		return instance;
	}

	private void init() {
		SharedPreferences sp = getSharedPreferences(context);
		// Defaults to the installed version number, so a fresh install does not trigger the reset
		// below.
		lastVersion = sp.getInt(LAST_APP_VERSION,
				JalvivexAgentSystem.getVersionNumber(context));
		lastUpdatedTimespan = sp.getLong(LASTUPDATEDTIMESPAN_KEY, 0);
		status = AppStatusEnum.valuesOfCode(sp.getInt(APP_STATUS,
				AppStatusEnum.NEWEST.getCode()));
		msg = sp.getString(MESSAGE, "");
		lastPopTimespan = sp.getLong(LAST_SUGGESTED_POPUP_KEY, 0);

		// A stored version that differs from the installed one means the saved result describes
		// another build. It is cleared and written back.
		if (lastVersion != JalvivexAgentSystem.getVersionNumber(context)) {
			lastUpdatedTimespan = 0;
			lastVersion = JalvivexAgentSystem.getVersionNumber(context);
			status = AppStatusEnum.NEWEST;
			msg = "";
			lastPopTimespan = 0;
			commitAll();
		}

		if (isTest) {
			update_interval = TEST_UPDATE_INTERVAL;
			check_interval = TEST_CHECK_INTERVAL;
		} else {
			update_interval = UPDATE_INTERVAL;
			check_interval = CHECK_INTERVAL;
		}
	}

	/**
	 * Writes every cached field in one commit, so the stored values stay in step with the fields.
	 */
	private synchronized void commitAll() {
		SharedPreferences.Editor editor = getSharedPreferences(this.context).edit();
		editor.putInt(LAST_APP_VERSION, lastVersion);
		editor.putInt(APP_STATUS, status.getCode());
		editor.putString(MESSAGE, msg);
		editor.putLong(LASTUPDATEDTIMESPAN_KEY, lastUpdatedTimespan);
		editor.putLong(LAST_SUGGESTED_POPUP_KEY, lastPopTimespan);
		editor.commit();
	}

	public final BroadcastReceiver onResume(Activity activity,
			IVersionCheckInterface versionhelper) {
		// Reloads if the installed version changed while this instance was alive.
		if (JalvivexAgentSystem.getVersionNumber(context) != lastVersion) {
			init();
		}

		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver holds versionhelper, so it must be unregistered in onPause.
				VersionModel model = intent.getParcelableExtra(VERSION_MODEL);
				if (model != null) {
					lastUpdatedTimespan = System.currentTimeMillis();
					status = model.getStatus();
					msg = model.getMsg();
					// Any result other than NEWEST resets the last popup time, so a popup time
					// from an earlier result does not carry over.
					if (status != AppStatusEnum.NEWEST)
						lastPopTimespan = 0;
					commitAll();
					versionhelper.checkIfNeedPop();
				}
			}
		};

		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(ACTION);
		myFilter.addCategory(Category);
		activity.registerReceiver(receiver, myFilter);

		// Example: with a one-day interval, a result saved 3 hours ago skips the request. A stored
		// time of 0 means no check has been made yet.
		long timespan = System.currentTimeMillis();
		if (lastUpdatedTimespan != 0
				&& (timespan - lastUpdatedTimespan < update_interval)) {
			versionhelper.checkIfNeedPop();
		} else {
			// Without a network connection nothing is requested and checkIfNeedPop is not called
			// on this resume.
			if (JalvivexAgentSystem.checkNet(context)) {
				ServiceHelper.getInstance(context).Request(
						TaskId.APP_VERSION_CHECK,
						TaskId.getAppVersionCheckBundle(activity,
								JalvivexAgentSystem.getVersionName(context),
								JalvivexAgentSystem.getVersionNumber(context),
								JalvivexAgentSystem.getInstance().getOsName()),
						MyService.class, 0);
			}
		}
		return receiver;
	}

	public final void onPause(Activity activity, BroadcastReceiver receiver) {
		if (receiver != null)
			activity.unregisterReceiver(receiver);
	}

	/**
	 * Records now as the popup time and commits only that key.
	 */
	public synchronized void commitLastPop() {
		SharedPreferences.Editor editor = getSharedPreferences(context.getApplicationContext())
				.edit();
		lastPopTimespan = System.currentTimeMillis();
		editor.putLong(LAST_SUGGESTED_POPUP_KEY, lastPopTimespan);
		editor.commit();
	}

	private SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("AppUpdateInfo",
				Context.MODE_PRIVATE);
	}

	/**
	 * Opens the store app through a market URI, and falls back to the web page when no activity
	 * handles it.
	 */
	public static void gotoGooglePlay(Activity activity) {
		String appPackageName = activity.getApplicationContext()
				.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
	}

	public interface IVersionCheckInterface {
		public void checkIfNeedPop();
	}
}
