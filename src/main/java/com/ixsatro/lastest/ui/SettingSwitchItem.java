package com.ixsatro.lastest.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A settings row with a title and an on/off icon. Subclasses give the current state and react to
 * a click; show() binds the row's views and draws them.
 */
public abstract class SettingSwitchItem {
	private View mView;
	private int mTitleViewId;
	private int mCheckboxViewId;

	private int mTitleResId;
	private int mCheckedIconResId;
	private int mUncheckedIconResId;

	/** The row's title view; set by show(). */
	protected TextView title;
	private ImageView mCheckbox;

	/**
	 * Only the ids are stored here; the views are looked up in show(), so the setters may come
	 * before or after create but must all come before show().
	 */
	public void create(View view, int titleId, int checkboxId) {
		mView = view;
		mTitleViewId = titleId;
		mCheckboxViewId = checkboxId;
	}

	public SettingSwitchItem setTitle(int resId) {
		mTitleResId = resId;
		return this;
	}

	public SettingSwitchItem setCheckedIcon(int resId) {
		mCheckedIconResId = resId;
		return this;
	}

	public SettingSwitchItem setUncheckedIcon(int resId) {
		mUncheckedIconResId = resId;
		return this;
	}

	public void show() {
		title = (TextView) mView.findViewById(mTitleViewId);
		mCheckbox = (ImageView) mView.findViewById(mCheckboxViewId);
		title.setText(mTitleResId);
		updateIcon();

		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subclass gets the state the click asks for, the negation of isEnable(), and
				// must store it; the icon is then redrawn from isEnable(), so it shows only what
				// the subclass saved.
				SettingSwitchItem.this.onClick(!isEnable());
				updateIcon();
			}
		});
	}

	private void updateIcon() {
		mCheckbox.setImageResource(isEnable() ? mCheckedIconResId : mUncheckedIconResId);
	}

	protected abstract boolean isEnable();

	protected abstract void onClick(boolean isEnable);
}
