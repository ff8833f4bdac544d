package com.ixsatro.lastest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixsatro.lastest.R;

/**
 * Confirmation dialog: the message and the positive button text come from the arguments
 * ("dialog_message", "positive_message" as a string id, -1 for the default), the title and the
 * listener are set on the object.
 */
public class SimpleDialogFragment extends DialogFragment {

	public interface OnButtonClickListener {
		void onPositiveButtonClick();

		void onNegativeButtonClick();
	}

	private OnButtonClickListener mListener;
	private String mTitle;

	public void setButtonClickListener(OnButtonClickListener listener) {
		mListener = listener;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments are required: if none were set, args is null and the next line throws.
		Bundle args = getArguments();
		String message = args.getString("dialog_message");
		// getInt returns -1 when the key is absent, and the button then shows
		// R.string.sure_button.
		int positiveResId = args.getInt("positive_message", -1);
		if (positiveResId == -1) {
			positiveResId = R.string.sure_button;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitle)
				.setMessage(message)
				.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// With no listener set, both buttons only close the dialog.
						if (mListener != null) {
							mListener.onPositiveButtonClick();
						}
					}
				})
				.setNegativeButton(R.string.cancle_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (mListener != null) {
							mListener.onNegativeButtonClick();
						}
					}
				});
		return builder.create();
	}
}
