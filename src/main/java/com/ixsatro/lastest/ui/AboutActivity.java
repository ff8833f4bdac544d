/*
 * Shows the about screen: it fills the layout, makes the navigation bar's back button close the
 * activity and writes the app version into the version text. For example, version 1.2 appears as
 * "Recent v1.2".
 */
package com.ixsatro.lastest.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.ixsatro.lastest.DialogFragmentActivity;
import com.ixsatro.lastest.R;
import com.ixsatro.latest.utils.MobileInfoUtils;

public class AboutActivity extends DialogFragmentActivity{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before init() so that the findViewById lookups there can find the back
		// bar and the version text.
		setContentView(R.layout.about_activity);	
		init();
		super.onCreate(savedInstanceState);
	}

	private void init() {
		NavigationBar nb = (NavigationBar) findViewById(R.id.back);
		nb.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener() {
			
			@Override
			public void onBackButtonClicked() {
				AboutActivity.this.finish();
			}
		});
		
		String versionName = MobileInfoUtils.getAppVersion(getBaseContext());
		
		TextView versionView = (TextView) findViewById(R.id.version);
		versionView.setText("Recent v" + versionName);
	}

	
}
