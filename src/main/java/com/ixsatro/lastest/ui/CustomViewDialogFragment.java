package com.ixsatro.lastest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.ixsatro.lastest.R;

public class CustomViewDialogFragment extends DialogFragment{
	private View mView;
	private String mTitle;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default title, unless the caller set one before showing the fragment.
        if (mTitle == null) {
            mTitle = getActivity().getResources().getString(R.string.botton_button_detail);
        }
        // Recreated by the framework (e.g. on rotation) without the caller's view: nothing to show.
        if (mView == null) {
            dismiss();
        }
    }
	
	public void setView(View view) {
		mView = view;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setView must be called before the dialog is created. The negative button has no action
        // of its own beyond closing the dialog.
        builder.setView(mView)
        		.setNegativeButton(R.string.detail_dialog_cancel_button, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        builder.setTitle(mTitle);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
