package com.ixsatro.lastest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.ReportServer;
import stubs.server.UpdateServer;

/**
 * Starts the app as a launcher does and plays the host: every activity and service the app asks
 * for is started, and the one tap a person makes (the guide's last button) is made. Each screen's
 * visible texts are printed and its picture written to target/screens. Run it with the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * screens numbers the pictures in the order taken; last is the latest screen's controller,
	 * paused before the next screen starts.
	 */
	private int screens;
	private ActivityController<? extends Activity> last;

	@Test
	public void start() throws Exception {
		// The app's update and report servers (updates.example and upload.example reach 127.0.0.1
		// through the test hosts file). No release is published: the app's check finds no update.
		UpdateServer updates = new UpdateServer();
		ReportServer reports = new ReportServer(new File("target/reports.txt"));
		updates.start();
		reports.start();
		// The servers are stopped in finally, so a failed run still stops them.
		try {
			run();
		} finally {
			updates.stop();
			reports.stop();
		}
		System.out.println("== reports received: " + reports.getRecords());
	}

	private void run() throws Exception {
		Activity screen = Robolectric.buildActivity(LaunchActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		settle();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			// Each page is made current without animation and settled, so its picture shows that
			// page alone.
			pager.setCurrentItem(page, false);
			settle();
			show(screen, "guide page " + (page + 1));
		}
		// The guide pages each hold a copy of this button; shownView returns the one on the
		// visible page.
		Host.shownView(screen, R.id.guide_page_button).performClick();
		Intent next;
		// Robolectric queues the activities the app starts; each is built in turn until none is
		// left, so a screen that starts another is followed too.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			// The previous screen is paused and stopped first, as when a new screen comes to the
			// front.
			if (last != null) {
				last.pause().stop();
			}
			last = Robolectric.buildActivity(cls, next).setup();
			screen = last.get();
			// The services the new screen asked for are started before its picture is taken.
			startServices();
			// The home screen counts in the background: give it time before it is shown.
			Thread.sleep(3000);
			settle();
			show(screen, cls.getSimpleName());
		}
		// Every scheduled alarm is fired at once (the hourly daily-report alarm); leaving the last
		// screen records its stay time, which is uploaded.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			alarm.operation.send();
		}
		last.pause();
		// Lets the upload's background work run before start() stops the servers.
		settle();
	}

	private void startServices() throws Exception {
		Intent intent;
		// Loops until the queue is empty, so a service started during another's creation is
		// started too.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// No flags and start id 1, as for a first start.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			System.out.println("service started: " + cls.getSimpleName());
		}
	}

	/** Lets the app's background work finish and its results reach the screen. */
	private void settle() throws Exception {
		// 20 rounds of idling plus 100 ms: about 2 s for background threads to post their results
		// to the main looper.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + name + ":" + texts);
		// The decor view must have been laid out: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The counter keeps the files in screen order: a third screen named "guide page 3" becomes
		// 03-guide-page-3.png.
		File png = new File(dir, String.format("%02d-%s.png", ++screens, name.replace(' ', '-')));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + png.getPath());
	}

	private static void collect(View view, StringBuilder texts) {
		// Views off the screen, such as the pager's neighbouring pages, are not visible.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
