/*
 * Tests check that downloadUpgradeApk starts the download service, with the file name and URL as
 * extras, behind a progress dialog, and that a blank URL does nothing. Robolectric only records
 * the started-service intent here, so no server is needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.valtero.mall.update.ApkDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadManagerTest {

	@Test
	public void forcedDownloadStartsTheServiceBehindAProgressDialog() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Argument 1 matches the forced updateType used in the server tests, and the test expects
		// a dialog that cannot be cancelled.
		new ApkDownloadManager(activity, 1).downloadUpgradeApk("http://localhost:8765/mall-2.apk");
		Intent service = shadowOf(activity).getNextStartedService();
		// fileName is the last path segment of the URL.
		assertEquals("mall-2.apk", service.getStringExtra("fileName"));
		assertEquals("http://localhost:8765/mall-2.apk", service.getStringExtra("fileURL"));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("请稍候", shadowOf(dialog).getTitle());
		assertEquals("正在下载更新", shadowOf(dialog).getMessage());
	}

	@Test
	public void emptyUrlStartsNothing() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// A URL made only of whitespace counts as empty, so neither a service nor a dialog may
		// appear.
		new ApkDownloadManager(activity, 1).downloadUpgradeApk(" ");
		assertNull(shadowOf(activity).getNextStartedService());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
