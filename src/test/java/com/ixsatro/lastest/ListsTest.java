package com.ixsatro.lastest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatro.lastest.cache.RecentPackageBlackList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Recent downloads, recent installs and recently opened apps, reached from the home screen.
 * Package names are unique per test: the black list and the app cache are process-wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListsTest.SizesFromBinder.class)
public class ListsTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private File root;

	@After
	public void tearDown() {
		// Only the download tests create a storage root; the other tests leave it null.
		if (root != null) {
			Host.delete(root);
		}
	}

	@Test
	public void recentDownloads() throws Exception {
		root = Host.newStorageRoot();
		File dl = new File(root, "Download");
		File txt = Host.writeFile(dl, "lists-notes.txt", "hello".getBytes());
		// The file is 3 × 3600000 = 10800000 ms old, so its row reads "3 h ago". "hello" is 5
		// bytes, hence "5 B".
		txt.setLastModified(System.currentTimeMillis() - 3 * 3600000L);
		Host.writeFile(dl, "lists-pic.jpg", jpeg());

		LastestDownloadActivity a = (LastestDownloadActivity) openFromHome(R.id.id_activity_main_downloads_btn);
		ListView list = (ListView) a.findViewById(R.id.id_install_listview);
		View row = row(list, "lists-notes.txt");
		assertEquals("From Downloads", text(row, R.id.text_from));
		assertEquals("5 B 3 h ago", text(row, R.id.text_detail));
		assertEquals(R.drawable.file_txt, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		// An image gets its own thumbnail (8x8) in place of the type icon.
		final ImageView thumb = (ImageView) row(list, "lists-pic.jpg").findViewById(R.id.image);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = thumb.getDrawable();
				// A width of 8 matches the 8x8 JPEG from jpeg(), which tells the thumbnail apart
				// from the type icon.
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 8;
			}
		});

		tap(list, row);
		assertEquals("1/" + count(list), text(a, R.id.indicator));
		a.findViewById(R.id.id_open_button).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(txt.getPath(), view.getData().getPath());

		a.findViewById(R.id.id_locate_button).performClick();
		AlertDialog dialog = dialog(a, "dialog");
		// The locate dialog shows the full path, and its positive button copies that path to the
		// clipboard.
		assertEquals(txt.getPath(), text(dialog.getWindow().getDecorView(), android.R.id.message));
		press(dialog);
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(txt.getPath(), cm.getPrimaryClip().getItemAt(0).getText().toString());

		a.findViewById(R.id.id_detail_button).performClick();
		dialog = dialog(a, "custom_dialog");
		assertEquals("Type: Text file\nSize: 5 B\nPath: " + txt.getPath() + "\n",
				text(dialog.getWindow().getDecorView(), R.id.text_detail));
		dialog.dismiss();

		// Select all checks every row, a second tap clears them.
		a.findViewById(R.id.all_selected).performClick();
		assertEquals(count(list) + "/" + count(list), text(a, R.id.indicator));
		a.findViewById(R.id.all_selected).performClick();
		// With nothing checked, the indicator is hidden rather than showing "0/n".
		assertEquals(View.INVISIBLE, a.findViewById(R.id.indicator).getVisibility());

		tap(list, row(list, "lists-notes.txt"));
		a.findViewById(R.id.id_delete_button).performClick();
		press(dialog(a, "dialog"));
		waitGone(list, "lists-notes.txt");
		assertFalse(txt.exists());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		// After the delete the screen stays in selection mode, so the indicator still shows with
		// none checked.
		assertEquals("0/" + count(list), text(a, R.id.indicator));
	}

	@Test
	public void aFileWithoutASuffixHasAReadableType() throws Exception {
		root = Host.newStorageRoot();
		File readme = Host.writeFile(new File(root, "Download"), "README", "hi".getBytes());
		LastestDownloadActivity a = (LastestDownloadActivity) openFromHome(R.id.id_activity_main_downloads_btn);
		ListView list = (ListView) a.findViewById(R.id.id_install_listview);
		tap(list, row(list, "README"));
		a.findViewById(R.id.id_detail_button).performClick();
		// A name with no suffix is typed as plain "file". "hi" is 2 bytes.
		assertEquals("Type: file\nSize: 2 B\nPath: " + readme.getPath() + "\n",
				text(dialog(a, "custom_dialog").getWindow().getDecorView(), R.id.text_detail));
	}

	@Test
	public void theDetailDialogIsNotBroughtBackEmptyByARotation() throws Exception {
		root = Host.newStorageRoot();
		Host.writeFile(new File(root, "Download"), "README", "hi".getBytes());
		scan();
		ActivityController<LastestDownloadActivity> c = Robolectric.buildActivity(LastestDownloadActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.id_install_listview);
		tap(list, row(list, "README"));
		c.get().findViewById(R.id.id_detail_button).performClick();
		assertTrue(dialog(c.get(), "custom_dialog").isShowing());
		c.recreate();
		// Runs the recreated activity's pending work, so a restored dialog fragment would already
		// be attached.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("custom_dialog"));
	}

	@Test
	public void recentInstalls() throws Exception {
		long now = System.currentTimeMillis();
		install("org.example.in.alpha", "Alpha", now - 2 * DAY, true);
		install("org.example.in.beta", "Beta", now - 3 * DAY, true);
		install("org.example.in.gamma", "Gamma", now - 4 * DAY, true);

		LastestInstallActivity a = (LastestInstallActivity) openFromHome(R.id.id_activity_main_installs_btn);
		ListView list = (ListView) a.findViewById(R.id.id_install_listview);
		View alpha = row(list, "Alpha");
		// The newest install, 2 days old, comes first.
		assertEquals(0, list.getPositionForView(alpha));
		assertEquals(3, count(list));
		assertNotNull(((ImageView) alpha.findViewById(R.id.image)).getBackground());
		// PackageSizeWorker fills in code + data + cache.
		waitDetail(list, "Alpha", "4 KB 2 days ago");

		tap(list, alpha);
		a.findViewById(R.id.id_open_button).performClick();
		assertEquals("org.example.in.alpha/.Main", shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());

		assertEquals("Package: org.example.in.alpha\nSize: 4 KB\nCache size: 1 KB\n", detailText(a));

		// Uninstall asks the system for each checked app; back from it, the one gone leaves the list.
		tap(list, row(list, "Beta"));
		a.findViewById(R.id.id_uninstall_button).performClick();
		HashSet<String> asked = new HashSet<String>();
		ShadowActivity.IntentForResult request;
		Intent sent = null;
		// Drains every request started for a result. Only the delete requests count, and the last
		// one is kept to answer.
		while ((request = shadowOf(a).getNextStartedActivityForResult()) != null) {
			if (Intent.ACTION_DELETE.equals(request.intent.getAction())) {
				asked.add(request.intent.getDataString());
				sent = request.intent;
			}
		}
		// Alpha was checked at the open step and is still checked, so both apps are asked for.
		assertEquals(new HashSet<String>(Arrays.asList("package:org.example.in.alpha", "package:org.example.in.beta")), asked);
		// The package is removed before the result comes back, so the reload that follows no
		// longer finds it.
		shadowOf(app.getPackageManager()).deletePackage("org.example.in.alpha");
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null);
		assertEquals(2, count(list));
		// Beta is still checked and one of the two rows left, so the indicator reads "1/2".
		assertEquals("1/2", text(a, R.id.indicator));

		// Beta is still checked: add it to the black list.
		a.findViewById(R.id.id_add_to_black_list_button).performClick();
		assertEquals(1, count(list));
		assertEquals("Added to the black list", ShadowToast.getTextOfLatestToast());
		assertTrue(RecentPackageBlackList.getInstance(app).getDataSet().contains("org.example.in.beta"));
	}

	@Test
	public void installSizesAreShownAgainAfterThePauseOfAnUninstall() throws Exception {
		long now = System.currentTimeMillis();
		install("org.example.sz.alpha", "Alpha", now - 2 * DAY, true);
		install("org.example.sz.beta", "Beta", now - 3 * DAY, true);
		scan();
		ActivityController<LastestInstallActivity> c = Robolectric.buildActivity(LastestInstallActivity.class).setup();
		final ListView list = (ListView) c.get().findViewById(R.id.id_install_listview);
		waitDetail(list, "Alpha", "4 KB 2 days ago");
		tap(list, row(list, "Alpha"));
		tap(list, row(list, "Beta"));
		c.get().findViewById(R.id.id_uninstall_button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(c.get()).getNextStartedActivityForResult();

		// The uninstall screen pauses the list; back from it, Alpha's row is drawn again in its own view.
		c.pause();
		// The removal happens while the list is paused, as it would behind the system's uninstall
		// screen.
		shadowOf(app.getPackageManager()).deletePackage("org.example.sz.beta");
		shadowOf(c.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		c.resume();
		assertEquals(1, count(list));
		waitDetail(list, "Alpha", "4 KB 2 days ago");
	}

	@Test
	public void recentlyOpenedApps() throws Exception {
		// Install times are 0 because this screen orders by recent tasks and running processes,
		// not by install time.
		install("org.example.op.recent", "Recent app", 0, true);
		install("org.example.op.nolauncher", "No launcher", 0, false);
		install("com.android.camera", "Camera", 0, true);
		install("org.example.op.running", "Running", 0, true);
		install("org.example.op.idle", "Idle", 0, true);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The no-launcher app is in the recent tasks but is left out, since it has no launcher
		// entry. "Idle" is neither recent nor running, so it never shows.
		shadowOf(am).setRecentTasks(Arrays.asList(task("org.example.op.recent"), task("org.example.op.nolauncher")));
		// The popular list: running apps, those in most_popular.json first.
		shadowOf(am).setProcesses(Arrays.asList(process("org.example.op.running"), process("com.android.camera")));

		LastestOpenActivity a = (LastestOpenActivity) openFromHome(R.id.id_activity_main_apps_btn);
		ListView list = (ListView) a.findViewById(R.id.id_listview);
		assertEquals(0, list.getPositionForView(row(list, "Recent app")));
		assertEquals(1, list.getPositionForView(row(list, "Camera")));
		assertEquals(2, list.getPositionForView(row(list, "Running")));
		assertEquals(3, count(list));

		tap(list, row(list, "Camera"));
		a.findViewById(R.id.id_open_button).performClick();
		assertEquals("com.android.camera/.Main", shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());
		assertEquals("Package: com.android.camera\nSize: 4 KB\nCache size: 1 KB\n", detailText(a));
		a.findViewById(R.id.id_uninstall_button).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("package:com.android.camera", asked.intent.getDataString());
		// A cancelled uninstall leaves all three rows in place.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals(3, count(list));

		// The app no longer in the recent tasks stays listed from the saved cache.
		shadowOf(am).setRecentTasks(Arrays.<ActivityManager.RecentTaskInfo>asList());
		a.finish();
		a = (LastestOpenActivity) Robolectric.buildActivity(LastestOpenActivity.class).setup().get();
		list = (ListView) a.findViewById(R.id.id_listview);
		row(list, "Recent app");
		tap(list, row(list, "Recent app"));
		a.findViewById(R.id.id_add_to_black_list_button).performClick();
		// Black-listing the recent app leaves Camera and Running.
		assertEquals(2, count(list));
		assertTrue(RecentPackageBlackList.getInstance(app).getDataSet().contains("org.example.op.recent"));
	}

	@Test
	public void anUnreadableBlackListHidesNoInstall() throws Exception {
		install("org.example.bl.alpha", "Alpha", System.currentTimeMillis() - DAY, true);
		scan();
		// A black list file that can't be read leaves the recent installs unfiltered.
		File data = Host.writeFile(app.getFilesDir(), "black_list.data", "bad".getBytes());
		// Clears the singleton so the next getInstance reads the unreadable file. The finally
		// block clears it again, so later tests don't reuse an instance built from the bad file.
		ReflectionHelpers.setStaticField(RecentPackageBlackList.class, "gInstance", null);
		try {
			Activity a = Robolectric.buildActivity(LastestInstallActivity.class).setup().get();
			row((ListView) a.findViewById(R.id.id_install_listview), "Alpha");
		} finally {
			data.delete();
			ReflectionHelpers.setStaticField(RecentPackageBlackList.class, "gInstance", null);
		}
	}

	@Test
	public void buttonsFollowTheCheckedCount() throws Exception {
		root = Host.newStorageRoot();
		Host.writeFile(new File(root, "Download"), "lists-a.txt", "a".getBytes());
		Host.writeFile(new File(root, "Download"), "lists-b.txt", "b".getBytes());
		install("org.example.bt.one", "One", 3000, true);
		install("org.example.bt.two", "Two", 2000, true);
		install("org.example.bt.three", "Three", 1000, true);
		Activity a = openFromHome(R.id.id_activity_main_downloads_btn);
		ListView list = (ListView) a.findViewById(R.id.id_install_listview);
		// These buttons act on exactly one file; delete also accepts several.
		int[] open = {R.id.id_open_button, R.id.id_locate_button, R.id.id_detail_button};
		int delete = R.id.id_delete_button;
		View rowA = row(list, "lists-a.txt");
		assertClickable(a, false, open);
		assertClickable(a, false, delete);
		tap(list, rowA);
		assertClickable(a, true, open);
		assertClickable(a, true, delete);
		assertEquals(R.drawable.check_true, shadowOf(rowA.findViewById(R.id.check).getBackground()).getCreatedFromResId());
		tap(list, row(list, "lists-b.txt"));
		assertClickable(a, false, open);
		assertClickable(a, true, delete);
		assertEquals("2/" + count(list), text(a, R.id.indicator));
		tap(list, rowA);
		tap(list, row(list, "lists-b.txt"));
		assertClickable(a, false, open);
		assertClickable(a, false, delete);
		// With none checked, the select-all control is hidden.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.all_selected).getVisibility());

		// On the installs screen, open and detail need exactly one checked app, while uninstall
		// and black list accept any number above zero.
		a = Robolectric.buildActivity(LastestInstallActivity.class).setup().get();
		list = (ListView) a.findViewById(R.id.id_install_listview);
		int[] one = {R.id.id_open_button, R.id.id_detail_button};
		int[] many = {R.id.id_uninstall_button, R.id.id_add_to_black_list_button};
		tap(list, row(list, "One"));
		assertClickable(a, true, one);
		assertClickable(a, true, many);
		tap(list, row(list, "Two"));
		assertClickable(a, false, one);
		assertClickable(a, true, many);
		tap(list, row(list, "Three"));
		assertClickable(a, false, one);
		assertClickable(a, true, many);
		assertEquals("3/3", text(a, R.id.indicator));
		tap(list, row(list, "One"));
		tap(list, row(list, "Two"));
		tap(list, row(list, "Three"));
		assertClickable(a, false, one);
		assertClickable(a, false, many);
	}

	@Test
	public void pieItemsArePreselected() throws Exception {
		root = Host.newStorageRoot();
		Host.writeFile(new File(root, "Download"), "lists-first.txt", "1".getBytes());
		File second = Host.writeFile(new File(root, "Download"), "lists-second.txt", "2".getBytes());
		install("org.example.pre.one", "One", 2000, true);
		install("org.example.pre.two", "Two", 1000, true);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setRecentTasks(Arrays.asList(task("org.example.pre.one"), task("org.example.pre.two")));
		scan();

		// The pie opens each screen with its item and the window flag.
		Activity a = preselected(LastestDownloadActivity.class, LastestDownloadActivity.KEY_FILE_PATH, second.getPath(), "lists-second.txt");
		assertEquals("1/" + count((ListView) a.findViewById(R.id.id_install_listview)), text(a, R.id.indicator));
		a.findViewById(R.id.id_back_button).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		a = preselected(LastestInstallActivity.class, LastestInstallActivity.KEY_PACKAGE_NAME, "org.example.pre.two", "Two");
		// The two installs of this test make up the whole list, so "1/2".
		assertEquals("1/2", text(a, R.id.indicator));
		a = preselected(LastestOpenActivity.class, LastestOpenActivity.KEY_PACKAGE_NAME, "org.example.pre.two", "Two");
		assertEquals("1/2", text(a, R.id.indicator));
	}

	@Test
	public void openAndDeleteFailuresAreToldAndKeepTheRow() throws Exception {
		root = Host.newStorageRoot();
		File dl = new File(root, "Download");
		// The unknown suffix makes opening fail with the first message. The second tap below
		// unchecks this row, so only the kept file stays checked.
		Host.writeFile(dl, "lists-unknown.qqq", "?".getBytes());
		File kept = Host.writeFile(dl, "lists-kept.txt", "k".getBytes());
		Activity a = openFromHome(R.id.id_activity_main_downloads_btn);
		ListView list = (ListView) a.findViewById(R.id.id_install_listview);

		tap(list, row(list, "lists-unknown.qqq"));
		a.findViewById(R.id.id_open_button).performClick();
		assertEquals("Could not open the file", ShadowToast.getTextOfLatestToast());
		tap(list, row(list, "lists-unknown.qqq"));

		tap(list, row(list, "lists-kept.txt"));
		// With activity checking on, starting an intent that no activity resolves fails, which
		// gives the second message.
		shadowOf(app).checkActivities(true);
		a.findViewById(R.id.id_open_button).performClick();
		assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());

		// The file turns into a folder with content: it can't be deleted.
		assertTrue(kept.delete());
		Host.writeFile(kept, "inside", "x".getBytes());
		a.findViewById(R.id.id_delete_button).performClick();
		press(dialog((FragmentActivity) a, "dialog"));
		// The delete reports its result asynchronously, so this waits for the toast instead of
		// reading it at once.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Could not delete the file".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNotNull(find(list, "lists-kept.txt"));
		// A failed delete keeps the row checked.
		assertEquals("1/" + count(list), text(a, R.id.indicator));
	}

	/**
	 * The host answers app size queries off the main thread, as a device's binder thread does (here
	 * at once, on the asking thread). Robolectric's own answer goes through the paused main looper,
	 * so the app's 500 ms wait for it (PackageStatsSource) would depend on the test's timing.
	 */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class SizesFromBinder extends ShadowApplicationPackageManager {
		/**
		 * Written from the test thread and read on whichever thread asks for sizes, hence a
		 * concurrent map.
		 */
		static final Map<String, PackageStats> stats = new ConcurrentHashMap<String, PackageStats>();

		@Implementation
		@Override
		protected void getPackageSizeInfoAsUser(String pkg, int uid, Object observer) {
			// Answers synchronously on the asking thread. A package with no entry gets null stats.
			try {
				((IPackageStatsObserver) observer).onGetStatsCompleted(stats.get(pkg), true);
			} catch (RemoteException e) {
				// RemoteException is checked and this override can't declare it, so it is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	// ---- helpers

	/** Scans as on the first start, then opens the home screen and taps one of its buttons. */
	private Activity openFromHome(int button) throws Exception {
		scan();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		// Starts whichever screen the home button asked for. asSubclass throws if that class is
		// not an Activity.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// The started intent is passed along so its extras reach the screen.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The first start's guide screen scans the download folders and the installed apps. */
	private void scan() throws Exception {
		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The guide view only shows once the scan is done, so its visibility serves as the
				// signal.
				return launch.findViewById(R.id.guide_view).getVisibility() == View.VISIBLE;
			}
		});
		// Finished so the launch screen doesn't stay around behind the screen under test.
		launch.finish();
	}

	private void install(String pkg, String label, long time, boolean launchable) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.firstInstallTime = pi.lastUpdateTime = time;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(pkg);
		// Sizes add to 2048 + 1024 + 1024 = 4096 bytes, shown as "4 KB". The 1024-byte cache alone
		// is "Cache size: 1 KB".
		stats.codeSize = 2048;
		stats.dataSize = 1024;
		stats.cacheSize = 1024;
		shadowOf(app.getPackageManager()).addPackage(pi, stats);
		// Also recorded for SizesFromBinder, which answers size queries from this map and not from
		// the package manager.
		SizesFromBinder.stats.put(pkg, stats);
		// Every app gets a ".Main" activity, which flattenToShortString prints as "pkg/.Main".
		// Only launchable apps also get a launcher filter.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		if (launchable) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	private static ActivityManager.RecentTaskInfo task(String pkg) {
		ActivityManager.RecentTaskInfo t = new ActivityManager.RecentTaskInfo();
		// Only the base intent's component is set, which carries the package name.
		t.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, pkg + ".Main"));
		return t;
	}

	private static ActivityManager.RunningAppProcessInfo process(String pkg) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.pkgList = new String[] {pkg};
		return p;
	}

	/** Lays the list out (tall enough for all rows) and waits for the row named name. */
	private static View row(final ListView list, final String name) throws Exception {
		final View[] found = new View[1];
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = find(list, name);
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static void waitDetail(final ListView list, final String name, final String detail) throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View row = find(list, name);
				return row != null && detail.equals(text(row, R.id.text_detail));
			}
		});
	}

	private static void waitGone(final ListView list, final String name) throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(list, name) == null;
			}
		});
	}

	private static View find(ListView list, String name) {
		// A ListView only builds views for the rows that fit. At 480 × 4000 px every row in these
		// tests fits, so each one becomes a child.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// The first row whose name matches wins; a row not yet built is reported as missing.
			if (name.equals(text(list.getChildAt(i), R.id.text_name))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Starts the screen as the pie does and checks that the item's row comes up checked. */
	private Activity preselected(Class<? extends Activity> cls, String key, String value, String name) throws Exception {
		// The window flag is set to true, as it is when the pie starts the screen.
		Intent intent = new Intent(app, cls).putExtra(key, value).putExtra(DialogFragmentActivity.EXTRA_WINDOW_ENTER, true);
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		// The recently opened screen uses a different list id from the other two.
		ListView list = (ListView) a.findViewById(cls == LastestOpenActivity.class ? R.id.id_listview : R.id.id_install_listview);
		View check = row(list, name).findViewById(R.id.check);
		assertEquals(R.drawable.check_true, shadowOf(check.getBackground()).getCreatedFromResId());
		assertTrue(a.findViewById(R.id.id_open_button).isClickable());
		return a;
	}

	private static void assertClickable(Activity a, boolean clickable, int... buttons) {
		for (int id : buttons) {
			// Failures name the button by its resource entry name.
			assertEquals(a.getResources().getResourceEntryName(id), clickable, a.findViewById(id).isClickable());
		}
	}

	private static void tap(ListView list, View row) {
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private static AlertDialog dialog(FragmentActivity a, String tag) {
		// Runs the pending fragment transaction, so a dialog that was just shown can be found by
		// its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// Fails with the tag as the message when no such dialog is showing.
		assertNotNull(tag, f);
		return (AlertDialog) f.getDialog();
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets work posted by the click handler run before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Detail and reads the dialog's text once its background task has filled it in. */
	private static String detailText(FragmentActivity a) throws Exception {
		a.findViewById(R.id.id_detail_button).performClick();
		final AlertDialog dialog = dialog(a, "custom_dialog");
		final View v = dialog.getWindow().getDecorView();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Empty text means the background task has not yet filled in the detail.
				return text(v, R.id.text_detail).length() > 0;
			}
		});
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Reads from the view captured before the dismiss, which still holds the text.
		return text(v, R.id.text_detail);
	}

	private static int count(ListView list) {
		return list.getAdapter().getCount();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static byte[] jpeg() {
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
