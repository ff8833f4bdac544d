/*
 * Base activity for screens that show dialog fragments and that may be started with a window flag.
 * onCreate reads EXTRA_WINDOW_ENTER from the launching intent, and handleBackPressed uses it to
 * choose between opening MainActivity and finishing. The show helpers give simple, custom-view and
 * progress dialog fragments a normal style and a fixed fragment tag each.
 */
package com.ixsatro.lastest;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixsatro.lastest.ui.CustomViewDialogFragment;
import com.ixsatro.lastest.ui.ProgressDialogFragment;
import com.ixsatro.lastest.ui.SimpleDialogFragment;

/**
 * Fragment宿主Activity父类
 * 
 * */

public class DialogFragmentActivity extends FragmentActivity {

	private boolean windowEnter;
	
	public static final String EXTRA_WINDOW_ENTER = "window";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to false, so an intent without the extra makes back just finish.
		windowEnter = intent.getBooleanExtra(EXTRA_WINDOW_ENTER, false);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling; subclasses can override handleBackPressed to
		// change what follows.
		handleBackPressed();
	}
	
	protected void handleBackPressed() {
		if (windowEnter) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else {
			finish();
		}
	}

	public void showAlertDialog(String title, String message,
			int positiveButtonResId,
			SimpleDialogFragment.OnButtonClickListener listener) {

		SimpleDialogFragment dialog = new SimpleDialogFragment();
		dialog.setButtonClickListener(listener);

		Bundle args = new Bundle();
		args.putString("dialog_message", message);
		args.putInt("positive_message",
				positiveButtonResId);
		dialog.setArguments(args);
		dialog.setTitle(title);
		dialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	protected void showCustomViewAlertDialog(View v) {
		CustomViewDialogFragment dialog = new CustomViewDialogFragment();
		dialog.setView(v);
		dialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
		dialog.show(getSupportFragmentManager(), "custom_dialog");
	}

	/**
	 * Returns the fragment so the caller can dismiss it when the work ends; the listener receives
	 * cancel events.
	 */
	protected ProgressDialogFragment showProgressDialog(String progressText,
			DialogInterface.OnCancelListener listener) {
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		dialog.setText(progressText);
		dialog.setOnCancelListener(listener);
		dialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
		dialog.show(getSupportFragmentManager(), "progress_dialog");
		return dialog;
	}
}
