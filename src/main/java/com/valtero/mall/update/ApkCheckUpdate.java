/*
 * Checks a server for a newer build of the app and, when one exists, offers it to the user in a
 * dialog. onCheckUpdate posts an empty form to the given URL on a worker thread, reads the data
 * object of the JSON reply and compares its versionCode with the installed one. When the server
 * version is newer, the log text, download URL and update type travel in a Bundle to a Handler.
 * The Handler builds the dialog and, on confirmation, hands the URL to ApkDownloadManager.
 */
package com.valtero.mall.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtero.mall.R;
import com.valtero.mall.util.HttpPostUtil;
import com.valtero.mall.util.VersionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkCheckUpdate {
	protected static final int UPDATE_CODE = 1;
	private static final String TAG = "valtero.mall";

	/**
	 * The context must be an Activity, because the handler casts it to inflate the layout and to
	 * start the download. Call this from a thread with a Looper, normally the UI thread, since the
	 * no-argument Handler binds to the calling thread.
	 */
	public static void onCheckUpdate(final Context context,String checkUpdateUrl) {
		Handler updateHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case UPDATE_CODE:
						final String url = msg.getData().getString("url");
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// 自定义消息框样式
						LayoutInflater inflater = ((Activity) context).getLayoutInflater();
						View view = inflater.inflate(R.layout.dialoghead_update, null);
						TextView messageText = view.findViewById(R.id.message);
						messageText.setText(msg.getData().getString("updateLog"));
						builder.setView(view);
						// Type 0 gives a dismissible dialog with an ignore button. Any other value
						// makes it non-cancelable, so updating is the only way out, and the same
						// value later decides whether a blocking progress dialog appears.
						final int updateType = msg.getData().getInt("updateType");
						if(updateType == 0){
							builder.setNegativeButton("忽略", null);
						}else{
							builder.setCancelable(false);
						}
						builder.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									new ApkDownloadManager((Activity)context,updateType).downloadUpgradeApk(url);
								}
						});
						builder.show();
						break;
					default:
						break;
				}
			}
		};
		
		// The network call runs off the calling thread, and its result reaches the UI only through
		// updateHandler.
		new Thread(new Thread() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				String response = HttpPostUtil.HttpPostResult(checkUpdateUrl,nameValuePairs);
				Log.i(TAG,"checkUpdate result:" + response);
				if (response == null) {
					Log.e(TAG,"更新地址获取信息异常："+response);
					return;
				}
				try {
					// json方式解析
					JSONObject json = new JSONObject(response);
					JSONObject dataJsonObject = json.getJSONObject("data");

					int currentVersion = VersionUtil.getVersionCode(context);
					int serVersion = dataJsonObject.getInt("versionCode");
					// An equal or lower server versionCode ends the check without a dialog; for
					// example, installed 12 and server 12 returns here.
					if (currentVersion >= serVersion) {// 没有更新
						return;
					}
					Message msg = new Message();
					msg.what = ApkCheckUpdate.UPDATE_CODE;
					Bundle bundle = new Bundle(); // 创建一个bundle对象
					bundle.putString("updateLog", dataJsonObject.getString("updateLog"));
					bundle.putString("url", dataJsonObject.getString("url"));
					// isNull is true for both a missing key and a JSON null, so either defaults to
					// 0, the optional update.
					if(dataJsonObject.isNull("updateType")){
						bundle.putInt("updateType", 0);
					}else{
						bundle.putInt("updateType", dataJsonObject.getInt("updateType"));
					}
					msg.setData(bundle);// 给msg中存入Bundle
					updateHandler.sendMessage(msg);

				} catch (JSONException e) {
					// A missing data, versionCode, updateLog or url field throws, and the check
					// ends with only this log.
					Log.i(TAG, "JSONException:" + e);
					e.printStackTrace();
				}
			}
		}).start();
	}
}
