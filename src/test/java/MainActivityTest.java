/*
 * An end-to-end test: launching MainActivity runs the update check, shows an optional update
 * dialog with the server's update log, and pressing update starts the download service for the APK
 * URL the server advertises.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valtero.mall.MainActivity;
import com.valtero.mall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startOffersTheNewerVersionAndStartsItsDownload() throws Exception {
		// updateType 0 is the optional case, so the dialog keeps its ignore button.
		UpdateServer server = new UpdateServer(8765, 2, 0, "修复了若干问题", folder.newFile("mall-2.apk"));
		try {
			// onCreate reads the check URL from string resources, so that resource must point at
			// this server on port 8765.
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			AlertDialog dialog = MainLooper.until(ShadowAlertDialog::getLatestAlertDialog);
			// The log appears in the app's own message view, which is looked up by R.id.message.
			assertEquals("修复了若干问题", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
			assertEquals("忽略", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Running pending main-thread work lets the click's effects be recorded before the
			// started service is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(activity).getNextStartedService();
			assertEquals("http://localhost:8765/mall-2.apk", service.getStringExtra("fileURL"));
		} finally {
			server.stop();
		}
	}
}
