/*
 * Backs the main list with one row for each saved package that is still installed, followed by a
 * last row that asks to add an app. A background load reads the stored package set and resolves
 * each package's label, icon and launch intent. It also removes packages that are no longer
 * installed from the stored set, and the result replaces the list on the main thread. refresh
 * reruns this load after the stored set changes, and the owning activity uses isFooter to tell the
 * footer from app rows.
 */
package org.ralmevik.autorun;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppsToRunAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<AppData> mData = null;
	
	AppsToRunAdapter(Context context) {
		mContext = context;
		loadData();
	}
	
	@Override
	public int getCount() {
		// one extra row for the "add app" footer
		if (mData == null) {
			// With nothing stored, or while loading, the footer is the only row, at position 0.
			return 1;
		} else {
			return mData.size() + 1;
		}
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		// With two view types, the list hands back only a recycled view of the same kind, so
		// getView can reuse convertView without checking its layout.
		return 2;
	}
	
	boolean isFooter(int position) {
		// The footer is the last row; for example, with three apps getCount is 4 and position 3 is
		// the footer.
		return position == getCount() - 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return isFooter(position) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean footer = isFooter(position);
		
		View result = convertView;
		
		if (result == null) {
			if (footer) {
				result = View.inflate(mContext, android.R.layout.simple_list_item_1, null);
			} else {
				result = View.inflate(mContext, R.layout.app_list_item, null);
			}
		}
		
		if (footer) {
			TextView textView = (TextView)result.findViewById(android.R.id.text1);
			
			textView.setText(R.string.add_app);
			textView.setGravity(Gravity.CENTER);
			textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
			textView.setTextColor(mContext.getResources().getColor(
					android.R.color.holo_blue_dark));
			
		} else {
			AppData appData = mData.get(position);
			
			TextView textView = (TextView)result.findViewById(R.id.name);
			textView.setText(appData.name);
			
			ImageView imageView = (ImageView)result.findViewById(R.id.icon);				
			imageView.setImageDrawable(appData.icon);
		}
		
		return result;
	}
	
	private void loadData() {
		
		new AsyncTask<Context, Object, List<AppData>> () {

			@Override
			protected List<AppData> doInBackground(Context... params) {
				Context context = params[0];
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
						mContext.getApplicationContext());
				Set<String> packages = prefs.getStringSet(MainActivity.KEY_DATA, null);
				List<AppData> data;
				
				if (packages == null) {
					data = null;
				} else {
					PackageManager pkgMgr = context.getPackageManager();
					data = new ArrayList<AppData>();
					// Created only when a package is missing, so the stored set is rewritten only
					// in that case.
					Set<String> deadPkgs = null;
					
					for (String pkg : packages) {
						ApplicationInfo appInfo;
						String name;
						Drawable icon;
						Intent intent;

						
						try {
							appInfo = pkgMgr.getApplicationInfo(pkg, 0);
							name = pkgMgr.getApplicationLabel(appInfo).toString();
							icon = pkgMgr.getApplicationIcon(appInfo);
							// This can be null for a package with no launcher activity; the row
							// still shows, and MainActivity skips launching it.
							intent = pkgMgr.getLaunchIntentForPackage(pkg);
							
						} catch (NameNotFoundException e) {
							if (deadPkgs == null) {
								deadPkgs = new HashSet<String>();
							}
							deadPkgs.add(pkg);
							continue;
						}
						
						AppData appData = new AppData();
						appData.pkgName = pkg;
						appData.name = name;
						appData.icon = icon;
						appData.launchIntent = intent;
						
						data.add(appData);
					}
					
					// forget packages that are no longer installed
					if (deadPkgs != null) {
						// A copy is edited so the set returned by the preferences is not changed
						// in place; for example, stored {a, b, c} with b gone is written back as
						// {a, c}.
						Set<String> pkgs = new HashSet<String>(packages);
						pkgs.removeAll(deadPkgs);

						prefs.edit().putStringSet(MainActivity.KEY_DATA, pkgs).commit();
					}
				}
				
				return data;
			}
			
			@Override
			protected void onPostExecute(List<AppData> result) {
				mData = result;
				
				notifyDataSetChanged();
			}
			
		}.execute(mContext);
	}
	
	void refresh() {
		loadData();
	}
	
	static class AppData {
		String pkgName;
		String name;
		Drawable icon;
		Intent launchIntent;
	}
}
