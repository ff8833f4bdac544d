package com.ixsatro.lastest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private File root;

	@After
	public void tearDown() {
		if (root != null) {
			Host.delete(root);
		}
	}

	@Test
	public void recentDownloadsListOpenLocateDetailDelete() throws Exception {
		root = Host.newStorageRoot();
		File dl = new File(root, "Download");
		File txt = Host.writeFile(dl, "notes.txt", "hello".getBytes());
		File jpg = Host.writeFile(dl, "pic.jpg", jpeg());
		txt.setLastModified(System.currentTimeMillis() - 3 * 3600000L);

		final LastestDownloadActivity a = (LastestDownloadActivity) openFromHome(R.id.id_activity_main_downloads_btn);
		final ListView list = (ListView) a.findViewById(R.id.id_install_listview);
		waitForRows(list, 2);
		// Newest first: the picture, then the text file.
		View row = list.getChildAt(1);
		assertEquals("notes.txt", text(row, R.id.text_name));
		assertEquals("From Downloads", text(row, R.id.text_from));
		assertEquals("5 B 3 h ago", text(row, R.id.text_detail));
		final ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.image);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() instanceof BitmapDrawable;
			}
		});

		// Open the text file.
		clickRow(list, 1);
		assertEquals("1/2", text(a, R.id.indicator));
		a.findViewById(R.id.id_open_button).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(txt.getPath(), view.getData().getPath());

		// Locate shows the path and copies it.
		a.findViewById(R.id.id_locate_button).performClick();
		AlertDialog dialog = dialog(a, "dialog");
		assertEquals(txt.getPath(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(txt.getPath(), cm.getPrimaryClip().getItemAt(0).getText().toString());

		// Detail shows type, size and path.
		a.findViewById(R.id.id_detail_button).performClick();
		dialog = dialog(a, "custom_dialog");
		assertEquals("Type: Text file\nSize: 5 B\nPath: " + txt.getPath() + "\n",
				((TextView) dialog.findViewById(R.id.text_detail)).getText().toString());
		dialog.dismiss();

		// Delete asks, then deletes the file and drops its row.
		a.findViewById(R.id.id_delete_button).performClick();
		dialog(a, "dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRows(list, 1);
		assertFalse(txt.exists());
		assertTrue(jpg.exists());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	/** Scans as on the first start, then opens the home screen and taps one of its buttons. */
	private Activity openFromHome(int button) throws Exception {
		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return launch.findViewById(R.id.guide_view).getVisibility() == View.VISIBLE;
			}
		});
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static void waitForRows(final ListView list, final int n) throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 800);
				return list.getAdapter().getCount() == n && list.getChildCount() == n;
			}
		});
	}

	private static void clickRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	private static AlertDialog dialog(FragmentActivity a, String tag) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return (AlertDialog) f.getDialog();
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
