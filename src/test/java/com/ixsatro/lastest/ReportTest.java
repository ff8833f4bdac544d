package com.ixsatro.lastest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixsatro.babyshow.dao.InfocDao;
import com.ixsatro.babyshow.infoc.uploader.InfoCUploader;
import com.ixsatro.lastest.services.ContentService;
import com.ixsatro.lastest.ui.WindowBigView;
import com.ixsatro.lastest.ui.WindowSmallView;
import com.ixsatro.latest.utils.SpConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ReportServer;

/**
 * The usage reports against the stub report server on 127.0.0.1:9191 (upload.example through the
 * test hosts file).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ReportServer server = new ReportServer();
	private final InfocDao dao = new InfocDao(app);
	/**
	 * Records whose content carries an open_time earlier than this are left out by records(), so
	 * uploads from earlier tests do not count.
	 */
	private long start;

	@Before
	public void setUp() throws Exception {
		// The upload thread is a process singleton bound to the context of its first caller.
		ReflectionHelpers.setStaticField(InfoCUploader.class, "task", null);
		start = System.currentTimeMillis();
		// Creates infoc.db now: the app's helpers racing the test's reads to create it would clash.
		dao.hasData();
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void screenStayTimeIsStoredThenUploadedAndDeletedOnOk() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The assertion below needs a stay_time of at least 100 ms.
		Thread.sleep(100);
		// Taken before pause() so the moment the screen was left cannot come before it.
		long paused = System.currentTimeMillis();
		main.pause();
		JSONObject r = waitForRecords(24, 1).get(0);
		assertEquals("1.0", r.getString("ver"));
		assertEquals("official", r.getString("cnid"));
		assertEquals("android", r.getString("device_type"));
		JSONObject content = new JSONObject(r.getString("content"));
		assertEquals("MainAtivity", content.getString("activity_name"));
		// The moment the screen was left: an open_time of 5000 and a stay_time of 120 give 5120,
		// which must fall between paused and now.
		long left = content.getLong("open_time") + content.getLong("stay_time");
		assertTrue(content.getLong("stay_time") >= 100 && left >= paused && left <= System.currentTimeMillis());
		// The stored row is deleted only after the server accepted the upload.
		Host.waitFor(() -> !dao.hasData());
	}

	@Test
	public void bigWindowStayTimeIsUploadedWhenItCloses() throws Exception {
		ServiceController<WindowService> service = Robolectric.buildService(WindowService.class).create();
		try {
			Thread.sleep(500); // the icon drops taps within 500 ms of the last one
			View icon = window(WindowSmallView.class);
			// Down and up share one timestamp, so this is a tap with no time for a long press.
			long t = SystemClock.uptimeMillis();
			icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
			// Runs the queued main-thread work so the tap opens the big window.
			shadowOf(Looper.getMainLooper()).idle();
			// Keeps the big window open long enough for stay_time to reach 100 ms.
			Thread.sleep(100);
			window(WindowBigView.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			JSONObject content = new JSONObject(waitForRecords(26, 1).get(0).getString("content"));
			assertEquals("0", content.getString("is_app_open"));
			assertTrue(content.getLong("stay_time") >= 100);
			Host.waitFor(() -> !dao.hasData());
		} finally {
			// Lets delayed main-thread work of the windows run before the service goes away.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			service.destroy();
			// Clears the static window manager so the next test's windows do not go through this
			// test's one.
			ReflectionHelpers.setStaticField(com.ixsatro.lastest.ui.BaseWindowManager.class, "mWindowManager", null);
		}
	}

	@Test
	public void hourlyAlarmSendsTheActiveReportOnceADay() throws Exception {
		Robolectric.buildService(ContentService.class).create();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

		// Fires the alarm by hand instead of waiting an hour.
		alarm.operation.send();
		JSONObject first = new JSONObject(waitForRecords(25, 1).get(0).getString("content"));
		assertEquals("1", first.getString("is_first_upload"));
		// Later alarms of the same day send nothing.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives a second upload time to arrive, so the count below shows that none was sent.
		Thread.sleep(1000);
		assertEquals(1, records(25).size());

		// The next day it is sent again, no longer as the first.
		app.getSharedPreferences("SP_ACTIVE_COLLECT_STATE", Context.MODE_PRIVATE).edit()
				.putString("upload_flag", "2000-01-01").commit();
		alarm.operation.send();
		// The second type 25 record of this test is the next-day one.
		JSONObject next = new JSONObject(waitForRecords(25, 2).get(1).getString("content"));
		assertEquals("0", next.getString("is_first_upload"));
	}

	@Test
	public void recordsAreKeptWhileUploadsAreForbiddenOrTheServerIsDownThenSent() throws Exception {
		// Uploads start allowed, so this first click forbids them.
		toggleUploadsInSettings();
		assertFalse(SpConfig.allowInfocUpload(app));
		visitHome();
		Host.waitFor(() -> dao.getInfocs(10).size() == 1);
		// Waits a while to show the record stays stored and is not uploaded.
		Thread.sleep(1000);
		assertEquals(1, dao.getInfocs(10).size());
		assertEquals(0, records(24).size());

		toggleUploadsInSettings();
		// Uploads are allowed again, but with the server down the next attempt must fail.
		server.stop();
		visitHome();
		// The upload thread tried, failed, and waits for the next record.
		Host.waitFor(() -> dao.getInfocs(10).size() == 2 && uploadThreadWaiting());
		assertEquals(2, dao.getInfocs(10).size());

		server.start();
		visitHome();
		// Both kept records and the new one reach the server.
		assertEquals(3, waitForRecords(24, 3).size());
		Host.waitFor(() -> !dao.hasData());
	}

	private void toggleUploadsInSettings() {
		ActivityController<LastestSettingActivity> c = Robolectric.buildActivity(LastestSettingActivity.class).setup();
		c.get().findViewById(R.id.allow_infoc_upload).performClick();
		c.pause().stop().destroy();
	}

	private void visitHome() {
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean uploadThreadWaiting() {
		Thread task = ReflectionHelpers.getStaticField(InfoCUploader.class, "task");
		// WAITING shows the thread is blocked until woken, not busy or finished.
		return task != null && task.getState() == Thread.State.WAITING;
	}

	/** The overlay window of exactly that class. */
	private <T extends View> T window(Class<T> cls) {
		// The overlay views are looked up in Robolectric's window manager shadow.
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			// Exact class match: a subclass of cls is not returned.
			if (v.getClass() == cls) {
				return cls.cast(v);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	private List<JSONObject> waitForRecords(final int type, final int count) throws Exception {
		Host.waitFor(() -> records(type).size() >= count);
		return records(type);
	}

	/** The records of that type the server took during this test (stray uploads of earlier tests left out). */
	private List<JSONObject> records(int type) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String data : server.getRecords()) {
			JSONObject r = new JSONObject(data);
			JSONObject content = new JSONObject(r.getString("content"));
			// Records with no open_time, such as those of other types, always pass the time
			// filter.
			if (r.getInt("infoc_type_id") == type && content.optLong("open_time", start) >= start) {
				found.add(r);
			}
		}
		return found;
	}
}
