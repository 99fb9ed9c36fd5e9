/*
 * Starts the update check as soon as the activity is created, using the check URL from the app's
 * string resources.
 */
package com.valtero.mall;

import android.app.Activity;
import android.os.Bundle;

import com.valtero.mall.update.ApkCheckUpdate;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApkCheckUpdate.onCheckUpdate(this, getString(R.string.check_update_url));
	}
}
