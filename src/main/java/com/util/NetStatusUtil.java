/*
 * Reports the active network through ConnectivityManager, as its type constant, or -1 when there
 * is none or it is not connected.
 */
package com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStatusUtil {
	public static boolean hasActiveNet(Context context) {
		return getNetWorkType(context) != -1;
	}

	/**
	 * @return 1 Wi-Fi（ConnectivityManager.TYPE_WIFI），0 移动网络（TYPE_MOBILE），-1 无网络
	 */
	public static int getNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A connected network of another type, such as ethernet, returns that type's constant
		// rather than 0 or 1.
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}
