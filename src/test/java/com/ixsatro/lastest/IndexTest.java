package com.ixsatro.lastest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatro.lastest.cache.CachedDownloadSource;
import com.ixsatro.lastest.cache.CachedInstallSource;
import com.ixsatro.lastest.cache.CachedPictureSource;
import com.ixsatro.lastest.cache.RecentPackageBlackList;
import com.ixsatro.lastest.indexer.AppInstallWriter;
import com.ixsatro.lastest.indexer.DownloadsDataWriter;
import com.ixsatro.lastest.indexer.LastestDataSource;
import com.ixsatro.lastest.indexer.PhotosDataWriter;
import com.ixsatro.lastest.indexer.StorageManager;
import com.ixsatro.lastest.services.ContentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The background index: the folder watchers (Robolectric's FileObserver delivers real inotify events
 * through java.nio's WatchService: create and move-in arrive as CREATE, delete and move-out as DELETE),
 * the manifest receivers, and the rules of LastestDataSource and the writers.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<File> roots = new ArrayList<File>();
	private ServiceController<ContentService> service;

	@After
	public void tearDown() {
		// The service is destroyed before the roots are deleted.
		if (service != null) {
			service.destroy();
		}
		for (File root : roots) {
			Host.delete(root);
		}
	}

	private File newRoot(String... folders) {
		File root = Host.newStorageRoot();
		roots.add(root);
		for (String folder : folders) {
			// Each folder must be new; mkdirs returning false fails the test.
			assertTrue(new File(root, folder).mkdirs());
		}
		return root;
	}

	/** The host creates the service that MainActivity / OneKeyActivity / AutoRunReceiver ask for. */
	private void startContentService(Intent intent) {
		// No flags and start id 1, as for a first start.
		service = Robolectric.buildService(ContentService.class, intent).create().startCommand(0, 1);
	}

	private void startContentService() {
		startContentService(new Intent(app, ContentService.class));
	}

	private List<String> downloads() {
		List<String> ret = new ArrayList<String>();
		for (CachedDownloadSource.LastestDownloadFileInformation i
				: CachedDownloadSource.getInstance().getDownloadsInf(app, 20, -1, true)) {
			ret.add(i.strFilePath);
		}
		return ret;
	}

	private List<String> photos() {
		List<String> ret = new ArrayList<String>();
		for (CachedPictureSource.LastestPhotoInformation i : CachedPictureSource.getInstance().getPhotosInf(app, -1, 7)) {
			ret.add(i.strFilePath);
		}
		return ret;
	}

	private List<String> installs() {
		List<String> ret = new ArrayList<String>();
		for (CachedInstallSource.LastestInstallInformation i : CachedInstallSource.getInstance().getInstallsInf(app, 20, -1L)) {
			ret.add(i.strPackageName);
		}
		return ret;
	}

	/** Status of every row with this value in column, oldest first, e.g. "0" or "1,0". */
	private String statuses(String table, String column, String value) {
		SQLiteDatabase db = StorageManager.getInstance().getStorageDb(app, false);
		// Ordered by _id, so the oldest row comes first; the tests read 0 as a live row and 1 as
		// one marked deleted, and "1,0" is an old marked row followed by a live one.
		Cursor c = db.query(table, new String[] {"status"}, column + "=?", new String[] {value}, null, null, "_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getInt(0));
		}
		c.close();
		// The database is opened and closed on every call, so polling leaves no handle open.
		db.close();
		return sb.toString();
	}

	/** Waits until the download listener has started watching folder this many times. */
	private void waitWatched(File folder, final int times) throws Exception {
		// The listener's log line is the test's only sign of a watcher start; only exact matches
		// for this path count.
		final String watching = "Add folder to DOWNLOAD LISTENER: " + folder.getPath();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int starts = 0;
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloadFileListener")) {
					starts += watching.equals(item.msg) ? 1 : 0;
				}
				// Equality, not at least: if a further start happens, the wait times out.
				return starts == times;
			}
		});
	}

	private void waitListed(final Callable<List<String>> list, final String item, final boolean listed) throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits for the item to appear when listed is true, and to disappear when it is
				// false.
				return list.call().contains(item) == listed;
			}
		});
	}

	private final Callable<List<String>> downloadList = new Callable<List<String>>() {
		public List<String> call() {
			return downloads();
		}
	};

	private final Callable<List<String>> photoList = new Callable<List<String>>() {
		public List<String> call() {
			return photos();
		}
	};

	private void waitStatus(final String table, final String path, final String expected) throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(statuses(table, "path", path));
			}
		});
	}

	private void packageBroadcast(String action, String pkg, boolean replacing) throws Exception {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		intent.putExtra(Intent.EXTRA_UID, 10077);
		// EXTRA_REPLACING is put only for an update, as the system sends it.
		if (replacing) {
			intent.putExtra(Intent.EXTRA_REPLACING, true);
		}
		deliver(intent);
	}

	/**
	 * A system broadcast as Android hands it to manifest receivers: resolved through the manifest's
	 * filters (data schemes included) and given to a new instance of each receiver on the main thread.
	 * Robolectric's sendBroadcast matches manifest receivers by action only, so an intent with data
	 * (package:, file:) never reaches them that way.
	 */
	private void deliver(Intent intent) throws Exception {
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		// Idles the main looper so that work the receivers posted has run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Registers the package so package manager queries find it.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	// ---- the jobs, delivered as the host delivers them

	@Test
	public void watchedFoldersRecordCreatedAndMovedFilesAndMarkRemovedOnes() throws Exception {
		// Download and DCIM/Camera are watched; files are moved in from and out to "elsewhere".
		File root = newRoot("Download", "DCIM/Camera", "elsewhere");
		File download = new File(root, "Download");
		startContentService();

		String a = Host.writeFile(download, "a.txt", "a".getBytes()).getPath();
		waitListed(downloadList, a, true);
		File outside = Host.writeFile(new File(root, "elsewhere"), "b.txt", "b".getBytes());
		File b = new File(download, "b.txt");
		// A rename in from another folder arrives as CREATE and is recorded like a new file.
		assertTrue(outside.renameTo(b));
		waitListed(downloadList, b.getPath(), true);

		// The download screen shows what the watcher recorded.
		LastestDownloadActivity screen = Robolectric.buildActivity(LastestDownloadActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.id_install_listview);
		// Waits for both recorded rows; only the list's laid-out child views are checked below.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= 2;
			}
		});
		boolean shown = false;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.text_name);
			TextView from = (TextView) list.getChildAt(i).findViewById(R.id.text_from);
			if ("a.txt".equals(name.getText().toString())) {
				// a.txt must show a source ending in Downloads.
				shown = from.getText().toString().endsWith("Downloads");
			}
		}
		assertTrue(shown);

		assertTrue(new File(a).delete());
		// A deleted file's row is marked 1 and not removed: the path still has one row.
		waitStatus("downloads", a, "1");
		// A move out arrives as DELETE and is marked the same way; the marked row drops out of
		// downloads().
		assertTrue(b.renameTo(new File(root, "elsewhere/b.txt")));
		waitStatus("downloads", b.getPath(), "1");
		assertFalse(downloads().contains(b.getPath()));

		// A new subfolder restarts the watchers (each start logs the folders it watches); the folder
		// is still watched after it.
		assertTrue(new File(download, "sub").mkdir());
		// Count 2: the start at service creation plus the restart for sub.
		waitWatched(download, 2);
		String c = Host.writeFile(download, "c.txt", "c".getBytes()).getPath();
		// c gets a live row, so the folder is still watched after the restart.
		waitStatus("downloads", c, "0");

		String photo = Host.writeFile(new File(root, "DCIM/Camera"), "IMG_1.jpg", new byte[] {1}).getPath();
		waitListed(photoList, photo, true);
		assertTrue(new File(photo).delete());
		waitStatus("pictures", photo, "1");
	}

	@Test
	public void targetFolderAppearingLaterIsScannedAndWatched() throws Exception {
		// Only DCIM exists when the service starts; Camera and UCDownloads appear later.
		File root = newRoot("DCIM");
		startContentService();

		// Folders made after the start: one under a watched parent, one right under the root.
		String photo = Host.writeFile(new File(root, "DCIM/Camera"), "IMG_2.jpg", new byte[] {1}).getPath();
		File uc = new File(root, "UCDownloads");
		String page = Host.writeFile(uc, "page.html", "p".getBytes()).getPath();
		waitListed(photoList, photo, true);
		waitListed(downloadList, page, true);
		// A file under UCDownloads is recorded with the source Browser.
		assertEquals("Browser", CachedDownloadSource.getInstance().getItemInformation(app,
				new DownloadsDataWriter(app).getItemId(page)).strFrom);

		// The watchers restarted before the scan now cover the new folder.
		String later = Host.writeFile(uc, "later.zip", "z".getBytes()).getPath();
		waitListed(downloadList, later, true);
	}

	@Test
	public void packageBroadcastsRecordInstallsAndMarkRemovalsButSkipReplacements() throws Exception {
		String pkg = "com.example.notes";
		// The package is installed before ADDED is sent, as the system does.
		install(pkg);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, pkg, false);
		assertEquals("0", statuses("installs", "app_package", pkg));
		assertTrue(installs().contains(pkg));

		// An update: REMOVED then ADDED, both with REPLACING, changes nothing.
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, true);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, pkg, true);
		assertEquals("0", statuses("installs", "app_package", pkg));

		// The package is gone before REMOVED arrives; its row is then marked 1 and left out of
		// installs().
		shadowOf(app.getPackageManager()).deletePackage(pkg);
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, false);
		assertEquals("1", statuses("installs", "app_package", pkg));
		assertFalse(installs().contains(pkg));
	}

	@Test
	public void mediaMountedRescansAndRestartsWatchersAtMostOnceIn3Seconds() throws Exception {
		File download = new File(newRoot(), "Download");
		String old = Host.writeFile(download, "old.pdf", "o".getBytes()).getPath();
		// The 3-second window counts from the first broadcast.
		long first = System.currentTimeMillis();
		deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(download.getParentFile())));
		// A second broadcast right after the first is dropped: one rescan, one start of the watchers.
		deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(download.getParentFile())));
		waitListed(downloadList, old, true);
		// Exactly one start shows that the second broadcast was dropped.
		waitWatched(download, 1);
		String fresh = Host.writeFile(download, "fresh.pdf", "f".getBytes()).getPath();
		waitListed(downloadList, fresh, true);

		// Sleeps until 3.1 s after the first broadcast, 100 ms past the window: with 2.4 s already
		// gone it sleeps 700 ms, and Math.max keeps it at 0 once that time has passed.
		Thread.sleep(Math.max(0, first + 3100 - System.currentTimeMillis()));
		// Still one start: the wait alone brings no restart.
		waitWatched(download, 1);
		deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(download.getParentFile())));
		// A broadcast after the window restarts the watchers.
		waitWatched(download, 2);
	}

	@Test
	public void bootStartsBothServicesAndTheIndexService() throws Exception {
		File root = newRoot("DCIM/Camera");
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Boot queues two starts, ContentService first, then WindowService; the test starts
		// ContentService itself with the queued intent.
		Intent first = shadowOf(app).getNextStartedService();
		Intent second = shadowOf(app).getNextStartedService();
		assertEquals(ContentService.class.getName(), first.getComponent().getClassName());
		assertEquals(WindowService.class.getName(), second.getComponent().getClassName());

		startContentService(first);
		String photo = Host.writeFile(new File(root, "DCIM/Camera"), "IMG_3.png", new byte[] {1}).getPath();
		waitListed(photoList, photo, true);
	}

	// ---- the rules the index rests on

	@Test
	public void downloadLimitsDropAndMarkMissingFiles() throws Exception {
		File dir = new File(newRoot("Download"), "Download");
		DownloadsDataWriter writer = new DownloadsDataWriter(app);
		String[] paths = new String[4];
		for (int i = 0; i < 4; i++) {
			paths[i] = Host.writeFile(dir, "f" + i, new byte[] {1}).getPath();
			// The timestamps are 1000, 2000, 3000 and 4000 for f0 to f3.
			writer.insertNewRecord(paths[i], "Downloads", 1000L * (i + 1), false);
		}
		LastestDataSource source = LastestDataSource.getInstance();
		// As tested, a limit of -1 with -1L gives null, while 0 with 0L returns all four rows.
		assertNull(source.getLastestDownloads(app, -1, -1L));
		assertEquals(4, source.getLastestDownloads(app, 0, 0L).length);
		// Newest first: a limit of 2 gives f3, then f2.
		List<LastestDataSource.LastestDownloadsData> newest = source.getDownloadsData(app, 2, -1L);
		assertEquals(paths[3], newest.get(0).strPath);
		assertEquals(paths[2], newest.get(1).strPath);
		// With 3000L as the second argument, two of the four rows remain.
		assertEquals(2, source.getDownloadsData(app, -1, 3000L).size());

		// The limit is applied before the file check: a missing file shortens the result.
		assertTrue(new File(paths[3]).delete());
		// The limit picked f3 and f2 before the file check, so only f2 is left, and f3's row is
		// marked 1.
		assertEquals(1, source.getLastestDownloads(app, 2, -1L).length);
		assertEquals("1", statuses("downloads", "path", paths[3]));
		// A limit of 5 covers every row: the three files still present come back.
		assertEquals(3, source.getLastestDownloads(app, 5, -1L).length);
	}

	@Test
	public void picturesAreLimitedToTheLastDaysThatHavePictures() throws Exception {
		File dir = new File(newRoot("DCIM/Camera"), "DCIM/Camera");
		long day = 86400000L;
		// Midnight UTC of today, rounded down to a multiple of 86,400,000 ms.
		long today = (System.currentTimeMillis() / day) * day;
		// Today 11:00 and 10:00, two days back at 01:00, five days back at 00:00; no picture falls
		// on yesterday.
		long[] times = {today + 11 * 3600000L, today + 10 * 3600000L, today - 2 * day + 3600000L, today - 5 * day};
		PhotosDataWriter writer = new PhotosDataWriter(app);
		String[] paths = new String[times.length];
		for (int i = 0; i < times.length; i++) {
			paths[i] = Host.writeFile(dir, "p" + i + ".jpg", new byte[] {1}).getPath();
			writer.insertNewRecord(paths[i], "Camera", times[i], true);
		}
		LastestDataSource source = LastestDataSource.getInstance();
		// Two days with pictures reach back over the empty day between them.
		List<LastestDataSource.LastestPhotosData> two = source.getLastestPicturesData(app, -1, 2);
		// Two days with pictures are today and two days back: 3 pictures, newest first.
		assertEquals(3, two.size());
		assertEquals(paths[0], two.get(0).strPath);
		assertEquals(paths[2], two.get(2).strPath);
		// Three days with pictures reach back five days: all 4.
		assertEquals(4, source.getLastestPictures(app, -1, 3).length);
		// A limit of 1 keeps a single picture even over 7 days.
		assertEquals(1, source.getLastestPictures(app, 1, 7).length);
		// Days -1 gives null.
		assertNull(source.getLastestPictures(app, -1, -1));
	}

	@Test
	public void duplicateChecksUpdateLiveRowsOnlyAndStatusMarkingFreesThePath() throws Exception {
		File dir = new File(newRoot("Download"), "Download");
		DownloadsDataWriter writer = new DownloadsDataWriter(app);
		String a = Host.writeFile(dir, "a", new byte[] {1}).getPath();
		writer.insertNewRecord(a, "Downloads", 1000L, true);
		writer.insertNewRecord(a, "Bluetooth", 2000L, true);
		// The second insert of a live path updates its row: one row holding the second source and
		// time.
		assertEquals("0", statuses("downloads", "path", a));
		LastestDataSource.LastestDownloadsData row = LastestDataSource.getInstance().getDownloadsData(app, 1, -1L).get(0);
		assertEquals("Bluetooth", row.strFrom);
		assertEquals(2000L, row.lTimeStamp);

		// A row marked deleted is not a duplicate: the path gets a new live row.
		writer.updateRecord(writer.getItemId(a), null, null, StorageManager.DOWNLOAD_STATUS_DELETED, -1L);
		// getItemId gives 0 once the path's only row is marked deleted.
		assertEquals(0, writer.getItemId(a));
		writer.insertNewRecord(a, "Downloads", 3000L, true);
		assertEquals("1,0", statuses("downloads", "path", a));

		// The batch path (more than 3 records) updates live paths and inserts the rest.
		DownloadsDataWriter.DownloadsRecordData[] batch = new DownloadsDataWriter.DownloadsRecordData[4];
		for (int i = 0; i < 4; i++) {
			batch[i] = new DownloadsDataWriter.DownloadsRecordData();
			batch[i].strFilePath = i == 0 ? a : Host.writeFile(dir, "b" + i, new byte[] {1}).getPath();
			batch[i].strFrom = "Downloads";
			// The timestamps are 5000, 4999, 4998 and 4997; a gets 5000, so its live row becomes
			// the newest.
			batch[i].lTimestamp = 5000L - i;
		}
		writer.insertNewRecord(batch, true);
		// Still "1,0": the batch updated a's live row instead of adding a third.
		assertEquals("1,0", statuses("downloads", "path", a));
		assertEquals(5000L, LastestDataSource.getInstance().getDownloadsData(app, 1, -1L).get(0).lTimeStamp);
		// 4 live rows: a plus b1 to b3.
		assertEquals(4, LastestDataSource.getInstance().getLastestDownloads(app, 20, -1L).length);

		AppInstallWriter installs = new AppInstallWriter(app);
		installs.insertNewRecord("com.example.twice", 1000L, true);
		installs.insertNewRecord("com.example.twice", 2000L, true);
		// Installs follow the same rule: one live row per package.
		assertEquals("0", statuses("installs", "app_package", "com.example.twice"));
	}

	@Test
	public void photoBatchUpdatesALiveRowAsASingleRecordDoes() throws Exception {
		File dir = new File(newRoot("DCIM/Camera"), "DCIM/Camera");
		PhotosDataWriter writer = new PhotosDataWriter(app);
		PhotosDataWriter.PhotosRecordData[] batch = new PhotosDataWriter.PhotosRecordData[4];
		for (int i = 0; i < 4; i++) {
			batch[i] = new PhotosDataWriter.PhotosRecordData();
			batch[i].strFilePath = Host.writeFile(dir, "q" + i + ".jpg", new byte[] {1}).getPath();
			batch[i].strFrom = "Screenshots";
			batch[i].lTimestamp = 2000L + i;
		}
		// The first batch path gets a live row beforehand, from Camera at 1000.
		writer.insertNewRecord(batch[0].strFilePath, "Camera", 1000L, true);
		writer.insertNewRecord(batch, true);
		assertEquals("0", statuses("pictures", "path", batch[0].strFilePath));
		// Given an item id, this returns that one row.
		LastestDataSource.LastestPhotosData row = LastestDataSource.getInstance().getLastestPicturesData(app, writer.getItemId(batch[0].strFilePath));
		assertEquals("Screenshots", row.strFrom);
		assertEquals(2000L, row.lTimeStamp);
	}

	@Test
	public void blackListedPackagesAreLeftOutEvenWithAQuoteInTheName() throws Exception {
		// The quote in the second name must be matched by the filter like any other character.
		String[] pkgs = {"com.example.kept", "com.example.o'brien", "com.example.hidden"};
		AppInstallWriter writer = new AppInstallWriter(app);
		for (String pkg : pkgs) {
			install(pkg);
			writer.insertNewRecord(pkg, 1000L, true);
		}
		RecentPackageBlackList blackList = RecentPackageBlackList.getInstance(app);
		blackList.addData(pkgs[1]);
		blackList.addData(pkgs[2]);
		// The entries are removed in finally so later tests see the list as before.
		try {
			List<String> listed = new ArrayList<String>();
			for (LastestDataSource.LastestInstallData d : LastestDataSource.getInstance().getInstallData(app, 20, -1L)) {
				listed.add(d.strPackageName);
			}
			assertTrue(listed.contains(pkgs[0]));
			assertFalse(listed.contains(pkgs[1]));
			assertFalse(listed.contains(pkgs[2]));
		} finally {
			blackList.removeData(pkgs[1]);
			blackList.removeData(pkgs[2]);
		}
	}

	@Test
	public void firstOpensFromParallelTasksAllSucceed() throws Exception {
		// MainActivity's count tasks and cache thread open the new index at the same moment.
		for (int round = 0; round < 20; round++) {
			// Deleting the database makes every round a first open.
			app.deleteDatabase("storage.db");
			// The latch releases all eight threads at once so they open the database together.
			final CountDownLatch go = new CountDownLatch(1);
			final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
			Thread[] threads = new Thread[8];
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new Thread() {
					public void run() {
						try {
							go.await();
							LastestDataSource.getInstance().getDownloadsData(app, 20, -1L);
						} catch (Throwable e) {
							// Only one failure is kept, which is enough to fail the round.
							failure.set(e);
						}
					}
				};
				threads[i].start();
			}
			go.countDown();
			for (Thread t : threads) {
				// All threads are joined before the assertion, so every failure has been recorded.
				t.join();
			}
			assertNull(failure.get());
		}
	}
}
