/*
 * Reports whether the device has an active network that is connected; no active network counts as
 * offline.
 */
package com.telvevo.candybubbleshooter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils
{
	public static boolean haveNetworkConnection(Context context)
	{
		NetworkInfo info=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}
}
