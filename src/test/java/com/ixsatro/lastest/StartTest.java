package com.ixsatro.lastest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixsatro.lastest.common.CommonStaticMethods;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private File root;

	@After
	public void tearDown() {
		if (root != null) {
			Host.delete(root);
		}
	}

	@Test
	public void firstLaunchShowsGuideThenHomeAndSecondLaunchGoesHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return launch.findViewById(R.id.guide_view).getVisibility() == View.VISIBLE;
			}
		});
		ViewPager pager = (ViewPager) launch.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(CommonStaticMethods.isFirstLaunch(app));

		pager.setCurrentItem(2, false);
		// The last page's button is the one that leaves the guide.
		Host.shownView(launch, R.id.guide_page_button).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertFalse(CommonStaticMethods.isFirstLaunch(app));
		assertTrue(launch.isFinishing());

		ActivityController<LaunchActivity> second = Robolectric.buildActivity(LaunchActivity.class).setup();
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.get().isFinishing());
		// The home-screen shortcut is asked for once, on the first launch only.
		int shortcuts = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				shortcuts++;
			}
		}
		assertEquals(1, shortcuts);
	}

	@Test
	public void homeCountsFilesInTheScannedFolders() throws Exception {
		root = Host.newStorageRoot();
		Host.writeFile(new File(root, "Download"), "notes.txt", "hello".getBytes());
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		Host.writeFile(new File(root, "DCIM/Camera"), "IMG_1.jpg", jpg.toByteArray());

		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return launch.findViewById(R.id.guide_view).getVisibility() == View.VISIBLE;
			}
		});
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Photos(1)".equals(text(main, R.id.photos_text))
						&& "Downloads(1)".equals(text(main, R.id.downloads_text));
			}
		});
		assertEquals(WindowService.class.getName(),
				shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(com.ixsatro.lastest.services.ContentService.class.getName(),
				shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(text(main, R.id.installs_text).startsWith("Installs("));
		assertTrue(text(main, R.id.apps_text).startsWith("Apps("));
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
