/*
 * On the broadcast it receives, starts the launcher service only when the main screen's switch has
 * stored the feature as enabled; an unset value counts as off.
 */
package org.ralmevik.autorun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PowerupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		boolean enabled = prefs.getBoolean(MainActivity.KEY_ENABLED, false);
		
		if (enabled) {
			Intent svcIntent = new Intent(context, LauncherService.class);
			context.startService(svcIntent);
		}
	}

}
