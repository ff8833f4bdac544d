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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatro.lastest.cache.ThumbnailCache;
import com.ixsatro.lastest.common.TimeFormater;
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
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	private File root;
	/** Yesterday: a1. Three days ago: b2 (13:00, listed first) and b1 (12:00, with EXIF). */
	private File a1, b1, b2;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = Host.newStorageRoot();
		File camera = new File(root, "DCIM/Camera");
		a1 = photo(camera, "IMG_A1.jpg", Color.GREEN, -1, 12);
		b1 = photo(camera, "IMG_B1.jpg", Color.RED, -3, 12);
		ExifInterface exif = new ExifInterface(b1.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "TestMake");
		exif.setAttribute(ExifInterface.TAG_MODEL, "TestModel");
		exif.saveAttributes();
		// Saving the EXIF rewrites the file and so its time, so the time is set again.
		b1.setLastModified(time(-3, 12));
		b2 = photo(camera, "IMG_B2.jpg", Color.BLUE, -3, 13);
		// The scanner indexes the camera folder when the app starts.
		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// The test goes on once the guide view is visible.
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

	/**
	 * Today moved by `days`, at hour:00:00. Milliseconds keep the current value.
	 */
	private static long time(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis();
	}

	private static File photo(File dir, String name, int color, int days, int hour) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		File f = Host.writeFile(dir, name, jpg.toByteArray());
		// Fails the setup rather than letting files fall on the wrong days.
		assertTrue(f.setLastModified(time(days, hour)));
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
				// Both lists have views only after the load.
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
		// The grid holds views only for visible rows, so the child index is the position minus the
		// first visible one.
		View child = g.getChildAt(position - g.getFirstVisiblePosition());
		g.getOnItemLongClickListener().onItemLongClick(g, child, position, 0);
	}

	private static void tap(GridView g, int position) {
		g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, 0);
	}

	/** Position of the left row labelled with the day of the given photo and the count. */
	private int row(LastestPhotosActivity a, File first, int count) {
		// The label is the day text followed by the count, as in "…(2)".
		String label = TimeFormater.format(app, first.lastModified()) + "(" + count + ")";
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++) {
			if (label.equals(text(l.getChildAt(i), R.id.time))) {
				return l.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	/** Chooses the day of the given photo in the left list and waits for its grid. */
	private void chooseDay(LastestPhotosActivity a, File first, final int count) throws Exception {
		final ListView l = list(a);
		final GridView g = grid(a);
		int r = row(a, first, count);
		assertTrue(r >= 0);
		l.performItemClick(l.getChildAt(r - l.getFirstVisiblePosition()), r, 0);
		final String path = first.getPath();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The grid reloads asynchronously; its count, first path and child views must all
				// match before it counts as shown.
				return g.getAdapter().getCount() == count && path.equals(info(g, 0).path)
						&& g.getChildCount() == count;
			}
		});
	}

	private static LastestPhotosActivity.GridViewItemInfo info(GridView g, int position) {
		return (LastestPhotosActivity.GridViewItemInfo) g.getAdapter().getItem(position);
	}

	private static void click(LastestPhotosActivity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog(LastestPhotosActivity a, String tag) {
		// Commits the pending fragment transaction, so the dialog can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(f);
		return (AlertDialog) f.getDialog();
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Which of open, delete, locate, detail are clickable. */
	private static String buttons(LastestPhotosActivity a) {
		// Digit order: open, delete, locate, detail.
		int[] ids = {R.id.id_open_button, R.id.id_delete_button, R.id.id_locate_button, R.id.id_detail_button};
		String s = "";
		for (int id : ids) {
			s += a.findViewById(id).isClickable() ? "1" : "0";
		}
		return s;
	}

	private static String indicator(LastestPhotosActivity a) {
		return text(a.getWindow().getDecorView(), R.id.indicator_text);
	}

	@Test
	public void recentPhotosByDayAndTheBottomBarActions() throws Exception {
		final LastestPhotosActivity a = openFromHome();
		final GridView g = grid(a);
		// A row per day, the newer first; a day fills the grid with its photos, newest first.
		int ra = row(a, a1, 1);
		// The newer day's row comes above the older one.
		assertTrue(ra >= 0 && row(a, b2, 2) > ra);
		chooseDay(a, a1, 1);
		chooseDay(a, b2, 2);
		// b1 (12:00) follows b2 (13:00).
		assertEquals(b1.getPath(), info(g, 1).path);
		final ImageView thumb = (ImageView) g.getChildAt(1).findViewById(R.id.image);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() != null;
			}
		});

		// Long press: multi-select with one photo; select-all takes both.
		longPress(g, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.multi_select_view).getVisibility());
		assertEquals("1 selected", indicator(a));
		click(a, R.id.all_selected_btn);
		assertEquals("2 selected", indicator(a));

		// Open shares both photos and ends the selection.
		click(a, R.id.id_open_button);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertTrue(uris.contains(Uri.fromFile(b1)) && uris.contains(Uri.fromFile(b2)));
		assertEquals(View.GONE, a.findViewById(R.id.multi_select_view).getVisibility());

		// Locate shows the path and copies it.
		longPress(g, 1);
		click(a, R.id.id_locate_button);
		AlertDialog locate = dialog(a, "dialog");
		assertEquals(b1.getPath(), message(locate));
		locate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(b1.getPath(), cm.getPrimaryClip().getItemAt(0).getText().toString());

		// Detail: size, time, path and the EXIF fields.
		longPress(g, 1);
		click(a, R.id.id_detail_button);
		AlertDialog detail = dialog(a, "custom_dialog");
		assertEquals("IMG_B1.jpg", text(detail.getWindow().getDecorView(), R.id.name));
		String d = text(detail.getWindow().getDecorView(), R.id.text_detail);
		assertTrue(d, d.contains(Utils.formatFileSize(b1.length())) && d.contains(b1.getPath())
				&& d.contains(Utils.millis2StringDate(b1.lastModified()))
				&& d.contains("TestMake") && d.contains("TestModel") && d.contains("64/48"));
		detail.dismiss();
		click(a, R.id.cancle_btn);

		// Delete asks first, then removes the file; the day row counts one photo.
		longPress(g, 0);
		delete(a);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return g.getAdapter().getCount() == 1 && row(a, b1, 1) >= 0;
			}
		});
		assertFalse(b2.exists());
		assertEquals(b1.getPath(), info(g, 0).path);
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
	}

	/** Delete on the bottom bar, confirmed in its dialog. */
	private static void delete(LastestPhotosActivity a) {
		click(a, R.id.id_delete_button);
		AlertDialog delete = dialog(a, "dialog");
		assertEquals("Delete 1 selected item(s)?", message(delete));
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void photoViewerPagesTheDayAndTapTogglesTheHeader() throws Exception {
		LastestPhotosActivity a = openFromHome();
		chooseDay(a, b2, 2);
		tap(grid(a), 1);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotosDetailActivity.class.getName(), intent.getComponent().getClassName());
		final PhotosDetailActivity v = Robolectric.buildActivity(PhotosDetailActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
		final TextView title = (TextView) v.findViewById(R.id.indicator_text);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "2/2".equals(title.getText().toString()) && pager.getCurrentItem() == 1
						&& image(pager) != null && image(pager).getDrawable() != null;
			}
		});
		pager.setCurrentItem(0, false);
		assertEquals("1/2", title.getText().toString());

		// A single tap on the photo hides the header, the next one shows it again.
		View header = v.findViewById(R.id.header);
		singleTap(image(pager));
		assertEquals(View.INVISIBLE, header.getVisibility());
		singleTap(image(pager));
		assertEquals(View.VISIBLE, header.getVisibility());
	}

	@Test
	public void selectionLocksAndUnlocksTheButtons() throws Exception {
		LastestPhotosActivity a = openFromHome();
		GridView g = grid(a);
		chooseDay(a, b2, 2);
		// Nothing is selected, so all four buttons are locked.
		assertEquals("0000", buttons(a));
		longPress(g, 0);
		assertEquals("1111", buttons(a));
		assertFalse(list(a).isEnabled());
		assertEquals(View.VISIBLE, g.getChildAt(0).findViewById(R.id.check).getVisibility());
		// Two photos: locate and detail act on one only.
		tap(g, 1);
		assertEquals("2 selected", indicator(a));
		// Locate and detail act on a single photo only.
		assertEquals("1100", buttons(a));
		// Everything selected: the select-all button clears the selection, then takes all again.
		click(a, R.id.all_selected_btn);
		assertEquals("0 selected", indicator(a));
		assertEquals("0000", buttons(a));
		click(a, R.id.all_selected_btn);
		assertEquals("1100", buttons(a));
		tap(g, 0);
		assertEquals("1111", buttons(a));
		// A deselected item's check becomes INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, g.getChildAt(0).findViewById(R.id.check).getVisibility());
		// Deselecting the last photo leaves multi-select; Back leaves it before the screen.
		tap(g, 1);
		assertEquals(View.GONE, a.findViewById(R.id.multi_select_view).getVisibility());
		assertTrue(list(a).isEnabled());
		longPress(g, 1);
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.multi_select_view).getVisibility());
		assertEquals("0000", buttons(a));
		// Back is used up by leaving multi-select, so the screen stays.
		assertFalse(a.isFinishing());

		// An item removed from the grid leaves the selection too.
		LastestPhotosActivity.GridViewAdapter adapter = (LastestPhotosActivity.GridViewAdapter) g.getAdapter();
		adapter.setItemSelected(1, true);
		adapter.removeItem(info(g, 1));
		// Removing a selected item also removes its entry from the selected map.
		assertTrue(adapter.getSelectedMap().isEmpty());
		assertEquals("0000", buttons(a));
	}

	@Test
	public void dayFromTheIntentIsChosenAndItsRowFollowsADelete() throws Exception {
		// As the pie opens it: the day key of a photo.
		Intent intent = new Intent(app, LastestPhotosActivity.class)
				.putExtra(LastestPhotosActivity.KEY_CHOICE_TAG, (int) TimeFormater.millis2LongDate(b2.lastModified()))
				.putExtra(DialogFragmentActivity.EXTRA_WINDOW_ENTER, true);
		final LastestPhotosActivity a = open(intent);
		final GridView g = grid(a);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return g.getAdapter().getCount() == 2 && b2.getPath().equals(info(g, 0).path);
			}
		});
		longPress(g, 0);
		delete(a);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return g.getAdapter().getCount() == 1;
			}
		});
		// The day row is kept with its new count, and the other day is untouched.
		assertTrue(row(a, b1, 1) >= 0);
		assertTrue(row(a, a1, 1) >= 0);
	}

	@Test
	public void deletingTheLastPhotoOfADayRebuildsTheDays() throws Exception {
		final LastestPhotosActivity a = openFromHome();
		chooseDay(a, a1, 1);
		longPress(grid(a), 0);
		delete(a);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !a1.exists() && row(a, b2, 2) >= 0;
			}
		});
		assertEquals(-1, row(a, a1, 1));
	}

	@Test
	public void deleteOfAMissingFileFails() throws Exception {
		final LastestPhotosActivity a = openFromHome();
		final GridView g = grid(a);
		chooseDay(a, b2, 2);
		longPress(g, 0);
		// Removed underneath the selection, so the delete fails.
		assertTrue(b2.delete());
		delete(a);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Could not delete the file".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(2, g.getAdapter().getCount());
		// On failure the grid keeps both items, but multi-select still ends.
		assertEquals(View.GONE, a.findViewById(R.id.multi_select_view).getVisibility());
	}

	@Test
	public void dayStartIsLocalMidnightOutsideUtc() {
		TimeZone zone = TimeZone.getDefault();
		// UTC+8 with no daylight saving, so a day start taken in UTC would be 8 hours off.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			long noon = time(-1, 12);
			// time() keeps the current milliseconds, so noon % 1000 is stripped before going back
			// 12 h to local midnight.
			assertEquals(noon - noon % 1000 - 12 * 3600000L, TimeFormater.getDate(noon));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void diskCacheLookupsCloseTheirFiles() throws Exception {
		ThumbnailCache cache = new ThumbnailCache(app);
		cache.addBitmapToDisk(a1.getPath(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 8, 8);
		// A descriptor left open per lookup would show up 20 times below.
		for (int i = 0; i < 20; i++) {
			assertNotNull(cache.getBitmapFromDiskCache(a1.getPath(), 8, 8));
		}
		String name = ThumbnailCache.getAlterFileName(a1.getPath(), 8, 8);
		int open = 0;
		// On Linux, /proc/self/fd lists this process's open descriptors; the canonical path gives
		// the file each one points to.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			open += fd.getCanonicalPath().endsWith(name) ? 1 : 0;
		}
		assertEquals(0, open);
	}

	/** The photo shown on the pager's current page. */
	private static GestureImageView image(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			int left = page.getLeft() - pager.getScrollX();
			// The page whose left edge is at the scroll offset is the one on screen.
			if (left == 0 && page instanceof ViewGroup && ((ViewGroup) page).getChildCount() > 0) {
				return (GestureImageView) ((ViewGroup) page).getChildAt(0);
			}
		}
		return null;
	}

	private static void singleTap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// 500 ms lets the tap count as a single tap and not as the first half of a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
