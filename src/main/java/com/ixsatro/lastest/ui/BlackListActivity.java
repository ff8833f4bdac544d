/*
 * Lists the packages in the stored black list and lets the user select items, select or deselect
 * all, delete them, or add more through AddToBlackListActivity. Data flows from
 * RecentPackageBlackList into PackageListViewDataRender. The render's selection then drives the
 * select-all icon and the delete button through refreshButtonsState. After any data change,
 * refreshData reloads the whole list from the black list. onStop asks the cached install source to
 * update asynchronously.
 */
package com.ixsatro.lastest.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatro.lastest.AddToBlackListActivity;
import com.ixsatro.lastest.R;
import com.ixsatro.lastest.cache.CachedInstallSource;
import com.ixsatro.lastest.cache.RecentPackageBlackList;
import com.ixsatro.lastest.data.PackageListViewDataRender;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.List;

public class BlackListActivity extends Activity{
	
	/**
	 * Request code for AddToBlackListActivity; onActivityResult reloads the list only for this
	 * code.
	 */
	private static final int START_CODE_ADD_ITEMS = 1;
	
	private PackageListViewDataRender mDataRender = null;
	private ListView mListView = null;
	private RecentPackageBlackList mPackageBlackList = null;
	/**
	 * True when the select-all button would check every item, false when it would clear the
	 * selection. It is recomputed by refreshButtonsState.
	 */
	private boolean mSelectAllState = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_list);
		// A failure reading the black list is printed, and the activity closes, as its buttons
		// were not set up.
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private void init() throws StreamCorruptedException, ClassNotFoundException, IOException {
		mPackageBlackList = RecentPackageBlackList.getInstance(this);
		mDataRender = new PackageListViewDataRender(this);
		mListView = (ListView) findViewById(R.id.black_list_activity_listview);
		mListView.setAdapter(mDataRender.getAdapter());
		// Filling the list here also sets the select-all icon and the delete button state for the
		// initial data.
		refreshData();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the item's check in the render, then refreshes the buttons so that
				// select-all and delete reflect the new selection count.
				mDataRender.setCheckChange(position);
				refreshButtonsState();
			}
		});
		
		findViewById(R.id.black_list_activity_select_all_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current state: true checks every item, false unchecks them all.
				mDataRender.setCheckAll(mSelectAllState);
				refreshButtonsState();
			}
		});
		
		NavigationBar nb = (NavigationBar) findViewById(R.id.black_list_activity_navigation);
		nb.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener() {
			
			@Override
			public void onBackButtonClicked() {
				finish();
			}
		});
		
		nb.setOnRightButtonClickListener(new NavigationBar.OnRightButtonClickListener() {
			
			@Override
			public void onRightButtonClicked() {
				Intent intent = new Intent(getBaseContext(), AddToBlackListActivity.class);
				startActivityForResult(intent, START_CODE_ADD_ITEMS);
			}
		});
		
		findViewById(R.id.black_list_activity_delete_button).setOnClickListener(new OnDeleteButtonClickListener());
	}

	/**
	 * Refreshes the list with the cached black list data.
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws StreamCorruptedException 
	 */
	private void refreshData() throws StreamCorruptedException, ClassNotFoundException, IOException {
		List<String> blackList = mPackageBlackList.getDataSet();
		// The render's list is cleared and refilled, so removed entries disappear. The hint shows
		// only when nothing is left.
		mDataRender.getPackageList().clear();
		mDataRender.getPackageList().addAll(blackList);
		mDataRender.flushData();
		View vHint = findViewById(R.id.black_list_activity_hint);
		if (blackList.isEmpty()) {
			vHint.setVisibility(View.VISIBLE);
		} else {
			vHint.setVisibility(View.GONE);
		}
		
		refreshButtonsState();
	}
	
	private void refreshButtonsState() {
		List<String> allPackages = mDataRender.getPackageList();
		List<String> selectedPackages = mDataRender.getSelectedPackageList();
		int nAllPackageSize = allPackages.size();
		int nSelectedPackageSize = selectedPackages.size();
		// Equal sizes mean everything is selected, so the button turns into deselect all. For
		// example, 3 of 3 selected gives false, while 1 of 3 gives true. An empty list gives 0 ==
		// 0, so it also shows the cancel icon.
		mSelectAllState = nAllPackageSize != nSelectedPackageSize;
		
		ImageView ivSelectAll = (ImageView) findViewById(R.id.id_select_all_button);
		
		int nResId = mSelectAllState ? R.drawable.black_list_select_all : R.drawable.black_list_cancel_all_select;
		ivSelectAll.setImageDrawable(getResources().getDrawable(nResId));

		// Delete is clickable only with at least one selection. Otherwise its text takes the
		// disable color and its icon the disabled drawable.
		boolean blRemoveButtonClickable = nSelectedPackageSize > 0;
		View vRemoveButton = findViewById(R.id.black_list_activity_delete_button);
		vRemoveButton.setClickable(blRemoveButtonClickable);
		int nRemoveButtonColor = blRemoveButtonClickable ? Color.WHITE : getResources().getColor(R.color.disable_click);
		int nDeleteIconResId = blRemoveButtonClickable ? R.drawable.button_delete_file : R.drawable.button_delete_file_disable;
		((TextView) findViewById(R.id.id_delete_button_text)).setTextColor(nRemoveButtonColor);
		
		// Set delete button
		ImageView ivDelete = (ImageView) findViewById(R.id.id_delete_button);
		
		ivDelete.setBackgroundResource(nDeleteIconResId);
	}
	
	@Override
	protected void onStop() {
		// Runs on every stop, whatever changed, asking the install source cache to update
		// asynchronously.
		CachedInstallSource.getInstance().asyncUpdateCache(this);
		super.onStop();
	}
	
	private class OnDeleteButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			List<String> itemsToDelete = mDataRender.getSelectedPackageList();
			try {
				// Removes the selected names from the stored black list, then reloads, which also
				// resets the selection display. A failure is only printed, and the shown list
				// stays as it was.
				mPackageBlackList.removeAll(itemsToDelete);
				refreshData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case START_CODE_ADD_ITEMS:
				// Reloads whatever the result code, picking up anything the add screen stored.
				try {
					refreshData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
}
