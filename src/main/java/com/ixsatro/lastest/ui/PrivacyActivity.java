package com.ixsatro.lastest.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.ixsatro.lastest.DialogFragmentActivity;
import com.ixsatro.lastest.R;

/**
 * Shows the privacy statement under a navigation bar whose back button closes the screen.
 */
public class PrivacyActivity extends DialogFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_activity);
		// init() runs after setContentView because it looks up views of privacy_activity.
		init();
	}

	private void init() {
		// The navigation bar is found under the id back; its back button only finishes this
		// activity.
		NavigationBar nb = (NavigationBar) findViewById(R.id.back);
		nb.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener() {

			@Override
			public void onBackButtonClicked() {
				PrivacyActivity.this.finish();
			}
		});

		TextView content = (TextView) findViewById(R.id.content);
		content.setText(R.string.privacy);
	}
}
