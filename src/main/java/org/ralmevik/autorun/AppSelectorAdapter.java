/*
 * Backs the app picker list with the launcher activities found on the device. The constructor
 * starts a background query of the package manager for ACTION_MAIN with CATEGORY_LAUNCHER and
 * sorts the results by label, ignoring case. On the main thread it then swaps the sorted array in
 * and notifies the list. Until that happens the array is null and the list shows no rows.
 */
package org.ralmevik.autorun;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AppSelectorAdapter extends BaseAdapter {
	private Context mContext = null;
	private DataComparator mDataComparator = null;
	private ResolveInfo[] mData = null;
	
	AppSelectorAdapter(Context context) {
		mContext = context;
		mDataComparator = new DataComparator(context.getPackageManager());
		loadData();
	}
	
	@Override
	public int getCount() {
		// A null array means the background load has not finished, so the list shows zero rows.
		return mData == null ? 0 : mData.length;
	}

	@Override
	public Object getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id; the picker looks items up by position alone.
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			result = View.inflate(mContext, R.layout.app_list_item, null);
		}
		ResolveInfo resInfo = mData[position];
		PackageManager pkgMgr = mContext.getPackageManager();
		
		TextView textView = (TextView)result.findViewById(R.id.name);
		textView.setText(resInfo.loadLabel(pkgMgr));
		
		ImageView imageView = (ImageView)result.findViewById(R.id.icon);
		imageView.setImageDrawable(resInfo.loadIcon(pkgMgr));
		
		return result;
	}
	
	private void loadData() {
		
		new AsyncTask<PackageManager, Object, ResolveInfo[]>() {

			@Override
			protected ResolveInfo[] doInBackground(PackageManager... params) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				
				PackageManager pkgMgr = params[0];
				List<ResolveInfo> data = pkgMgr.queryIntentActivities(intent, 0);
				
				ResolveInfo[] arrData = new ResolveInfo[data.size()];
				arrData = data.toArray(arrData);
				// Sorting runs on the background thread because every comparison loads both labels
				// from the package manager.
				Arrays.sort(arrData, mDataComparator);
				
				return arrData;
			}
			
			@Override
			protected void onPostExecute(ResolveInfo[] result) {
				// The array is assigned on the main thread only after it is fully built and
				// sorted.
				mData = result;
				notifyDataSetChanged();
			}
		}.execute(mContext.getPackageManager());
	}

	private static class DataComparator implements Comparator<ResolveInfo> {
		private PackageManager mPkgMgr = null;
		
		DataComparator(PackageManager pkgMgr) {
			mPkgMgr = pkgMgr;
		}
		
		@Override
		public int compare(ResolveInfo lhs, ResolveInfo rhs) {
			// Compares by loaded label, ignoring case; for example "camera" sorts before "Clock"
			// because 'a' comes before 'l'.
			String name1 = lhs.loadLabel(mPkgMgr).toString();
			String name2 = rhs.loadLabel(mPkgMgr).toString();
			
			return name1.compareToIgnoreCase(name2);
		}
	}
}
