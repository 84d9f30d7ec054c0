/*
 * Turns a Serializable object into text and back. object2String writes the object with Java
 * serialization and renders the bytes as Arrays.toString output. getObjectFromString parses that
 * bracketed list back into bytes with getByte and deserializes it. Both methods log any failure
 * and return null instead of throwing.
 */
package com.jalvivex.framework.common;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class SerializeHelper
{

	public static <T extends Serializable> String object2String(T obj)
	{
		String resultvalue=null;
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try
		{
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			byte[] bOut=baos.toByteArray(); 
			// For the bytes {1, -2, 3} this gives "[1, -2, 3]", which is the exact shape getByte
			// expects.
			resultvalue=Arrays.toString(bOut);
		}
		catch (Exception e)
		{
			Log.e("SerializeHelper Error", e.getMessage(), e.getCause());
		}
		finally
		{
			try
			{
				if (oos != null)
				{
					oos.close();
				}
				if (baos != null)
				{
					baos.close();
				}
			} catch (Exception ex)
			{
				Log.e("SerializeHelper Error", ex.getMessage(), ex.getCause());
			}
		}
		return resultvalue;
	}

	public static <T extends Serializable> T  getObjectFromString(String objBody)
	{
		T obj = null;
		ObjectInputStream ois = null;

		try
		{
			byte[] bOut=getByte(objBody);
			ByteArrayInputStream bais = new ByteArrayInputStream(bOut);
			ois = new ObjectInputStream(bais);
			// Because of erasure the cast checks only Serializable here, so a wrong T fails later,
			// at the caller's assignment.
			obj = (T) ois.readObject();
		}
		catch (Exception e)
		{
			Log.e("Serializable Error", e.getMessage(), e.getCause());
		}
		finally
		{
			if (ois != null)
			{
				try
				{
					ois.close();
				} catch (Exception e)
				{
					Log.e("Serializable Error", e.getMessage(), e.getCause());
				}
			}
		}
		return obj;
	}
	
	
	private final static byte[] getByte(String objBody){
		// Drops the first and last characters (the brackets), splits on commas and trims each
		// token, so "[1, -2, 3]" becomes the bytes 1, -2 and 3.
		String temp=objBody.substring(1, objBody.length()-1);
		String[] bodybyte= temp.split(",");

		byte[] b=new byte[bodybyte.length];
		for (int i = 0, len=b.length; i < len; i++) {
			b[i]=Byte.valueOf(bodybyte[i].trim());
		}
		return b;
	}
}
