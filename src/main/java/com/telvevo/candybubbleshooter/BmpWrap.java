/*
 * Pairs a resource id with a bitmap field set later.
 */
package com.telvevo.candybubbleshooter;

import android.graphics.Bitmap;

public class BmpWrap
{
	public int id;
	public Bitmap bmp;
	public BmpWrap(int resID)
	{
		id=resID;
	}
}
