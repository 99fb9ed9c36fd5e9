/*
 * Starts ApkDownloadService for an APK URL and, for forced updates, covers the activity with a
 * progress dialog whose only button quits the app. The file name and URL are sent as intent
 * extras, which the service reads back under the same keys.
 */
package com.valtero.mall.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ApkDownloadManager {
	private Activity mActivity;
	public static final String TAG = "valtero.mall";
	private int updateType;

	public ApkDownloadManager(Activity activity,int updateType) {
		mActivity = activity;
		this.updateType = updateType;
	}

	public void downloadUpgradeApk(String downloadUrl) {
		Log.i(TAG, "downloadUpgradeApk");
		if (downloadUrl == null || downloadUrl.trim().length() < 1) {
			return;
		}
		// Everything after the last slash becomes the file name, so a/b/mall.apk gives mall.apk.
		// With no slash, lastIndexOf is -1 and the whole string is used.
		String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
		final Intent intent = new Intent(mActivity, ApkDownloadService.class);
		Bundle bundle = new Bundle();
		bundle.putString("fileName", fileName);
		bundle.putString("fileURL", downloadUrl);
		intent.putExtras(bundle);

		Log.i("mlmgshopp.mall", "正在开启下载服务," + fileName + downloadUrl);
		mActivity.startService(intent);//开启服务
		// The dialog is never dismissed here. The exit button stops the download service and ends
		// the process.
		if(updateType!=0){
			//弹出进度条
			ProgressDialog progressDialog = new ProgressDialog(mActivity);
			progressDialog.setCancelable(false);
			progressDialog.setTitle("请稍候");
			progressDialog.setMessage("正在下载更新");
			progressDialog.setButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mActivity.stopService(intent);
						System.exit(0);
					}
			});
			progressDialog.show();
		}
	}
}
