package com.ixsatro.lastest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatro.lastest.cache.RecentPackageBlackList;
import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.common.CommonStaticMethods;
import com.ixsatro.lastest.ui.AboutActivity;
import com.ixsatro.lastest.ui.BlackListActivity;
import com.ixsatro.lastest.ui.PrivacyActivity;
import com.ixsatro.latest.utils.SpConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;

	/**
	 * Robolectric gives each test a fresh application, but the static black list instance would
	 * survive into the next test.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		forgetBlackList();
	}

	@After
	public void tearDown() throws Exception {
		// Clears the singleton again so the list this test stored does not reach the next one.
		forgetBlackList();
	}

	/** Drops the black list singleton, so the next getInstance reads the file again. */
	private static void forgetBlackList() throws Exception {
		Field f = RecentPackageBlackList.class.getDeclaredField("gInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private LastestSettingActivity settings() {
		return Robolectric.buildActivity(LastestSettingActivity.class).setup().get();
	}

	private Intent nextStarted(Class<?> expected) {
		// Takes the intent off Robolectric's queue of started activities, so each start is seen
		// only once.
		Intent it = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", it);
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return it;
	}

	private static int iconOf(View row) {
		ImageView check = (ImageView) row.findViewById(R.id.checkbox);
		// Compares the resource the drawable was made from, not the drawable object.
		return shadowOf(check.getDrawable()).getCreatedFromResId();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void homeSettingsButtonOpensRowsShowingStoredState() {
		SpConfig.setShowNotificationBar(app, false);
		SpConfig.setAllowInfocUpload(app, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.setting_btn).performClick();
		LastestSettingActivity s = Robolectric.buildActivity(LastestSettingActivity.class,
				nextStarted(LastestSettingActivity.class)).setup().get();

		View floating = s.findViewById(R.id.open_floating_icon);
		assertEquals(app.getString(R.string.setting_floating_icon), text(floating, R.id.title));
		// Floating icon and gesture are checked without being set first, so they start on.
		assertEquals(R.drawable.checked_icon, iconOf(floating));
		assertEquals(R.drawable.checked_icon, iconOf(s.findViewById(R.id.open_gesture)));
		assertEquals(R.drawable.unchecked_icon, iconOf(s.findViewById(R.id.open_notification_bar)));
		View upload = s.findViewById(R.id.allow_infoc_upload);
		assertEquals(R.drawable.checked_icon, iconOf(upload));
		TextView uploadTitle = (TextView) upload.findViewById(R.id.title);
		// The upload title is underlined as a link; clicking it opens the privacy screen.
		assertTrue((uploadTitle.getPaint().getFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

		// The version name is appended to the update title.
		assertEquals(app.getString(R.string.setting_update) + " v1.0",
				text(s.findViewById(R.id.show_update), R.id.title));
		assertEquals(app.getString(R.string.setting_walkthrough),
				text(s.findViewById(R.id.show_walkthrough), R.id.title));
		View black = s.findViewById(R.id.setting_item_black_list);
		assertEquals(app.getString(R.string.setting_item_black_list_title),
				text(black, R.id.clickable_setting_item_title));
		assertEquals(app.getString(R.string.setting_item_black_list_content),
				text(black, R.id.clickable_setting_item_content));
		assertEquals(View.VISIBLE, black.findViewById(R.id.clickable_setting_item_content).getVisibility());
	}

	@Test
	public void eachSwitchStoresAndBroadcastsItsState() {
		SpConfig.setShowNotificationBar(app, false);
		LastestSettingActivity s = settings();

		View notification = s.findViewById(R.id.open_notification_bar);
		notification.performClick();
		assertTrue(SpConfig.isShowNotificationBar(app));
		assertEquals(R.drawable.checked_icon, iconOf(notification));
		// Only the last broadcast is checked, so it must be the one this click sent.
		assertLastBroadcast(BroadcastSender.NOTIFY_SHOW_NOTIFICATION_BAR);

		// Gesture off: stored and broadcast, no usage screen.
		View gesture = s.findViewById(R.id.open_gesture);
		// This click turns the gesture off, so it relies on the gesture starting on.
		gesture.performClick();
		assertFalse(SpConfig.isOpenGesture(app));
		assertEquals(R.drawable.unchecked_icon, iconOf(gesture));
		assertLastBroadcast(BroadcastSender.NOTIFY_OPEN_GESTURE);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Floating icon off while the gesture is off: nothing to show.
		View floating = s.findViewById(R.id.open_floating_icon);
		// The order matters: with the gesture already off, turning the icon off opens nothing.
		floating.performClick();
		assertFalse(SpConfig.isShowFloatIcon(app));
		assertEquals(R.drawable.unchecked_icon, iconOf(floating));
		assertLastBroadcast(BroadcastSender.NOTIFY_UPDATE_FLOAT_ICON_SHOW);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Gesture on: the usage screen opens.
		gesture.performClick();
		assertTrue(SpConfig.isOpenGesture(app));
		nextStarted(GestureUsageActivity.class);

		// Floating icon on again: no usage screen; off again with the gesture on: usage screen.
		floating.performClick();
		assertTrue(SpConfig.isShowFloatIcon(app));
		assertNull(shadowOf(app).getNextStartedActivity());
		// With the gesture on, turning the icon off again opens the usage screen.
		floating.performClick();
		nextStarted(GestureUsageActivity.class);

		View upload = s.findViewById(R.id.allow_infoc_upload);
		upload.performClick();
		assertFalse(SpConfig.allowInfocUpload(app));
		assertEquals(R.drawable.unchecked_icon, iconOf(upload));
		upload.performClick();
		assertTrue(SpConfig.allowInfocUpload(app));
	}

	private void assertLastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(action, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void gestureUsageAnimatesAndClosesWhenTheBigWindowOpens() {
		SpConfig.setOpenGesture(app, false);
		LastestSettingActivity s = settings();
		s.findViewById(R.id.open_gesture).performClick();
		GestureUsageActivity g = Robolectric.buildActivity(GestureUsageActivity.class,
				nextStarted(GestureUsageActivity.class)).setup().get();
		// All three guide views must be animating after setup.
		assertNotNull(g.findViewById(R.id.gasture_finger).getAnimation());
		assertNotNull(g.findViewById(R.id.gasture_usage_touch_zone).getAnimation());
		assertNotNull(g.findViewById(R.id.gasture_arrow).getAnimation());
		// The activity closes on the broadcast only after the main looper delivers it.
		BroadcastSender.sendBigWindowOpened(app, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(g.isFinishing());
	}

	@Test
	public void uploadTitleOpensPrivacyWhoseBackCloses() {
		LastestSettingActivity s = settings();
		s.findViewById(R.id.allow_infoc_upload).findViewById(R.id.title).performClick();
		PrivacyActivity p = Robolectric.buildActivity(PrivacyActivity.class,
				nextStarted(PrivacyActivity.class)).setup().get();
		assertEquals(app.getString(R.string.privacy), text(p.getWindow().getDecorView(), R.id.content));
		p.findViewById(R.id.id_back_button).performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void walkthroughShowsGuidePagesThenReturns() throws Exception {
		// Read before the walkthrough so the check at the end shows it was not changed.
		boolean firstLaunch = CommonStaticMethods.isFirstLaunch(app);
		LastestSettingActivity s = settings();
		s.findViewById(R.id.show_walkthrough).performClick();
		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
				nextStarted(LaunchActivity.class)).setup().get();
		assertEquals(View.VISIBLE, launch.findViewById(R.id.guide_view).getVisibility());
		ViewPager pager = (ViewPager) launch.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// The third page, the last of the three, without animation.
		pager.setCurrentItem(2, false);
		Host.shownView(launch, R.id.guide_page_button).performClick();
		assertTrue(launch.isFinishing());
		// Manual mode goes back to the settings: no home screen, first-launch state untouched.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(firstLaunch, CommonStaticMethods.isFirstLaunch(app));
	}

	@Test
	public void aboutShowsTheVersion() {
		LastestSettingActivity s = settings();
		s.findViewById(R.id.show_about).performClick();
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class,
				nextStarted(AboutActivity.class)).setup().get();
		assertEquals("Recent v1.0", text(a.getWindow().getDecorView(), R.id.version));
		a.findViewById(R.id.id_back_button).performClick();
		assertTrue(a.isFinishing());
	}

	private static void installLauncherApp(String pkg, String label) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		ri.activityInfo.applicationInfo = pi.applicationInfo;
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addResolveInfoForIntent(launcher, ri);
	}

	/** Clicks the list row whose title is label. */
	private static void clickRow(ListView list, String label) {
		// A ListView creates no child views until measured and laid out.
		list.measure(0, 0);
		// Tall enough for every row to be laid out, so child i is adapter position i.
		list.layout(0, 0, 1000, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (label.equals(text(row, R.id.package_list_view_item_title))) {
				// Row ids are taken to equal their positions.
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	@Test
	public void blackListAddThenDeleteRoundTrip() throws Exception {
		// Both apps are given a launcher activity so they are offered in the add list.
		installLauncherApp("com.example.alpha", "Alpha");
		installLauncherApp("com.example.beta", "Beta");
		LastestSettingActivity s = settings();
		s.findViewById(R.id.setting_item_black_list).performClick();
		BlackListActivity black = Robolectric.buildActivity(BlackListActivity.class,
				nextStarted(BlackListActivity.class)).setup().get();
		assertEquals(View.VISIBLE, black.findViewById(R.id.black_list_activity_hint).getVisibility());

		black.findViewById(R.id.all_selected).performClick();
		Intent addIntent = nextStarted(AddToBlackListActivity.class);
		AddToBlackListActivity add = Robolectric.buildActivity(AddToBlackListActivity.class, addIntent).setup().get();
		ListView addList = (ListView) add.findViewById(R.id.add_to_black_listview);
		assertEquals(2, addList.getAdapter().getCount());
		clickRow(addList, "Beta");
		TextView state = (TextView) add.findViewById(R.id.indicator);
		assertEquals(View.VISIBLE, state.getVisibility());
		// One of the two offered apps is selected.
		assertEquals("1/2", state.getText().toString());
		add.findViewById(R.id.add_to_black_add_button).performClick();
		assertTrue(add.isFinishing());

		// The stored list survives a fresh read of the file.
		forgetBlackList();
		List<String> stored = RecentPackageBlackList.getInstance(app).getDataSet();
		assertEquals(1, stored.size());
		assertTrue(stored.contains("com.example.beta"));

		// The black list reloads even when the result is a cancel.
		shadowOf(black).receiveResult(addIntent, Activity.RESULT_CANCELED, null);
		ListView list = (ListView) black.findViewById(R.id.black_list_activity_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, black.findViewById(R.id.black_list_activity_hint).getVisibility());

		// A listed app is no longer offered.
		AddToBlackListActivity again = Robolectric.buildActivity(AddToBlackListActivity.class).setup().get();
		assertEquals(1, ((ListView) again.findViewById(R.id.add_to_black_listview)).getAdapter().getCount());

		clickRow(list, "Beta");
		black.findViewById(R.id.black_list_activity_delete_button).performClick();
		// Deleting the only row shows the hint again.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, black.findViewById(R.id.black_list_activity_hint).getVisibility());
		// The delete must also have been written to the file.
		forgetBlackList();
		assertTrue(RecentPackageBlackList.getInstance(app).getDataSet().isEmpty());
	}

	private static int srcOf(BlackListActivity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.id_select_all_button)).getDrawable()).getCreatedFromResId();
	}

	private static int deleteIconOf(BlackListActivity a) {
		return shadowOf(a.findViewById(R.id.id_delete_button).getBackground()).getCreatedFromResId();
	}

	@Test
	public void selectAllFlipsAndDeleteFollowsTheSelection() throws Exception {
		installLauncherApp("com.example.alpha", "Alpha");
		installLauncherApp("com.example.beta", "Beta");
		// A listed app that has since been uninstalled gets no row; the rows keep their own apps.
		List<String> listed = new ArrayList<String>();
		listed.add("com.example.gone");
		listed.add("com.example.alpha");
		listed.add("com.example.beta");
		RecentPackageBlackList.getInstance(app).addAll(listed);
		BlackListActivity black = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		ListView list = (ListView) black.findViewById(R.id.black_list_activity_listview);
		View delete = black.findViewById(R.id.black_list_activity_delete_button);
		// Only the two installed apps get rows.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(R.drawable.black_list_select_all, srcOf(black));
		// Nothing is selected yet, so delete shows its disabled icon.
		assertEquals(R.drawable.button_delete_file_disable, deleteIconOf(black));

		View selectAll = black.findViewById(R.id.black_list_activity_select_all_button);
		selectAll.performClick();
		assertEquals(R.drawable.black_list_cancel_all_select, srcOf(black));
		assertTrue(delete.isClickable());
		assertEquals(R.drawable.button_delete_file, deleteIconOf(black));

		selectAll.performClick();
		assertEquals(R.drawable.black_list_select_all, srcOf(black));
		// Cancelling every selection makes delete unclickable again.
		assertFalse(delete.isClickable());

		// Picking every row one by one also flips the button to "cancel all".
		clickRow(list, "Alpha");
		// One of two rows selected is not yet all of them.
		assertEquals(R.drawable.black_list_select_all, srcOf(black));
		clickRow(list, "Beta");
		assertEquals(R.drawable.black_list_cancel_all_select, srcOf(black));
		// Unselects Alpha, leaving only Beta to delete.
		clickRow(list, "Alpha");
		delete.performClick();
		assertEquals(1, list.getAdapter().getCount());
		// Only Beta is removed; the uninstalled entry stays, and the stored order is kept.
		assertEquals("[com.example.gone, com.example.alpha]", RecentPackageBlackList.getInstance(app).getDataSet().toString());
	}
}
