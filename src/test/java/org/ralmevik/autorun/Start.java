package org.ralmevik.autorun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The start: Robolectric stands in for an Android device and starts the app as its launcher does,
 * then prints what the main screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		ListActivity activity = fromLauncher();
		
		System.out.println("master switch: " + (masterSwitch(activity).isChecked() ? "on" : "off"));
		for (String row : rows(activity)) {
			System.out.println("row: " + row);
		}
	}
	
	/** Starts the activity of the app's launch intent, as a launcher does, and lets its list load. */
	static ListActivity fromLauncher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ListActivity activity = (ListActivity)Robolectric.buildActivity(launcher, intent).setup().get();
		settle();
		return activity;
	}
	
	static Switch masterSwitch(Activity main) {
		return (Switch)main.getActionBar().getCustomView().findViewById(R.id.master_switch);
	}
	
	/** Waits for the AsyncTasks queued so far, and those their results start, and runs their results. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	/** The text of each row of the activity's list: an app's name, or the footer's text. */
	static List<String> rows(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, activity.getListView());
			TextView name = (TextView)row.findViewById(R.id.name);
			rows.add(String.valueOf((name != null ? name : (TextView)row.findViewById(android.R.id.text1)).getText()));
		}
		return rows;
	}
}
