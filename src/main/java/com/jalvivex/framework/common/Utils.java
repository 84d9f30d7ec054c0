package com.jalvivex.framework.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Framework helpers: strings, form encoding, the network check, file sizes and platform levels.
 */
public class Utils
{

	/**
	 * True for null or "". The text "null" is not empty here; Convert.filterDisplay handles it.
	 */
	public static boolean isNullOrEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	/**
	 * Encodes UTF-8 form data, e.g. "a b&c" becomes "a+b%26c". A null str throws
	 * NullPointerException.
	 */
	public static final String UrlEncode(String str)
	{
		try
		{
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * For values put raw into a form body: null becomes "", anything else is unchanged.
	 */
	public static String ToString(String str)
	{
		return str == null ? "" : str;
	}

	/**
	 * True when the active network is connected or connecting.
	 */
	public static boolean checkNet(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Bytes of a file, or of everything under a directory.
	 */
	public static long getSize(File file)
	{
		if (file == null || !file.exists())
			return 0;
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				size += getSize(child);
		}
		return size;
	}

	public static boolean hasFroyo()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasGingerbread()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * API 18, the level of StatFs.getBlockSizeLong, which it guards.
	 */
	public static boolean hasJellyBeanMR2()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean hasKitKat()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
