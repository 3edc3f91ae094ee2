/*
 * Makes an activity's status bar translucent by setting a window flag.
 */
package com.util;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarUtils {
	/**
	 * 状态栏透明，页面延伸到状态栏下
	 */
	public static void setWinStatusBar(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
}
