/*
 * Tests drive ApkDownloadService directly against the local server and inspect the notification it
 * posts with id 0. The success test serves 20000 seeded random bytes and waits until the service
 * stops itself. It then checks the finished notification, the install intent, and that the saved
 * file matches byte for byte. The failure test expects the notification to say the download failed
 * both for a 404 path and for an empty file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtero.mall.R;
import com.valtero.mall.update.ApkDownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadsTheWholeApkAndHandsItToTheInstaller() throws Exception {
		byte[] bytes = new byte[20000];
		// The fixed seed 1 keeps the file content the same on every run.
		new Random(1).nextBytes(bytes);
		File apk = folder.newFile("mall-2.apk");
		Files.write(apk.toPath(), bytes);
		UpdateServer server = new UpdateServer(8765, 2, 0, "", apk);
		try {
			ApkDownloadService service = start("http://localhost:8765/mall-2.apk");
			// The service signals completion by stopping itself, so the notification and install
			// intent are checked only after that.
			MainLooper.until(() -> shadowOf(service).isStoppedBySelf());
			View view = notificationView();
			assertEquals("下载完成", text(view, R.id.nd_filename));
			assertEquals("100%", text(view, R.id.nd_rate));
			assertEquals(100, ((ProgressBar) view.findViewById(R.id.nd_progress)).getProgress());
			Intent install = shadowOf(service).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File saved = new File(install.getData().getPath());
			// The APK must land in a folder named valtero.mall that holds a .nomedia file, which
			// keeps Android's media scanner out of it.
			assertEquals("valtero.mall", saved.getParentFile().getName());
			assertTrue(new File(saved.getParentFile(), ".nomedia").exists());
			// A full byte comparison catches truncated or corrupted downloads.
			assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void missingOrEmptyFileEndsInFailure() throws Exception {
		// The served APK is a new empty file, so its URL answers 200 with no body.
		UpdateServer server = new UpdateServer(8765, 2, 0, "", folder.newFile("mall-2.apk"));
		try {
			// No route matches this path, so the server answers 404.
			start("http://localhost:8765/none.apk");
			MainLooper.until(() -> "下载失败".equals(text(notificationView(), R.id.nd_filename)));
			// An empty APK must count as a failed download even though the status is 200.
			start("http://localhost:8765/mall-2.apk");
			MainLooper.until(() -> "下载失败".equals(text(notificationView(), R.id.nd_filename)));
		} finally {
			server.stop();
		}
	}

	private static ApkDownloadService start(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApkDownloadService.class);
		intent.putExtra(ApkDownloadService.EXTRA_FILE_NAME, url.substring(url.lastIndexOf('/') + 1));
		intent.putExtra(ApkDownloadService.EXTRA_FILE_URL, url);
		// create() runs only onCreate. onStartCommand is called by hand below so its return value
		// can be checked.
		ApkDownloadService service = Robolectric.buildService(ApkDownloadService.class, intent).create().get();
		//进程被杀后系统不应不带 intent 重启服务
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
		return service;
	}

	private static View notificationView() {
		Context context = RuntimeEnvironment.getApplication();
		// Both the progress state and the final state are read from notification id 0, so the test
		// expects each update to replace that one notification.
		Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
		// The RemoteViews are inflated into a throwaway parent so their text and progress can be
		// read.
		return notification.contentView.apply(context, new FrameLayout(context));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
