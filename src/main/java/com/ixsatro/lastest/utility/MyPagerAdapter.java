/*
 * Backs a ViewPager with a list of BasePagerView pages. instantiateItem asks each page for its
 * view through onCreate, and that view itself serves as the page's key. Because getItemPosition
 * always returns POSITION_NONE, calling notifyDataSetChanged after addView, addBeforeView,
 * deleteView or clearAll makes the pager rebuild every page.
 */
package com.ixsatro.lastest.utility;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends PagerAdapter {
	
	/* 存放的view */
	private List<BasePagerView> views = new ArrayList<BasePagerView>();

	public MyPagerAdapter() {
		super();
	}

	/**
	 * 增加一个页面view
	 */
	public void addView(BasePagerView pager) {
		views.add(pager);
	}
	
	/**
	 * 在数组0增加一个View。
	 * */
	public void addBeforeView(BasePagerView pager) {
		views.add(0,pager);
	}
	
	/**
	 * 删除指定位置的view
	 * */
	public void deleteView(int location) {
		// location must be from 0 to getCount() - 1, or the list throws IndexOutOfBoundsException.
		views.remove(location);
	}
	
	/**
	 * 清空
	 * */
	public void clearAll(){
		views.clear();
	}

	/**
	 * 获取页面view个数
	 */
	@Override
	public int getCount() {
		return views.size();
	}

	/**
	 * 判断要显示的页面是否与对象一致
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The check is an identity comparison, which works because instantiateItem returns the
		// page view itself as the key.
		return view == object;
	}

	/**
	 * 删除view
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view that instantiateItem returned, so the cast holds.
		View view = (View) object;
		container.removeView(view);
	}

	/**
	 * 创建view
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		// 此处调用onCreate，将返回的View与新建position绑定
		View viewtemp = views.get(position).onCreate(position);
		((ViewPager) container).removeView(viewtemp);
		((ViewPager) container).addView(viewtemp,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		// The returned view is the key that isViewFromObject compares against and that destroyItem
		// later removes.
		return viewtemp;
	}

	/**
	 * 获取页面view
	 */
	public BasePagerView getView(int nIndex) {
		return views.get(nIndex);
	}

	/**
	 *	始终返回POSITION_NONE，使页面重新创建
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
     }
}
