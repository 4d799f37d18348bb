/*
 * Lists every activity the launcher can start, sorted by label, and returns the package name of
 * the row the user taps to the activity that opened this one, then closes.
 */
package org.ralmevik.autorun;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class AppSelectorActivity extends ListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setListAdapter(new AppSelectorAdapter(this));
	}
	
	@Override
	protected void onDestroy() {
		setListAdapter(null);
		
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		AppSelectorAdapter adapter = (AppSelectorAdapter)getListAdapter();
		// The adapter holds ResolveInfo objects, so this cast is exact, and rows exist to tap only
		// once the background load has filled the array.
		ResolveInfo info = (ResolveInfo)adapter.getItem(position);
		
		Intent result = new Intent();
		
		result.putExtra(MainActivity.KEY_PACKAGE, info.activityInfo.packageName);
		// RESULT_FIRST_USER is what MainActivity.onActivityResult checks for. Only the chosen
		// package name is returned, under KEY_PACKAGE.
		setResult(RESULT_FIRST_USER, result);
		finish();
	}
}
