/*
 * Robolectric tests run ApkCheckUpdate.onCheckUpdate against a local HTTP server on port 8765.
 * Each test triggers the check from a fresh activity and pumps the main looper until the
 * background result arrives. The server is stopped in finally, so the port is free for the next
 * test. The tests cover the forced-update dialog and the cases where no dialog may appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.valtero.mall.update.ApkCheckUpdate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApkCheckUpdateTest {
	private static final String CHECK_URL = "http://localhost:8765/checkUpdate";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void forcedUpdateCannotBeCancelledOrIgnored() throws Exception {
		// The server advertises versionCode 2 with updateType 1. The assertions below expect this
		// to give a forced dialog.
		UpdateServer server = new UpdateServer(8765, 2, 1, "必须更新", folder.newFile("mall-2.apk"));
		try {
			ApkCheckUpdate.onCheckUpdate(Robolectric.setupActivity(Activity.class), CHECK_URL);
			AlertDialog dialog = MainLooper.until(ShadowAlertDialog::getLatestAlertDialog);
			// A forced dialog cannot be dismissed by back or an outside touch. Its negative
			// (ignore) button is hidden with GONE.
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
			assertEquals("立刻更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		} finally {
			server.stop();
		}
	}

	@Test
	public void noDialogForTheSameVersionOrWithoutAnAnswer() throws Exception {
		File apk = folder.newFile("mall-1.apk");
		// The file's text is not update JSON, so checking against the APK's own URL gets a 200
		// response with an unusable body.
		Files.write(apk.toPath(), "<html>".getBytes());
		// The test treats versionCode 1 as the installed version, so no update should be offered.
		UpdateServer server = new UpdateServer(8765, 1, 0, "", apk);
		try {
			checkShowsNoDialog(CHECK_URL);
			checkShowsNoDialog("http://localhost:8765/mall-1.apk");
		} finally {
			server.stop();
		}
		// After stop() nothing listens on the port, so the request fails, and the check must still
		// end without a dialog.
		checkShowsNoDialog(CHECK_URL);
	}

	private void checkShowsNoDialog(String url) throws Exception {
		// Clearing the logs keeps an earlier call's log line from satisfying the wait below.
		ShadowLog.clear();
		ApkCheckUpdate.onCheckUpdate(Robolectric.setupActivity(Activity.class), url);
		// Waiting for the result log line makes sure the null assertion is not passing only
		// because the background work is unfinished.
		MainLooper.until(() -> ShadowLog.getLogsForTag("valtero.mall").stream().anyMatch(log -> log.msg.startsWith("checkUpdate result:")));
		// A short grace period and a final idle let any dialog posted after the log line appear
		// before asserting that none exists.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
