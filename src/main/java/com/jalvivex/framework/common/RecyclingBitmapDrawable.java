/*
 * Counts cache references to the drawable, one up per setIsCached(true) and one down per false.
 * After each change it recycles the bitmap once the count is zero or less.
 */
package com.jalvivex.framework.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that recycles its bitmap once the memory cache no longer holds it.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable
{
	private int cacheRefCount = 0;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap)
	{
		super(res, bitmap);
	}

	public void setIsCached(boolean isCached)
	{
		synchronized (this)
		{
			if (isCached)
				cacheRefCount++;
			else
				cacheRefCount--;
		}
		// If false comes before any true, the count drops to -1 and the bitmap is recycled at
		// once.
		checkState();
	}

	private synchronized void checkState()
	{
		Bitmap bitmap = getBitmap();
		// The isRecycled check makes repeated calls harmless. A later true raises the count but
		// cannot bring the bitmap back.
		if (cacheRefCount <= 0 && bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
	}
}
