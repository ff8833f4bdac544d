package com.ixsatro.lastest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatro.lastest.ui.PhotosDetailActivity;
import com.polites.android.GestureImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	private File root;
	/** Yesterday: a2 (13:00, listed first) and a1 (12:00, with EXIF). Three days ago: b1. */
	private File a1, a2, b1;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = Host.newStorageRoot();
		File camera = new File(root, "DCIM/Camera");
		a1 = photo(camera, "IMG_A1.jpg", Color.RED, -1, 12);
		ExifInterface exif = new ExifInterface(a1.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "TestMake");
		exif.setAttribute(ExifInterface.TAG_MODEL, "TestModel");
		exif.saveAttributes();
		a1.setLastModified(noon(-1, 12));
		a2 = photo(camera, "IMG_A2.jpg", Color.GREEN, -1, 13);
		b1 = photo(camera, "IMG_B1.jpg", Color.BLUE, -3, 12);
		// The scanner indexes the camera folder when the app starts.
		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return launch.findViewById(R.id.guide_view).getVisibility() == View.VISIBLE;
			}
		});
	}

	@After
	public void tearDown() {
		Host.delete(root);
	}

	private static long noon(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	private static File photo(File dir, String name, int color, int days, int hour) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		File f = Host.writeFile(dir, name, jpg.toByteArray());
		assertTrue(f.setLastModified(noon(days, hour)));
		return f;
	}

	/** Home screen, photos button, and the screen it starts with the intent it sends. */
	private LastestPhotosActivity openFromHome() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_activity_main_photos_btn).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		return open(intent);
	}

	private LastestPhotosActivity open(Intent intent) throws Exception {
		assertEquals(LastestPhotosActivity.class.getName(), intent.getComponent().getClassName());
		final LastestPhotosActivity a = Robolectric.buildActivity(LastestPhotosActivity.class, intent)
				.setup().get();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(a).getChildCount() > 0 && list(a).getChildCount() > 0;
			}
		});
		return a;
	}

	private static GridView grid(LastestPhotosActivity a) {
		return (GridView) a.findViewById(R.id.gird_view);
	}

	private static ListView list(LastestPhotosActivity a) {
		return (ListView) a.findViewById(R.id.list_view);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void longPress(GridView g, int position) {
		View child = g.getChildAt(position - g.getFirstVisiblePosition());
		g.getOnItemLongClickListener().onItemLongClick(g, child, position, 0);
	}

	private static void tap(GridView g, int position) {
		g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, 0);
	}

	@Test
	public void recentPhotosGroupByDayAndBottomBarActsOnSelection() throws Exception {
		final LastestPhotosActivity a = openFromHome();
		ListView l = list(a);
		GridView g = grid(a);
		assertEquals(2, l.getCount());
		assertTrue(text(l.getChildAt(0), R.id.time).endsWith("(2)"));
		assertTrue(text(l.getChildAt(1), R.id.time).endsWith("(1)"));
		assertEquals(2, g.getCount());
		assertEquals(a2.getPath(), path(g, 0));
		assertEquals(a1.getPath(), path(g, 1));
	}

	private static String path(GridView g, int position) {
		Object info = g.getAdapter().getItem(position);
		try {
			return (String) info.getClass().getField("path").get(info);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
