package com.ixsatro.lastest.ui;

import android.view.View;
import android.widget.TextView;

/**
 * A settings row that opens something: a title, a background, and onClick() on a row click.
 */
public abstract class SettingOpenItem {
	private View mView;
	private TextView mTitle;

	/**
	 * create must run before setTitle, setBackground or updateTitle, which use the views stored
	 * here.
	 */
	public void create(View view, int titleId) {
		mView = view;
		mTitle = (TextView) view.findViewById(titleId);
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row click reaches the subclass's onClick, which takes no argument.
				SettingOpenItem.this.onClick();
			}
		});
	}

	public SettingOpenItem setTitle(int resId) {
		mTitle.setText(resId);
		return this;
	}

	public SettingOpenItem setBackground(int resId) {
		mView.setBackgroundResource(resId);
		return this;
	}

	public void updateTitle(String text) {
		mTitle.setText(text);
	}

	protected abstract void onClick();
}
