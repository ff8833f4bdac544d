package com.ixsatro.lastest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixsatro.lastest.R;

/**
 * Progress dialog with a spinning bar and a line of text (layout progress_bar_layout). The cancel
 * listener runs when the user cancels the dialog (back key or touch outside).
 */
public class ProgressDialogFragment extends DialogFragment {
	/**
	 * Both fields are read when the dialog is built, so they must be set before show(); a later
	 * setText does not change a shown dialog.
	 */
	private String mText;
	private DialogInterface.OnCancelListener mCancelListener;

	public void setText(String text) {
		mText = text;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mCancelListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated without a parent because AlertDialog.Builder.setView attaches the view itself.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(mText);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener is optional; without one, cancelling only dismisses the dialog.
		super.onCancel(dialog);
		if (mCancelListener != null) {
			mCancelListener.onCancel(dialog);
		}
	}
}
