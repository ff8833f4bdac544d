/*
 * Lets the user pick watched app packages to add to the recent-package blacklist. init fills a
 * PackageListViewDataRender with the watched packages that are not yet blacklisted. Tapping an
 * item toggles its selection and refreshes the selected/total counter. The add button writes the
 * selection to RecentPackageBlackList and closes the screen.
 */
package com.ixsatro.lastest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixsatro.lastest.cache.CachedAppAccessSource;
import com.ixsatro.lastest.cache.RecentPackageBlackList;
import com.ixsatro.lastest.data.PackageListViewDataRender;
import com.ixsatro.lastest.ui.NavigationBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 加入黑名单Activity
 */
public class AddToBlackListActivity extends Activity
{
	/** 数据渲染 */
	private PackageListViewDataRender	mDataRender			= null;
	/** 列表视图 */
	private ListView					mListView			= null;
	/** 导航条 */
	private NavigationBar				mNavigationBar		= null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_add_to_black_list);
		
		this.init();
	}
	
	private void init()
	{
		this.mDataRender = new PackageListViewDataRender(this);
		
		this.mListView = (ListView) this.findViewById(R.id.add_to_black_listview);
		this.mNavigationBar = (NavigationBar) this.findViewById(R.id.add_to_black_navigation);
		
		List<String> appList = this.getAppList();
		
		this.mListView.setAdapter(this.mDataRender.getAdapter());
		// The renderer's list is cleared before the new packages are added so it holds only this
		// result, and flushData is called once the whole list is in place.
		this.mDataRender.getPackageList().clear();
		this.mDataRender.getPackageList().addAll(appList);
		this.mDataRender.flushData();
		
		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id)
			{
				AddToBlackListActivity.this.mDataRender.setCheckChange(position);
				AddToBlackListActivity.this.refreshSelectCount();
			}
		});
		
		this.findViewById(R.id.add_to_black_add_button).setOnClickListener(
				new OnAddButtonClickListener());
		
		this.mNavigationBar.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener()
		{
			
			@Override
			public void onBackButtonClicked()
			{
				AddToBlackListActivity.this.finish();
			}
		});
	}
	
	/**
	 * 获取需要展示的APP包名列表。
	 * 
	 * @return 需要展示的APP包名列表
	 */
	private List<String> getAppList()
	{
		List<String> ret = new ArrayList<String>();
		
		// Stays null if reading the blacklist throws; then no package is filtered out and every
		// watched package is offered.
		List<String> blackList = null;
		
		try
		{
			blackList = RecentPackageBlackList.getInstance(this).getDataSet();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Set<String> watchPackages = CachedAppAccessSource.getWatchPackages(this);
		
		for (String strPackage : watchPackages)
		{
			// 如果包名存在黑名单则不加入
			if (blackList != null && blackList.contains(strPackage))
			{
				continue;
			}
			
			ret.add(strPackage);
		}
		
		return ret;
	}
	
	/** 更新选择的数量 */
	private void refreshSelectCount()
	{
		// The counter reads selected/total, so 3 chosen out of 12 listed gives "3/12"; the first
		// argument is false only when no package is listed.
		int nAllCount = this.mDataRender.getPackageList().size();
		int nSelectedCount = this.mDataRender.getSelectedPackageList().size();
		
		String strState = new StringBuilder(String.valueOf(nSelectedCount)).append("/")
				.append(nAllCount).toString();
		
		this.mNavigationBar.setStateText(nAllCount != 0, strState);
	}
	
	/** 添加按钮点击监听 */
	private class OnAddButtonClickListener implements View.OnClickListener
	{
		
		@Override
		public void onClick(View v)
		{
			List<String> packageList = AddToBlackListActivity.this.mDataRender
					.getSelectedPackageList();
			
			// With nothing selected the tap is ignored and the screen stays open.
			if (packageList.isEmpty())
			{
				return;
			}
			else
			{
				try
				{
					RecentPackageBlackList.getInstance(
							AddToBlackListActivity.this.getBaseContext()).addAll(packageList);
				}
				catch (Exception e)
				{
					// If the write throws, the activity stays open with its selection unchanged.
					return;
				}
				
				AddToBlackListActivity.this.finish();
			}
		}
		
	}
}
