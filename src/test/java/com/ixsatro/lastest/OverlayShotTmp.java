package com.ixsatro.lastest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.ixsatro.lastest.ui.OneKeyActivity;
import com.ixsatro.lastest.ui.SuspendWindowManager;
import com.ixsatro.lastest.ui.PieViewGroup;
import com.ixsatro.lastest.ui.WindowBigView;
import com.ixsatro.lastest.ui.WindowSmallView;
import com.ixsatro.lastest.scanner.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayShotTmp {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void shots() throws Exception {
		File root = Host.newStorageRoot();
		try {
			Host.writeFile(new File(root, "Download"), "notes.txt", "hello".getBytes());
			Host.writeFile(new File(root, "Download"), "report.pdf", "hello".getBytes());
			Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xFFCC4422);
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
			Host.writeFile(new File(root, "DCIM/Camera"), "IMG_1.jpg", jpg.toByteArray());
			new FileDownloadScanner().startScan(app);
			new PhotosScaner().startScan(app);
			Robolectric.buildService(WindowService.class).create();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
			for (View v : wm.getViews()) if (v instanceof WindowSmallView) save(v, "small");
			SuspendWindowManager.createBigWindow(app, 100, 100);
			SuspendWindowManager.loadData(app);
			WindowBigView big = null;
			for (View v : wm.getViews()) if (v instanceof WindowBigView) big = (WindowBigView) v;
			final PieViewGroup pie = (PieViewGroup) big.findViewById(R.id.pie_view);
			Host.waitFor(() -> pie.getChildCount() > 0, 30000);
			for (int i = 0; i < 40; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			save(big, "big");
			OneKeyActivity a = Robolectric.buildActivity(OneKeyActivity.class).setup().get();
			final PieViewGroup p2 = (PieViewGroup) a.findViewById(R.id.pie_view);
			Host.waitFor(() -> p2.getChildCount() > 0, 30000);
			// photos group
			long t = android.os.SystemClock.uptimeMillis();
			float cx = p2.getWidth() / 2f - 20, cy = p2.getHeight() / 2f - 20;
			p2.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, cx, cy, 0));
			p2.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, cx, cy, 0));
			for (int i = 0; i < 40; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			save(a.getWindow().getDecorView(), "onekey");
			android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			com.ixsatro.lastest.ui.NotificationNotifier.getInstance().showNotification(app);
			View n = shadowOf(nm).getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
			n.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
			n.layout(0, 0, 320, 64);
			save(n, "notification");
		} finally {
			Host.delete(root);
		}
	}

	private static void save(View v, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF808080);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("/tmp/overlay/" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
