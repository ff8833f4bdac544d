package com.ixsatro.lastest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
	private File root;

	@After
	public void tearDown() {
		if (root != null) Host.delete(root);
	}

	@Test
	public void race() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Thread.sleep(3000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int id : new int[]{R.id.photos_text, R.id.downloads_text, R.id.installs_text, R.id.apps_text})
			System.out.println("LABEL " + ((TextView) main.findViewById(id)).getText());
	}

	@Test
	public void receivers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("RECV " + shadowOf(app).getRegisteredReceivers().size());
		for (Object w : shadowOf(app).getRegisteredReceivers()) System.out.println("RECV " + ((org.robolectric.shadows.ShadowApplication.Wrapper) w).broadcastReceiver);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("SVC " + shadowOf(app).getNextStartedService());
		System.out.println("SVC " + shadowOf(app).getNextStartedService());
	}
}
