/*
 * Keeps a list of package names and turns it into list rows (icon, label, checked flag) for a
 * SimpleAdapter. Callers fill the list returned by getPackageList(), then call flushData() to
 * rebuild the rows. flushData() also drops names that are not installed, so row i always belongs
 * to package name i. That shared position is what setCheckChange(), setCheckAll() and
 * getSelectedPackageList() rely on when they toggle and read selections by index.
 */
package com.ixsatro.lastest.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.ixsatro.lastest.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageListViewDataRender {
	/**
	 * The three keys are the column names of each row map, and they are the only keys the binder
	 * and the selection methods read.
	 */
	private static final String DATA_KEY_ICON = "data_key_icon";
	private static final String DATA_KEY_TITLE = "data_key_title";
	private static final String DATA_KEY_CHECKED = "data_key_checked";

	/**
	 * Returned as-is by getPackageList(), so callers edit this list in place; flushData() removes
	 * entries from it as well.
	 */
	private List<String> mPackagesList = new ArrayList<String>();
	/**
	 * The same instance is handed to the SimpleAdapter, so it must be cleared and refilled, never
	 * replaced, or the adapter would keep showing the old list.
	 */
	private List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();

	private Context mContext;
	private SimpleAdapter mAdapter;
	
	private PackageListViewDataRender() {}
	
	public PackageListViewDataRender(Context context) {
		mContext = context;
		
		// Pairs by position with the view id array below: icon to the icon view, title to the
		// title view, checked flag to the checkbox view.
		String[] strFrom = {DATA_KEY_ICON, DATA_KEY_TITLE, DATA_KEY_CHECKED};
		int nItemResId = R.layout.package_list_view_item;
		mAdapter = new SimpleAdapter(mContext, mDataList, nItemResId, strFrom, 
				new int[]{R.id.package_list_view_item_icon, R.id.package_list_view_item_title,
				R.id.package_list_view_item_checkbox});
		
		// Returning true tells SimpleAdapter the view is already bound; returning false lets it
		// fall back to its own default binding for that view.
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				boolean bRet = true;
				if(view instanceof ImageView && data instanceof Drawable) {
					((ImageView)view).setImageDrawable((Drawable)data);
				} else if (view instanceof ImageView && data instanceof Boolean) {
					// The checkbox is drawn as an ImageView, so the Boolean picks one of two
					// drawables instead of toggling a real check box.
					int nDrawableResId = ((Boolean)data) ? 
							R.drawable.check_true : R.drawable.check_false;
							((ImageView)view).setImageDrawable(mContext.getResources().getDrawable(nDrawableResId));
				} else {
					// Anything else, such as the title value, goes to SimpleAdapter's default
					// binding.
					bRet = false;
				}
				
				return bRet;
			}
		});
	}
	
	public List<String> getPackageList() {
		return mPackagesList;
	}
	
	public BaseAdapter getAdapter() {
		return mAdapter;
	}
	
	public void flushData() {
		
		PackageManager packageManager = mContext.getPackageManager();
		
		// Rows are rebuilt from scratch, so every call also resets all check flags.
		mDataList.clear();
		for(Iterator<String> it = mPackagesList.iterator(); it.hasNext();) {
			String strPackage = it.next();
			PackageInfo packageInfo;
			
			try {
				packageInfo = packageManager.getPackageInfo(strPackage, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// A package that is not installed gets no row, and leaves the list so that rows
				// and package names keep the same positions.
				it.remove();
				continue;
			}
			
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(DATA_KEY_ICON, packageInfo.applicationInfo.loadIcon(packageManager));
			item.put(DATA_KEY_TITLE, packageInfo.applicationInfo.loadLabel(packageManager));
			// Stored as a Boolean object, because setCheckChange() and getSelectedPackageList()
			// cast it back to Boolean.
			item.put(DATA_KEY_CHECKED, false);
			
			mDataList.add(item);
		}
		// Without this the list view keeps showing the old rows until it redraws for some other
		// reason.
		mAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * index is a row position. For example, if row 1 is unchecked, one call checks it and a second
	 * call clears it again.
	 */
	public void setCheckChange(int index) {
		Map<String, Object> item = mDataList.get(index);
		if(null != item) {
			boolean bChecked = (Boolean)item.get(DATA_KEY_CHECKED);
			item.put(DATA_KEY_CHECKED, !bChecked);
			
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setCheckAll(boolean bCheck) {
		for(Map<String, Object> item : mDataList) {
			item.put(DATA_KEY_CHECKED, bCheck);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Walks the rows and maps each checked position back to the package name at the same index.
	 * For example, if rows 0 and 2 are checked, the result holds names 0 and 2 in that order.
	 */
	public List<String> getSelectedPackageList() {
		List<String> ret = new ArrayList<String>();
		
		int nCount = mDataList.size();
		for(int i = 0; i < nCount; i++) {
			boolean bChecked = (Boolean)mDataList.get(i).get(DATA_KEY_CHECKED);
			if(bChecked) {
				ret.add(mPackagesList.get(i));
			}
			
		}
		
		return ret;
	}
	
}
