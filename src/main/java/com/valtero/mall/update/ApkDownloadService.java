/*
 * Downloads one file over HTTP into a folder on external storage, shows progress in a notification
 * and opens the package installer when the download completes. onStartCommand stores the name and
 * URL in fields, sets up the notification and runs startDownload on a new thread. That thread
 * never touches the notification itself; it posts messages to mHandler, which runs on the main
 * thread and updates the views, cancels the notification or launches the installer. mIsCancelled
 * is the shared stop flag: onDestroy sets it, and the read loop checks it after each chunk.
 */
package com.valtero.mall.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.valtero.mall.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("HandlerLeak")
public class ApkDownloadService extends Service {

	public static final String TAG = "valtero.mall";
	public static final String EXTRA_FILE_NAME = "fileName";//要从intent中取得的参数名
	public static final String EXTRA_FILE_URL = "fileURL";//要从intent中取得的参数名

	/**
	 * Computed once at class load, which also creates the folder and its .nomedia marker the first
	 * time.
	 */
	private static final String SAVE_DIR_PATH = getEnvironmentPath();//文件保存的路径
	//通知ID（用于更新）
	private static final int NOTIFY_ID = 0;
	//弹出通知
	private static final int WHAT_UPDATE_PROGRESS = 1;
	/**
	 * Message codes posted from the download thread to mHandler.
	 */
	private static final int WHAT_CANCEL_NOTIFY = 2;
	private static final int WHAT_DOWNLOAD_FAIL = 3;

	private String fileUrl;
	private String fileName;
	/**
	 * startDownload resets this to false on each start. Once it is true, the loop stops at the
	 * next chunk.
	 */
	private boolean mIsCancelled;
	private NotificationManager mNotificationManager;
	private Context mContext = this;
	/**
	 * Built in onStartCommand and then modified by mHandler for progress, completion and failure.
	 */
	private Notification mNotification;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is used only through startService, so binding returns no binder.
		return null;
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running read loop notices this on its next chunk and posts WHAT_CANCEL_NOTIFY to clear
		// the notification.
		mIsCancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Bundle bundle = intent.getExtras();
		fileName = bundle.getString(EXTRA_FILE_NAME);
		fileUrl = bundle.getString(EXTRA_FILE_URL);
		Log.d(TAG, String.format("fileName: %s, fileURL: %s", fileName, fileUrl));
		
		if ((fileName != null && fileName.trim().length() >= 1) ||
			(fileUrl != null && fileUrl.trim().length() >= 1)) {
			//Notification实例
			mNotification = new Notification(R.drawable.icon, "开始下载", System.currentTimeMillis());
			// The ongoing flag keeps the user from swiping the notification away mid-download.
			// mHandler switches it to auto-cancel once it shows progress or failure.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			//RemoteViews用于显示通知顶栏的View实例
			RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.download_notification_layout);
			rv.setTextViewText(R.id.nd_filename, fileName);
			//设置显示通知顶栏的View实例
			mNotification.contentView = rv;
			//当用户点击通知顶栏的项时，我们没有什么操作提供。但是我们也必须设置一个PendingIntent，这里我们新建一个不做任何事情的Intent
			Intent emptyIntent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = pendingIntent;
			//先取消再重新显示通知
			mNotificationManager.cancel(NOTIFY_ID);
			mNotificationManager.notify(NOTIFY_ID, mNotification);
		}
		// onStartCommand runs on the main thread, so the blocking download gets its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				startDownload();
			}
		}).start();
		return START_NOT_STICKY;//进程被杀后不重启（重启时intent为空）
	}
	
	//开启异步下载
	private void startDownload() {
		mIsCancelled = false;
		Log.d(TAG, "fileUrl:"+fileUrl);
		HttpGet httpRequest = new HttpGet(fileUrl);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Any status other than 200 marks the notification as failed, and no file is opened.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);//给主线程发送一条空消息
				return;
			}
			//获取资源大小  
			HttpEntity httpEntity = httpResponse.getEntity();
			// The length is the divisor for the percentage. An unknown size, reported as -1, or an
			// empty body is treated as a failure.
			int length = (int) httpEntity.getContentLength();
			Log.d(TAG, String.format("Content-Length: %d", length));

			if (length <= 0) {
				mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);
				return;
			}
			//从服务器获得一个输入流(前面定义的 is = null)  
			is = httpEntity.getContent();

			File saveDir = new File(SAVE_DIR_PATH);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}

			File file = new File(SAVE_DIR_PATH, fileName);
			// Passing false overwrites any existing file of the same name instead of appending to
			// it.
			fos = new FileOutputStream(file, false);

			byte[] buffer = new byte[1024 * 4];
			int ch = -1; //本次读取的字节数
			int progress = 0; //当前下载百分比
			long currentSize = 0;
			// read returns -1 at end of stream, and each pass moves up to 4 KB.
			while ((ch = is.read(buffer)) > -1) {
				//取消了下载  
				if (mIsCancelled) {
					mHandler.sendEmptyMessage(WHAT_CANCEL_NOTIFY);//讲通知栏中的状态icon清除  
					break;
				}
				fos.write(buffer, 0, ch); //将获取到的流写入文件中

				currentSize += ch;
				// currentSize is a long, so multiplying by 100 cannot overflow on large files;
				// 2,050,000 of 4,100,000 bytes gives 50.
				progress = (int) (currentSize * 100 / length);
				// Many chunks share one percentage. Any queued progress message is removed before
				// the new one is posted, and the 50 ms delay lets later chunks replace it, so only
				// the latest value in a burst reaches the notification.
				if (progress % 5 == 0 || progress == 100) {//每5%或下载完成时刷新通知
					//(处理handler)
					mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
					Message msg = mHandler.obtainMessage();
					msg.what = WHAT_UPDATE_PROGRESS;
					msg.arg1 = progress;
					mHandler.sendMessageDelayed(msg,50);
				}
			}
			fos.flush();
		} catch (Exception e) {
			Log.i(TAG, "" + e);
			// Any network or file error shows the failure text. Bytes already written stay in the
			// file.
			mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);
		} finally {
			// Both streams are closed on every path; close skips the null ones.
			close(fos);
			close(is); //关闭流  
		}
	}

	/**
	 * Created while the service is constructed on the main thread, so every notification update
	 * and the installer launch run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
				case WHAT_UPDATE_PROGRESS:
					int progress = msg.arg1;
					// At 100 the bar fills and the title reads done. The installer is opened for
					// the saved file with the APK MIME type, which needs FLAG_ACTIVITY_NEW_TASK
					// because a Service context starts it. stopSelf then ends the service.
					if (progress >= 100) {
						RemoteViews rv = mNotification.contentView;
						rv.setTextViewText(R.id.nd_rate, "100%");
						rv.setProgressBar(R.id.nd_progress, 100, 100, false);
						rv.setTextViewText(R.id.nd_filename, "下载完成");
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotificationManager.notify(NOTIFY_ID, mNotification);

						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(new File(SAVE_DIR_PATH, fileName));
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						mContext.startActivity(intent);

						stopSelf();//停掉服务自身  
					} else {
						RemoteViews rv = mNotification.contentView;
						rv.setTextViewText(R.id.nd_rate, progress + "%");
						rv.setProgressBar(R.id.nd_progress, 100, progress, false);
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotificationManager.notify(NOTIFY_ID, mNotification);
					}
					break;
				case WHAT_CANCEL_NOTIFY:
					mNotificationManager.cancel(NOTIFY_ID); //取消通知  
					break;
				case WHAT_DOWNLOAD_FAIL:
					RemoteViews rv = mNotification.contentView;
					rv.setTextViewText(R.id.nd_filename, "下载失败");
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotificationManager.notify(NOTIFY_ID, mNotification);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 获取下载目录
	 */
	public static String getEnvironmentPath() {
		// The folder is named after TAG under the external storage root. mkdir creates only this
		// last level.
		File saveDir = new File(Environment.getExternalStorageDirectory(), TAG);
		if (!saveDir.exists()) {
			saveDir.mkdir();
			// 在SDCARD中创建一个.nomedia的文件，该文件用处： 是不让该目录在媒体播放器里面显示图片
			setNoMediaFlag(saveDir);
		}

		return saveDir.getPath();
	}

	/**
	 * 在SDCARD中创建一个.nomedia的文件，该文件用处： 是不让该目录在媒体播放器里面显示图片
	 */
	public static boolean setNoMediaFlag(File saveDir) {
		// .nomedia file
		File nomedia = new File(saveDir, ".nomedia");
		boolean ret = false;
		// Returns true only when this call creates the marker; an existing marker or an
		// IOException both give false.
		if (!nomedia.exists()) {
			try {
				ret = nomedia.createNewFile();
			} catch (IOException e) {
			}
		}
		return ret;
	}

	/**
	 * 关闭Closeable资源
	 */
	public static void close(Closeable closeable) {
		// Null is ignored and close errors are swallowed, so cleanup in a finally block never
		// throws.
		if (closeable == null) {
			return;
		}

		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

}
