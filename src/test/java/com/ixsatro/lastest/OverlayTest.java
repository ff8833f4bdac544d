package com.ixsatro.lastest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.common.TimeFormater;
import com.ixsatro.lastest.scanner.AppInstalledScanner;
import com.ixsatro.lastest.scanner.FileDownloadScanner;
import com.ixsatro.lastest.scanner.PhotosScaner;
import com.ixsatro.lastest.services.ContentService;
import com.ixsatro.lastest.ui.AddShortCutActivity;
import com.ixsatro.lastest.ui.BaseWindowManager;
import com.ixsatro.lastest.ui.OneKeyActivity;
import com.ixsatro.lastest.ui.PieBaseView;
import com.ixsatro.lastest.ui.PieDataBucket;
import com.ixsatro.lastest.ui.PiePhotoView;
import com.ixsatro.lastest.ui.PieViewGroup;
import com.ixsatro.lastest.ui.SuspendWindowManager;
import com.ixsatro.lastest.ui.WindowBigView;
import com.ixsatro.lastest.ui.WindowSmallView;
import com.ixsatro.latest.utils.SpConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	// Installed with a launcher activity and the base of a recent task: an install and an opened app.
	private static final String CAMERA = "com.android.camera";
	/**
	 * 86,400,000 ms. Files set 2 × DAY back land on an earlier calendar day than the ones written
	 * now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private File root;
	private File download;
	private File photo;
	private ServiceController<WindowService> service;

	@After
	public void tearDown() {
		// Null when the test never started the service.
		if (service != null) {
			service.destroy();
		}
		// The app keeps its overlay windows and its WindowManager in statics, for the one app of its
		// process; a test process hosts one app after another.
		for (String name : new String[] {"smallWindow", "bigWindow", "backView"}) {
			ReflectionHelpers.setStaticField(SuspendWindowManager.class, name, null);
		}
		// Both flags go back to false, as in a new process; otherwise they would carry over from
		// the previous test.
		ReflectionHelpers.setStaticField(SuspendWindowManager.class, "mRunning", false);
		ReflectionHelpers.setStaticField(SuspendWindowManager.class, "showingAnim", false);
		// Cleared so the next test's service takes the window manager of the new application,
		// which is the one window() searches.
		ReflectionHelpers.setStaticField(BaseWindowManager.class, "mWindowManager", null);
		if (root != null) {
			// Null when the test never called indexData().
			Host.delete(root);
		}
	}

	@Test
	public void floatingIconDimsThenATapOpensThePieAndOpeningAnItemBringsTheIconBack() throws Exception {
		indexData();
		startService();
		WindowSmallView icon = window(WindowSmallView.class);
		WindowManager.LayoutParams lp = params(icon);
		// No position stored yet: the right edge at half height.
		assertEquals(Utils.getScreenWidth(app), lp.x);
		assertEquals(Utils.getScreenHight(app) / 2, lp.y);
		final ImageView image = (ImageView) icon.findViewById(R.id.image);
		assertEquals(R.drawable.small_window_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
		// The dimmed drawable replaces the first one later, with no touch at all.
		Host.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.small_window_icon_trans);

		tapIcon(icon);
		// The icon's window is removed while the pie is open, not just hidden.
		assertNull(window(WindowSmallView.class));
		PieViewGroup pie = filledPie(window(WindowBigView.class));
		PieDataBucket bucket = PieDataBucket.getInstance();
		assertNotNull(find(bucket.getItems(0), CAMERA));
		assertNotNull(find(bucket.getItems(1), download.getPath()));
		assertNotNull(find(bucket.getItems(2), CAMERA));
		// Photo items carry the day key in extraInt instead of a path, so they are matched by that
		// key.
		assertEquals(TimeFormater.millis2LongDate(photo.lastModified()), bucket.getItems(3).get(0).getExtraInt());
		// The installs group is shown first.
		find(items(pie), CAMERA).performClick();
		assertEquals(LastestInstallActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Lets the closing animation finish before the icon window comes back.
		settle(1000);
		assertNull(window(WindowBigView.class));
		assertNotNull(window(WindowSmallView.class));
	}

	@Test
	public void gestureZoneSwipeOf100pxOpensThePieAndBackClosesIt() throws Exception {
		indexData();
		startService();
		View zone = window(FrameLayout.class);
		// 60, 79 is about 99.2 px and 60, 80 is exactly 100 px (√(3600 + 6400)), so the threshold
		// is a distance of 100 px or more.
		swipe(zone, 60, 79);
		assertNull(window(WindowBigView.class));
		swipe(zone, 60, 80);
		filledPie(window(WindowBigView.class));
		// While the pie is open the icon and the zone are away.
		assertNull(window(WindowSmallView.class));
		assertNull(window(FrameLayout.class));

		window(WindowBigView.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(1000);
		assertNull(window(WindowBigView.class));
		assertNotNull(window(WindowSmallView.class));
		assertNotNull(window(FrameLayout.class));
	}

	@Test
	public void oneKeyActivityShowsThePieAndClosesOnATapOutsideItOrBack() throws Exception {
		indexData();
		OneKeyActivity screen = Robolectric.buildActivity(OneKeyActivity.class).setup().get();
		filledPie(screen.getWindow().getDecorView());
		// The activity starts ContentService first, then WindowService.
		assertEquals(ContentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(WindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Inside the pie's square but outside its circle: the backdrop takes the tap.
		tap(screen.findViewById(R.id.background), 20, 20);
		settle(1000);
		assertTrue(screen.isFinishing());

		OneKeyActivity second = Robolectric.buildActivity(OneKeyActivity.class).setup().get();
		filledPie(second.getWindow().getDecorView());
		second.onBackPressed();
		settle(1000);
		assertTrue(second.isFinishing());
	}

	@Test
	public void notificationEntryOpensOneKeyActivityAndGoesWhenTurnedOff() throws Exception {
		indexData();
		// Set before the service starts, so the notification is posted on create.
		SpConfig.setShowNotificationBar(app, true);
		startService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.layout.notification_bar_view, n.contentView.getLayoutId());
		// Inflating the RemoteViews proves the layout can be built in the app's own context.
		assertNotNull(n.contentView.apply(app, new FrameLayout(app)));
		// The notification's saved intent starts the activity, as a real tap would.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		OneKeyActivity screen = Robolectric.buildActivity(OneKeyActivity.class, tap).setup().get();
		filledPie(screen.getWindow().getDecorView());

		SpConfig.setShowNotificationBar(app, false);
		// The stored flag alone changes nothing; the broadcast makes the service act on it.
		BroadcastSender.sendShowNotificationBar(app);
		idle();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void addShortcutHandsTheLauncherAShortcutToOneKeyActivity() {
		ActivityController<AddShortCutActivity> c = Robolectric.buildActivity(AddShortCutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
		ShadowActivity shadow = shadowOf(c.get());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut intent is resolved against the app's manifest, so it must name
		// OneKeyActivity.
		assertEquals(OneKeyActivity.class.getName(),
				app.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
		assertEquals(app.getString(R.string.one_key_open), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void releaseSnapsTheIconToTheNearerEdgeWhereItComesBackAfterARestart() throws Exception {
		// The icon starts at the left edge at y = 100.
		SpConfig.setFloatIconPosition(app, 0, 100);
		startService();
		WindowSmallView icon = window(WindowSmallView.class);
		int width = Utils.getScreenWidth(app);
		// Centre exactly at mid-screen: right.
		int mid = width / 2 - WindowSmallView.viewWidth / 2;
		drag(icon, mid, 150);
		// The right edge is stored as the full screen width, not the width minus the icon.
		assertEquals(width, params(icon).x);
		assertEquals(150, params(icon).y);
		// What is stored is the snapped position, not the drop point.
		assertEquals(new PointF(width, 150), SpConfig.getFloatIconPosition(app));
		// One pixel left of that: left.
		drag(icon, mid - 1, 200);
		assertEquals(0, params(icon).x);
		assertEquals(new PointF(0, 200), SpConfig.getFloatIconPosition(app));

		service.destroy();
		// The new service reads the icon's position from SpConfig.
		startService();
		assertEquals(0, params(window(WindowSmallView.class)).x);
		assertEquals(200, params(window(WindowSmallView.class)).y);
	}

	@Test
	public void aRestartedServiceHasOneGestureZoneThatGestureOffRemoves() throws Exception {
		startService();
		service.destroy();
		startService();
		assertNotNull(window(FrameLayout.class));
		SpConfig.setOpenGesture(app, false);
		BroadcastSender.sendOpenGesture(app);
		idle();
		// If the restart had added a second zone, one would remain here.
		assertNull(window(FrameLayout.class));
	}

	@Test
	public void aMoveUnder30pxIsATapAnd30pxIsADrag() throws Exception {
		indexData();
		SpConfig.setFloatIconPosition(app, 0, 100);
		startService();
		WindowSmallView icon = window(WindowSmallView.class);
		// 18, 24 is 30 px: the icon follows and is not opened.
		drag(icon, 18, 124);
		assertEquals(124, params(icon).y);
		assertNull(window(WindowBigView.class));
		// 18, 23 is under 30 px: the icon stays and the pie opens.
		Thread.sleep(500); // taps within 500 ms of the last one are dropped
		drag(icon, 18, 147);
		// A tap does not move the icon, so y stays at 124.
		assertEquals(124, params(icon).y);
		filledPie(window(WindowBigView.class));
		assertNull(window(WindowSmallView.class));
	}

	@Test
	public void eachGroupsItemOpensItsScreenWithTheItemPreselected() throws Exception {
		indexData();
		OneKeyActivity screen = Robolectric.buildActivity(OneKeyActivity.class).setup().get();
		PieViewGroup pie = filledPie(screen.getWindow().getDecorView());
		PieBaseView[] items = new PieBaseView[4];
		Intent[] opened = new Intent[4];
		for (int tag = 3; tag >= 0; tag--) {
			pickGroup(pie, tag);
			items[tag] = (PieBaseView) pie.getChildAt(0);
			items[tag].performClick();
			opened[tag] = shadowOf(app).getNextStartedActivity();
			// Every screen opened from the pie gets EXTRA_WINDOW_ENTER set to true.
			assertTrue(opened[tag].getBooleanExtra(DialogFragmentActivity.EXTRA_WINDOW_ENTER, false));
		}
		assertEquals(LastestInstallActivity.class.getName(), opened[0].getComponent().getClassName());
		assertEquals(items[0].getPacName(), opened[0].getStringExtra(LastestInstallActivity.KEY_PACKAGE_NAME));
		assertEquals(LastestDownloadActivity.class.getName(), opened[1].getComponent().getClassName());
		assertEquals(items[1].getFilePath(), opened[1].getStringExtra(LastestDownloadActivity.KEY_FILE_PATH));
		assertEquals(LastestOpenActivity.class.getName(), opened[2].getComponent().getClassName());
		assertEquals(items[2].getPacName(), opened[2].getStringExtra(LastestOpenActivity.KEY_PACKAGE_NAME));
		assertEquals(LastestPhotosActivity.class.getName(), opened[3].getComponent().getClassName());
		assertEquals(items[3].getExtraInt(), opened[3].getIntExtra(LastestPhotosActivity.KEY_CHOICE_TAG, -1));
		// The one-key screen finishes once the item's screen is opened and the animation has run.
		settle(1000);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void groupsHoldAtMost8ItemsAndPhotosOnePerDayNewestFirst() throws Exception {
		indexData();
		long now = System.currentTimeMillis();
		// Nine downloads one minute apart, which with notes.txt is two more than a group holds.
		for (int i = 0; i < 9; i++) {
			Host.writeFile(new File(root, "Download"), "file" + i + ".txt", "x".getBytes())
					.setLastModified(now - i * 60000L);
		}
		File newer = Host.writeFile(new File(root, "DCIM/Camera"), "IMG_2.jpg", jpeg());
		newer.setLastModified(now - 2 * DAY);
		// Same day as IMG_2, one minute older, so only IMG_2 may stand for that day.
		File older = Host.writeFile(new File(root, "DCIM/Camera"), "IMG_3.jpg", jpeg());
		older.setLastModified(now - 2 * DAY - 60000);
		// Scanned again so the new files are indexed.
		new FileDownloadScanner().startScan(app);
		new PhotosScaner().startScan(app);

		OneKeyActivity screen = Robolectric.buildActivity(OneKeyActivity.class).setup().get();
		PieViewGroup pie = filledPie(screen.getWindow().getDecorView());
		pickGroup(pie, 1);
		assertEquals(8, pie.getChildCount());
		// 8 items spread evenly: 360 / 8 = 45° for the second one.
		assertEquals(45, ((PieBaseView) pie.getChildAt(1)).getAngle());
		pickGroup(pie, 3);
		// One photo a day, the newest of the day, newest day first and evenly spread.
		List<PieBaseView> photos = items(pie);
		assertTrue(photos.get(0) instanceof PiePhotoView);
		assertNull(find(photos, older.getPath()));
		PieBaseView dayBefore = find(photos, newer.getPath());
		assertEquals(TimeFormater.millis2LongDate(now - 2 * DAY), dayBefore.getExtraInt());
		for (int i = 0; i < photos.size(); i++) {
			// Integer division: 3 photos sit at 0°, 120° and 240°.
			assertEquals(i * (360 / photos.size()), photos.get(i).getAngle());
			// Strictly falling day keys: one photo per day, newest day first.
			assertTrue(i == 0 || photos.get(i).getExtraInt() < photos.get(i - 1).getExtraInt());
		}
	}

	@Test
	public void tapOutsideThePieShrinksItTowardsTheStoredIconPosition() throws Exception {
		indexData();
		int height = Utils.getScreenHight(app);
		SpConfig.setFloatIconPosition(app, 0, height / 4);
		startService();
		tapIcon(window(WindowSmallView.class));
		WindowBigView big = window(WindowBigView.class);
		PieViewGroup pie = filledPie(big);
		long t = SystemClock.uptimeMillis();
		// (2, 2) is in the big window's corner, outside the pie.
		big.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		big.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
		// Runs only the posted click, so the shrink animation can be taken before settle() ends it
		// and the window goes.
		shadowOf(Looper.getMainLooper()).runOneTask(); // the click
		Animation shrink = pie.getAnimation();
		settle(1000);
		assertNull(window(WindowBigView.class));
		assertEquals(height / 4, params(window(WindowSmallView.class)).y);
		// The shrink's pivot, the point its scale keeps in place, is the icon's position.
		shrink.reset();
		// With a 1000 × 1000 size and parent, a pivot given relative to size comes out in units of
		// 1000.
		shrink.initialize(1000, 1000, 1000, 1000);
		shrink.setStartTime(0);
		Transformation tf = new Transformation();
		// At 150 ms the scale must differ from 1, or the divisions below have no value.
		shrink.getTransformation(150, tf);
		float[] m = new float[9];
		tf.getMatrix().getValues(m);
		// A scale s about pivot p translates by p·(1 − s), so translation / (1 − s) gives p; the
		// tolerance is 1.
		assertEquals(0, m[Matrix.MTRANS_X] / (1 - m[Matrix.MSCALE_X]), 1);
		// A quarter of the height maps to 250 of the 1000.
		assertEquals(1000f * (height / 4) / height, m[Matrix.MTRANS_Y] / (1 - m[Matrix.MSCALE_Y]), 1);
	}

	@Test
	public void bigWindowStateBroadcastsPauseAndRestoreTheIconAndZoneAsSet() throws Exception {
		indexData();
		startService();
		BroadcastSender.sendBigWindowOpened(app, true);
		idle();
		assertNull(window(WindowSmallView.class));
		assertNull(window(FrameLayout.class));
		// With the icon turned off, closing brings back only the gesture zone.
		SpConfig.setFloatIconShowState(app, false);
		BroadcastSender.sendBigWindowOpened(app, false);
		idle();
		assertNull(window(WindowSmallView.class));
		assertNotNull(window(FrameLayout.class));

		// The one-key screen sends the same states while it is shown.
		SpConfig.setFloatIconShowState(app, true);
		ActivityController<OneKeyActivity> c = Robolectric.buildActivity(OneKeyActivity.class).setup();
		// Showing the one-key screen counts as an opened big window.
		idle();
		assertNull(window(FrameLayout.class));
		filledPie(c.get().getWindow().getDecorView());
		// Pausing and stopping it counts as closed.
		c.pause().stop();
		idle();
		assertNotNull(window(WindowSmallView.class));
		assertNotNull(window(FrameLayout.class));

		BroadcastSender.sendNotifyHomeForeground(app, false);
		idle();
		// Off the home screen the icon stays attached but invisible.
		assertEquals(View.INVISIBLE, window(WindowSmallView.class).getVisibility());
		BroadcastSender.sendNotifyHomeForeground(app, true);
		idle();
		assertEquals(View.VISIBLE, window(WindowSmallView.class).getVisibility());
	}

	/** Files under a storage root and an installed app, indexed by the app's own scanners. */
	private void indexData() throws Exception {
		root = Host.newStorageRoot();
		download = Host.writeFile(new File(root, "Download"), "notes.txt", "hello".getBytes());
		photo = Host.writeFile(new File(root, "DCIM/Camera"), "IMG_1.jpg", jpeg());
		PackageInfo pi = new PackageInfo();
		pi.packageName = CAMERA;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = CAMERA;
		// Updated just now, so it counts as a recent install.
		pi.lastUpdateTime = System.currentTimeMillis();
		shadowOf(app.getPackageManager()).installPackage(pi);
		ComponentName main = new ComponentName(CAMERA, CAMERA + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		// A recent task based on the launcher activity makes the package count as opened.
		task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(main);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
		new FileDownloadScanner().startScan(app);
		new PhotosScaner().startScan(app);
		new AppInstalledScanner().startScan(app);
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A tiny real JPEG, enough for the photo scanner and for thumbnail decoding.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private void startService() {
		service = Robolectric.buildService(WindowService.class).create();
		// Runs the work the service posts on create, which adds the windows.
		idle();
	}

	/** The overlay window of exactly that class (the gesture zone is a plain FrameLayout). */
	private <T extends View> T window(Class<T> cls) {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			// Exact class match, so a subclass of FrameLayout never passes for the gesture zone.
			if (v.getClass() == cls) {
				return cls.cast(v);
			}
		}
		return null;
	}

	private static WindowManager.LayoutParams params(View window) {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	/** Waits until the loader has filled the pie of that window or screen. */
	private static PieViewGroup filledPie(View host) throws Exception {
		final PieViewGroup pie = (PieViewGroup) host.findViewById(R.id.pie_view);
		// The first thumbnail decode of a run is slow.
		Host.waitFor(() -> pie.getChildCount() > 0, 30000);
		return pie;
	}

	private static List<PieBaseView> items(PieViewGroup pie) {
		List<PieBaseView> list = new ArrayList<PieBaseView>();
		for (int i = 0; i < pie.getChildCount(); i++) {
			list.add((PieBaseView) pie.getChildAt(i));
		}
		return list;
	}

	/** The item of that file or package (other storage roots under /mnt may add items of their own). */
	private static PieBaseView find(List<PieBaseView> items, String pathOrPackage) {
		for (PieBaseView v : items) {
			// Files match by path and apps by package.
			if (pathOrPackage.equals(v.getFilePath()) || pathOrPackage.equals(v.getPacName())) {
				return v;
			}
		}
		return null;
	}

	/** A tap in the middle of a sector of the pie's centre disk. */
	private static void pickGroup(PieViewGroup pie, int tag) {
		// Angles go clockwise from 12 o'clock: tag 0 is upper right (45°), 1 lower right, 2 lower
		// left, 3 upper left. The radius is 10% of the pie's shorter side.
		double rad = Math.toRadians(tag * 90 + 45);
		float r = Math.min(pie.getWidth(), pie.getHeight()) * 0.1f;
		tap(pie, pie.getWidth() / 2f + (float) (r * Math.sin(rad)), pie.getHeight() / 2f - (float) (r * Math.cos(rad)));
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the click posted on ACTION_UP.
		idle();
	}

	private static void swipe(View zone, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		zone.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		zone.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		zone.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
		idle();
	}

	private void tapIcon(WindowSmallView icon) throws Exception {
		Thread.sleep(500); // taps within 500 ms of the last one are dropped
		// A zero-length drag is a tap.
		drag(icon, params(icon).x, params(icon).y);
	}

	/** Puts a finger 5 px into the icon and moves it so the icon lands at (toX, toY), then lifts it. */
	private void drag(WindowSmallView icon, int toX, int toY) {
		float x = params(icon).x + 5;
		// Raw y includes the status bar, because the icon window's y is measured below it.
		float y = params(icon).y + Utils.getStatusBarHeight(app) + 5;
		// Keeps the 5 px finger offset, so the icon's corner lands at (toX, toY).
		float toRawX = x + toX - params(icon).x;
		float toRawY = y + toY - params(icon).y;
		touchIcon(icon, MotionEvent.ACTION_DOWN, x, y);
		touchIcon(icon, MotionEvent.ACTION_MOVE, toRawX, toRawY);
		touchIcon(icon, MotionEvent.ACTION_UP, toRawX, toRawY);
		// Gives the snap animation and the position write time to run.
		settle(1000);
	}

	/** A touch at a screen point; the icon's window starts below the status bar at its position. */
	private void touchIcon(WindowSmallView icon, int action, float rawX, float rawY) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
		// Only the local coordinates shift to the window's origin; raw x and y stay at the screen
		// point.
		e.offsetLocation(-params(icon).x, -params(icon).y - Utils.getStatusBarHeight(app));
		icon.dispatchTouchEvent(e);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets animations and timers run for that long. */
	private static void settle(long millis) {
		// Steps of 50 ms, so posted frames and timers run in time order; 1000 ms is 20 steps.
		for (long i = 0; i < millis; i += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
