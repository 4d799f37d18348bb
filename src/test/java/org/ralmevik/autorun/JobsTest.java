/*
 * Runs the app on Robolectric's simulated device and checks each job the app does. Each test fakes
 * installed apps in the package manager and writes the saved package set straight into default
 * preferences. It then starts the main list through Start and checks its rows, the stored
 * preferences and the intents and services that were started. install and save must run before
 * Start.fromLauncher for the list to show their data. Start.settle follows any action whose
 * effects are checked after background work.
 */
package org.ralmevik.autorun;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashSet;
import java.util.Set;

/** One test for each job of the app, each started as the device starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests read and write the app's state here directly, under MainActivity's keys, instead of
	 * going through the screen.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	
	@Test
	public void listsSavedAppsByLabelThenFooterAndForgetsUninstalledOnes() throws Exception {
		// With nothing saved, the list holds only the footer row.
		assertEquals(asList("Add app"), Start.rows(Start.fromLauncher()));
		
		install("com.example.mail", "Mail", true);
		// com.example.gone is saved but never installed, so starting must drop it from both the
		// rows and the stored set.
		save("com.example.mail", "com.example.gone");
		
		assertEquals(asList("Mail", "Add app"), Start.rows(Start.fromLauncher()));
		assertEquals(set("com.example.mail"), saved());
	}
	
	@Test
	public void masterSwitchStoresItsStateForTheNextStart() throws Exception {
		Start.masterSwitch(Start.fromLauncher()).performClick();
		// Runs whatever the click posted to the main thread before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		
		assertTrue(prefs.getBoolean(MainActivity.KEY_ENABLED, false));
		assertTrue(Start.masterSwitch(Start.fromLauncher()).isChecked());
	}
	
	@Test
	public void addsTheAppPickedFromTheLabelSortedSelector() throws Exception {
		install("com.example.mail", "Mail", true);
		install("com.example.zebra", "Zebra", true);
		// The lower-case label is expected before Autorun, the app under test, so the selector's
		// sort ignores case.
		install("com.example.apple", "apple", true);
		ListActivity main = Start.fromLauncher();
		
		// Nothing is saved, so row 0 is the footer, and tapping it starts the selector for a
		// result.
		click(main, 0);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AppSelectorActivity.class.getName(), request.getComponent().getClassName());
		// A cancelled result must not write the key at all, so saved() stays null.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		Start.settle();
		assertNull(saved());
		
		// The selector is built from the same request, so its result intent can be fed back to
		// main below.
		ListActivity selector = Robolectric.buildActivity(AppSelectorActivity.class, request).setup().get();
		Start.settle();
		assertEquals(asList("apple", "Autorun", "Mail", "Zebra"), Start.rows(selector));
		click(selector, 0);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(selector).getResultCode());
		
		shadowOf(main).receiveResult(request, Activity.RESULT_FIRST_USER, shadowOf(selector).getResultIntent());
		Start.settle();
		assertEquals(set("com.example.apple"), saved());
		assertEquals(asList("apple", "Add app"), Start.rows(main));
	}
	
	@Test
	public void rowTapAndLaunchNowStartTheApp() throws Exception {
		install("com.example.mail", "Mail", true);
		install("com.example.nolauncher", "No launcher", false);
		save("com.example.mail", "com.example.nolauncher");
		ListActivity main = Start.fromLauncher();
		// A HashSet keeps no order, so Mail may be row 0 or row 1, and 1 - mail is the other app's
		// row (0 gives 1, 1 gives 0).
		int mail = Start.rows(main).indexOf("Mail");
		
		click(main, mail);
		assertEquals("com.example.mail", nextStartedPackage());
		
		// Menu item 0 launches the app now; item 1 removes it.
		shadowOf(contextMenu(main, mail)).clickOnItem(0);
		assertEquals("com.example.mail", nextStartedPackage());
		
		// An app with no launcher activity has nothing to start.
		click(main, 1 - mail);
		shadowOf(contextMenu(main, 1 - mail)).clickOnItem(0);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
	
	@Test
	public void removeDropsTheAppAndTheFooterHasNoMenu() throws Exception {
		install("com.example.mail", "Mail", true);
		save("com.example.mail");
		ListActivity main = Start.fromLauncher();
		
		// Row 1 is the footer, and long-pressing it opens no dialog.
		assertNull(contextMenu(main, 1));
		
		shadowOf(contextMenu(main, 0)).clickOnItem(1);
		Start.settle();
		assertEquals(set(), saved());
		assertEquals(asList("Add app"), Start.rows(main));
	}
	
	@Test
	public void bootLaunchesSavedAppsOnlyWhenSwitchedOn() throws Exception {
		install("com.example.mail", "Mail", true);
		install("com.example.nolauncher", "No launcher", false);
		save("com.example.mail", "com.example.nolauncher");
		
		// The switch key defaults to false, so this boot must start no service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		
		prefs.edit().putBoolean(MainActivity.KEY_ENABLED, true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LauncherService.class.getName(), service.getComponent().getClassName());
		
		LauncherService launcher = Robolectric.buildService(LauncherService.class, service).create()
				.startCommand(0, 1).get();
		Start.settle();
		assertEquals("com.example.mail", nextStartedPackage());
		// Only Mail is started, because the package without a launcher activity is skipped and
		// also dropped from the saved set.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(set("com.example.mail"), saved());
		assertTrue(shadowOf(launcher).isStoppedBySelf());
	}
	
	/**
	 * The label comes from nonLocalizedLabel; a launcher app also gets a Main activity with a
	 * MAIN/LAUNCHER filter, so it can be started.
	 */
	private void install(String pkg, String label, boolean launcher) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pkgMgr = shadowOf(app.getPackageManager());
		pkgMgr.installPackage(info);
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			pkgMgr.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pkgMgr.addIntentFilterForActivity(main, filter);
		}
	}
	
	private void save(String... pkgs) {
		// commit writes at once, so the app sees the set on its next start.
		prefs.edit().putStringSet(MainActivity.KEY_DATA, set(pkgs)).commit();
	}
	
	private Set<String> saved() {
		// The null default tells a key that was never written apart from an empty set.
		return prefs.getStringSet(MainActivity.KEY_DATA, null);
	}
	
	private String nextStartedPackage() {
		return shadowOf(app).getNextStartedActivity().getComponent().getPackageName();
	}
	
	private static Set<String> set(String... items) {
		return new HashSet<String>(asList(items));
	}
	
	private static void click(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// Passes the row view, position and adapter id, as a real tap does, so the activity's item
		// click handler runs.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}
	
	/** Long-presses the row and answers the context menu that it opens, or null if none opens. */
	private static AlertDialog contextMenu(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// A long-press on the row; if the activity opens a menu for it, that menu shows as the
		// latest alert dialog.
		list.showContextMenuForChild(list.getChildAt(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
