package com.ixsatro.lastest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.concurrent.Callable;

/** Test helpers: waiting for the app's background work, and a storage root under /mnt. */
public class Host {

	/** Runs the main looper and waits, until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 10000);
	}

	/** The same, waiting at most that many milliseconds. */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// The deadline is fixed once; even with 0 ms, the condition is checked once before the
		// timeout fails.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The main looper is idled before each check so posted results have landed.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails the test instead of waiting forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until a view with this id is shown on the activity's screen and returns it; pager pages
	 * each hold their own copy of a view, so the shown one is the one a person can tap.
	 */
	public static View shownView(final Activity activity, final int id) throws Exception {
		// An array holds the result because the anonymous Callable can only capture final locals.
		final View[] shown = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only touchables count; if several shown views share the id, the last one found
				// wins.
				for (View v : activity.getWindow().getDecorView().getTouchables()) {
					if (v.getId() == id && v.isShown()) {
						shown[0] = v;
					}
				}
				return shown[0] != null;
			}
		});
		return shown[0];
	}

	/** A writable folder under /mnt, which CommonStaticMethods.getSdcardRoot lists as a storage root. */
	public static File newStorageRoot() {
		// nanoTime keeps the roots of separate tests apart; mkdirs must create the folder, so one
		// that already exists fails the test.
		File root = new File("/mnt/lastest-test-" + System.nanoTime());
		assertTrue(root.mkdirs());
		return root;
	}

	public static File writeFile(File dir, String name, byte[] data) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	public static void delete(File f) {
		// Children are deleted first because File.delete removes only empty folders; failures are
		// ignored.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
