/*
 * Caches one WindowManager for all subclasses in a static field. It is fetched from whichever
 * context asks first and reused afterwards.
 */
package com.ixsatro.lastest.ui;

import android.content.Context;
import android.view.WindowManager;

public abstract class BaseWindowManager {
	private static WindowManager mWindowManager = null;
	
	protected static WindowManager getWindowManager(Context c) {
		if (mWindowManager == null) {
			mWindowManager = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE));
		}
		return mWindowManager;
	}
}
