/*
 * Reads the installed versionCode from the package manager and falls back to 0 when the lookup
 * fails.
 */
package com.valtero.mall.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

public class VersionUtil {
	private static final String TAG = "valtero.mall";

	/**
	 * 获取当前安装的版本号(versionCode)
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Log.i(TAG, "" + e);
			return 0;
		}
	}
}
