package com.ixsatro.lastest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatro.lastest.common.BroadcastSender;
import com.ixsatro.lastest.common.Updater;
import com.ixsatro.lastest.services.ContentService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubs.server.UpdateServer;

/**
 * The update jobs against the stub update server on 127.0.0.1:9000 (updates.example through the
 * test hosts file). The installed app is versionCode 1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final UpdateServer server = new UpdateServer();
	private HttpServer other;
	private boolean chunked;
	private File apk;
	private byte[] apkData;

	@Before
	public void setUp() throws Exception {
		// The Updater is a process singleton holding the context of its first caller.
		ReflectionHelpers.setStaticField(Updater.class, "mInstance", null);
		// Over 30 reads of 64 KB, so the download notification is updated at least once.
		apkData = new byte[2500000];
		new Random(7).nextBytes(apkData);
		apk = File.createTempFile("release", ".apk");
		Files.write(apk.toPath(), apkData);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		if (other != null) {
			other.stop(0);
		}
		apk.delete();
		Host.delete(saved().getParentFile());
	}

	@Test
	public void autoCheckOnWifiDownloadsInTheBackgroundThenOffersToInstall() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		server.setRelease(2, apk, "Faster", "Fixes");
		MainActivity main = home().get();
		AlertDialog d = dialog(main);
		assertEquals("Faster\nFixes", shadowOf(d).getMessage().toString());
		assertEquals(actions(BroadcastSender.NOTIFY_BACKGROUD_DOWNLOAD_APK, BroadcastSender.NOTIFY_INSTALL),
				updateActions());
		assertArrayEquals(apkData, Files.readAllBytes(saved().toPath()));
		assertFalse(new File(saved().getParentFile(), "2.part").exists());
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertInstallStarted();
	}

	@Test
	public void autoCheckOffWifiOffersDownloadAndInstallAndLaterTheSavedPackageAtOnce() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		server.setRelease(2, apk, "New");
		ActivityController<MainActivity> first = home();
		AlertDialog d = dialog(first.get());
		assertEquals(actions(BroadcastSender.NOTIFY_DOWNLOAD_INSTALL), updateActions());
		assertFalse(saved().exists());
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertInstallStarted();
		first.pause().stop();

		// The next start finds the package already saved: install is offered, even on Wi-Fi, with no download.
		byte[] kept = "kept".getBytes();
		Files.write(saved().toPath(), kept);
		network(ConnectivityManager.TYPE_WIFI);
		shadowOf(app).clearBroadcastIntents();
		d = dialog(home().get());
		assertEquals(actions(BroadcastSender.NOTIFY_INSTALL), updateActions());
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertInstallStarted();
		assertArrayEquals(kept, Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void aPackageThatDoesNotMatchItsCrcIsNotOffered() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		server.setRelease(2, apk, "New");
		// The file on the server changes after its release was announced.
		apkData[0]++;
		Files.write(apk.toPath(), apkData);
		home();
		Host.waitFor(() -> updateActions().size() == 1 && Updater.getInstance(app).isFinished(), 20000);
		assertEquals(actions(BroadcastSender.NOTIFY_BACKGROUD_DOWNLOAD_APK), updateActions());
		assertFalse(saved().exists());
		assertFalse(new File(saved().getParentFile(), "2.part").exists());
	}

	@Test
	public void manualUpdateShowsProgressThenDownloadsWithTheProgressNotification() throws Exception {
		server.setRelease(2, apk, "New");
		LastestSettingActivity s = Robolectric.buildActivity(LastestSettingActivity.class).setup().get();
		s.findViewById(R.id.show_update).performClick();
		assertTrue(progressShowing(s));
		AlertDialog d = dialog(s);
		assertFalse(progressShowing(s));
		// Runs the click, not the download's progress updates that queue up behind it on the main thread;
		// once the download is done, they are run one by one until the notification shows.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (d.isShowing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		waitForDownload();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		while (shadowOf(nm).getAllNotifications().isEmpty() && !shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertFalse("no download notification", shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.layout.download_notify_layout, n.contentView.getLayoutId());
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals(app.getString(R.string.app_name), text(v, R.id.title_text));
		// The percentage the download had reached when this update ran.
		int percent = ((ProgressBar) v.findViewById(R.id.progress_bar)).getProgress();
		assertTrue(percent > 0 && percent <= 100);
		assertEquals("已下载" + percent + "%", text(v, R.id.content_text));

		assertInstallStarted();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertArrayEquals(apkData, Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void manualCheckToastsNoUpdateOrTheErrorAndClosesTheDialog() throws Exception {
		server.setRelease(1, apk, "Same");
		manualCheck(R.string.no_need_update, BroadcastSender.NOTIFY_NO_NEED_UPDATE);

		shadowOf(connectivity()).setActiveNetworkInfo(null);
		manualCheck(R.string.update_failed_net_bad, BroadcastSender.NOTIFY_UPDATE_ERROR);

		network(ConnectivityManager.TYPE_WIFI);
		answer("<html>Service unavailable</html");
		manualCheck(R.string.update_failed_response, BroadcastSender.NOTIFY_UPDATE_ERROR);
	}

	@Test
	public void anEmptyAnswerIsABadAnswer() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		answer("");
		manualCheck(R.string.update_failed_response, BroadcastSender.NOTIFY_UPDATE_ERROR);
	}

	@Test
	public void anAnswerOfUnknownLengthIsReadWhole() throws Exception {
		chunked = true;
		answer("<update><v>1</v></update>");
		manualCheck(R.string.no_need_update, BroadcastSender.NOTIFY_NO_NEED_UPDATE);
	}

	/** Opens the home screen as the app does, then starts the ContentService it asks for. */
	private ActivityController<MainActivity> home() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start()
				.postCreate(null).resume();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (ContentService.class.getName().equals(service.getComponent().getClassName())) {
				Robolectric.buildService(ContentService.class, service).create().startCommand(0, 1);
			}
		}
		return c.visible();
	}

	/** Taps the settings' Update row and waits for the check's progress dialog to close. */
	private void manualCheck(int toast, String action) throws Exception {
		shadowOf(app).clearBroadcastIntents();
		ShadowToast.reset();
		ActivityController<LastestSettingActivity> c = Robolectric.buildActivity(LastestSettingActivity.class).setup();
		final LastestSettingActivity s = c.get();
		s.findViewById(R.id.show_update).performClick();
		assertTrue(progressShowing(s));
		Host.waitFor(() -> !progressShowing(s));
		assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
		assertEquals(actions(action), updateActions());
		assertNull(s.getSupportFragmentManager().findFragmentByTag("dialog"));
		c.pause().stop().destroy();
	}

	/** Replaces the update server with one that answers every check with that body. */
	private void answer(final String body) throws IOException {
		server.stop();
		if (other != null) {
			other.stop(0);
		}
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", UpdateServer.PORT), 0);
		other.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] out = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, out.length == 0 ? -1 : chunked ? 0 : out.length);
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		other.start();
	}

	private static boolean progressShowing(FragmentActivity a) {
		a.getSupportFragmentManager().executePendingTransactions();
		return a.getSupportFragmentManager().findFragmentByTag("progress_dialog") != null;
	}

	/** The update dialog the UpdaterReceiver shows on that screen. */
	private static AlertDialog dialog(final FragmentActivity a) throws Exception {
		Host.waitFor(() -> {
			a.getSupportFragmentManager().executePendingTransactions();
			return a.getSupportFragmentManager().findFragmentByTag("dialog") != null;
		});
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.update), shadowOf(d).getTitle().toString());
		return d;
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, without running the main thread, until the package download has finished. */
	private void waitForDownload() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!saved().exists() || Updater.getInstance(app).isDownloading()) {
			assertTrue("download timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits for the install of the saved package to be asked for. */
	private void assertInstallStarted() throws Exception {
		final Intent[] install = new Intent[1];
		Host.waitFor(() -> {
			for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_VIEW.equals(it.getAction())) {
					install[0] = it;
				}
			}
			return install[0] != null;
		});
		assertEquals(Uri.fromFile(saved()), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue((install[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** Where the app saves the downloaded package of version 2. */
	private File saved() {
		return new File(Utils.getDiskCacheDir(app, "/update/"), "2.apk");
	}

	private void network(int type) {
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The update broadcasts sent so far, in order. */
	private List<String> updateActions() {
		List<String> update = actions(BroadcastSender.NOTIFY_BACKGROUD_DOWNLOAD_APK, BroadcastSender.NOTIFY_DOWNLOAD_INSTALL,
				BroadcastSender.NOTIFY_INSTALL, BroadcastSender.NOTIFY_NO_NEED_UPDATE, BroadcastSender.NOTIFY_UPDATE_ERROR);
		List<String> sent = new ArrayList<String>();
		for (Intent it : shadowOf(app).getBroadcastIntents()) {
			if (update.contains(it.getAction())) {
				sent.add(it.getAction());
			}
		}
		return sent;
	}

	private static List<String> actions(String... actions) {
		return Arrays.asList(actions);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
