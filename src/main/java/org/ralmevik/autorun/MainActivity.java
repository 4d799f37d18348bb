/*
 * Main screen: it lists the apps the launcher service starts and has a switch in the action bar
 * that turns the feature on or off. The switch state and the package set are stored in the default
 * shared preferences under KEY_ENABLED and KEY_DATA, which the receiver, the service and the list
 * adapter also read. Tapping the footer opens the app picker, and its result adds a package; the
 * context menu launches or removes one. Each change is written to the preferences on a background
 * thread, after which the adapter is asked to reload.
 */
package org.ralmevik.autorun;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends ListActivity implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Keys are prefixed with the full class name, e.g.
	 * "org.ralmevik.autorun.MainActivity.Key.Data".
	 */
	static final String KEY_DATA = MainActivity.class.getName() + ".Key.Data";
	/**
	 * KEY_PACKAGE names the intent extra that carries the picked package; it is not a preference
	 * key.
	 */
	static final String KEY_PACKAGE = MainActivity.class.getName() + ".Key.Package";
	static final String KEY_ENABLED = MainActivity.class.getName() + ".Key.Enabled";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		View view = View.inflate(this, R.layout.action_bar, null);
		actionBar.setCustomView(view);
		
		Switch masterSwitch = (Switch)view.findViewById(R.id.master_switch);
		masterSwitch.setOnCheckedChangeListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean enabled = prefs.getBoolean(KEY_ENABLED, false);
		// Set after the listener is attached, so onCheckedChanged may run with the stored value;
		// it then sees no difference and writes nothing.
		masterSwitch.setChecked(enabled);
		
		setListAdapter(new AppsToRunAdapter(this));
		
		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
	protected void onDestroy() {
		unregisterForContextMenu(getListView());
		setListAdapter(null);
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER is the code AppSelectorActivity sets when an app is picked. Backing out
		// gives RESULT_CANCELED and is ignored.
		if (RESULT_FIRST_USER == resultCode) {
			new AsyncTask<String, Object, Object>() {

				@Override
				protected Object doInBackground(String... params) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext());
					Set<String> data = prefs.getStringSet(KEY_DATA, null);
					
					if (data == null) {
						data = new HashSet<String>();
					} else {
						// The set is copied so the one returned by the preferences is not changed
						// in place; adding a package that is already stored leaves the set as it
						// was.
						data = new HashSet<String>(data);
					}
					data.add(params[0]);
					
					prefs.edit().putStringSet(KEY_DATA, data).commit();
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					AppsToRunAdapter adapter = (AppsToRunAdapter)getListAdapter();
					// Reloads the list from the preferences just committed, so the new app appears
					// above the footer.
					adapter.refresh();
				}
				
			}.execute(data.getStringExtra(KEY_PACKAGE));
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AppsToRunAdapter adapter = (AppsToRunAdapter)getListAdapter();
		
		if (adapter.isFooter(position)) {
			Intent intent = new Intent(this, AppSelectorActivity.class);
			// The request code is not checked; onActivityResult goes by the result code alone.
			startActivityForResult(intent, 0);
			
		} else {
			AppsToRunAdapter.AppData appData = (AppsToRunAdapter.AppData)adapter.getItem(position);
			if (appData.launchIntent != null) {
				startActivity(appData.launchIntent);
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		AppsToRunAdapter adapter = (AppsToRunAdapter)getListAdapter();
		
		// The footer gets no menu items, so launch and remove are offered for app rows alone.
		if (!adapter.isFooter(info.position)) {
			// The string resource ids double as menu item ids, and the switch in
			// onContextItemSelected matches on them.
			menu.add(0, R.string.launch_now, 0, R.string.launch_now);
			menu.add(0, R.string.remove, 0, R.string.remove);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final AppsToRunAdapter adapter = (AppsToRunAdapter)getListAdapter();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); 
		AppsToRunAdapter.AppData appData = (AppsToRunAdapter.AppData)adapter.getItem(info.position);
		
		switch (item.getItemId()) {
		case R.string.launch_now:
			if (appData.launchIntent != null) {
				startActivity(appData.launchIntent);
			}
			handled = true;
			break;
		case R.string.remove:
			new AsyncTask<String, Object, Object>() {

				@Override
				protected Object doInBackground(String... params) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Set<String> data = prefs.getStringSet(KEY_DATA, null);
					
					data = new HashSet<String>(data);
					data.remove(params[0]);
					
					// commit finishes writing before onPostExecute reloads the list, so the
					// removed app no longer appears.
					prefs.edit().putStringSet(KEY_DATA, data).commit();
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					adapter.refresh();
				}
			}.execute(appData.pkgName);
			
			handled = true;
			break;
		}
		
		return handled;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean enabled = prefs.getBoolean(KEY_ENABLED, false);
		
		// Writes only on a real change, so restoring the switch in onCreate causes no write.
		if (enabled != isChecked) {
			prefs.edit().putBoolean(KEY_ENABLED, isChecked).apply();
		}
	}
}
