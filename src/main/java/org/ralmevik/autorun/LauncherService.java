/*
 * Started by the receiver when the feature is on, it launches each saved app in turn on a
 * background thread, pausing between launches, and then stops itself. Packages with no launch
 * intent are dropped from the stored set. The task returns the service so that onPostExecute can
 * call stopSelf on the main thread once every launch is done.
 */
package org.ralmevik.autorun;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class LauncherService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new LauncherTask().execute(this);
		// If the process is killed, START_STICKY lets the system recreate the service and call
		// onStartCommand again, which runs all the launches once more.
		return START_STICKY;
	}
	
	private static class LauncherTask extends AsyncTask<Service, Object, Service> {

		private static final long LAUNCH_DELAY = 3000;
		
		@Override
		protected Service doInBackground(Service... params) {
			Service service = params[0];
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
					service.getApplicationContext());
			Set<String> pkgs = prefs.getStringSet(MainActivity.KEY_DATA, null);
			
			if (pkgs != null) {
				PackageManager pkgMgr = service.getPackageManager();
				Set<String> deadPkgs = null;
				
				for (String pkg : pkgs) {
					try {
						Intent appIntent = pkgMgr.getLaunchIntentForPackage(pkg);
						if (appIntent == null) {
							throw new ActivityNotFoundException();
						} else {
							
							service.startActivity(appIntent);
							
							synchronized (this) {
								// Waits up to LAUNCH_DELAY, 3000 ms, after each launch before
								// starting the next; nothing in this class notifies this monitor,
								// so it acts as a plain pause.
								wait(LAUNCH_DELAY);
							}
						}
						
					} catch (ActivityNotFoundException e) {
						if (deadPkgs == null) {
							deadPkgs = new HashSet<String>();
						}
						deadPkgs.add(pkg);
					} catch (InterruptedException e) {
					}
				}
				
				if (deadPkgs != null) {
					Set<String> livePkgs = new HashSet<String>(pkgs);
					livePkgs.removeAll(deadPkgs);

					prefs.edit().putStringSet(MainActivity.KEY_DATA, livePkgs).apply();
				}
			}
			
			return service;
		}
		
		@Override
		protected void onPostExecute(Service result) {
			result.stopSelf();
		}
		
	}
}
