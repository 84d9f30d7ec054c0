package com.jalvivex.agent.datas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;

import com.jalvivex.framework.common.ImageResizer;
import com.jalvivex.framework.common.Utils;

import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about this device and this app build: version, OS, time zone, device id, display size and
 * network. The instance is made by {@link #init(Context)} when the application starts, so worker
 * threads can read it without a Context.
 */
public class JalvivexAgentSystem
{
	private static final String DEVICE_ID_KEY = "com.jalvivex.agent.JalvivexAgentSystem.DEVICE_ID";
	private static volatile JalvivexAgentSystem instance;

	private final String deviceId;
	private final String versionName;

	private JalvivexAgentSystem(Context context)
	{
		versionName = getVersionName(context);
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (Utils.isNullOrEmpty(id))
		{
			// Without a platform id, one random id is kept for this installation.
			SharedPreferences preferences = context.getSharedPreferences(JalvivexAgentSession.StorageName, Context.MODE_PRIVATE);
			id = preferences.getString(DEVICE_ID_KEY, null);
			if (id == null)
			{
				id = UUID.randomUUID().toString();
				preferences.edit().putString(DEVICE_ID_KEY, id).commit();
			}
		}
		deviceId = id;
	}

	public static void init(Context context)
	{
		instance = new JalvivexAgentSystem(context.getApplicationContext());
	}

	public static JalvivexAgentSystem getInstance()
	{
		return instance;
	}

	public String getDeviceID()
	{
		return deviceId;
	}

	public String getOsName()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	public String getTimeZone()
	{
		return TimeZone.getDefault().getID();
	}

	public String getVersionName()
	{
		return versionName;
	}

	public static boolean checkNet(Context context)
	{
		return Utils.checkNet(context);
	}

	public static String getVersionName(Context context)
	{
		return getPackageInfo(context).versionName;
	}

	/**
	 * The versionCode of this app.
	 */
	public static int getVersionNumber(Context context)
	{
		return getPackageInfo(context).versionCode;
	}

	private static PackageInfo getPackageInfo(Context context)
	{
		try
		{
			return context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e)
		{
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Display width in pixels.
	 */
	public static int getDisplayWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Display height in pixels.
	 */
	public static int getDisplayHeight(Context context)
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
	{
		return ImageResizer.decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight);
	}
}
