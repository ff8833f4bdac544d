/*
 * Base class for a page that MyPagerAdapter shows: onCreate supplies the page's view, and the
 * other hooks do nothing unless a subclass overrides them.
 */
package com.ixsatro.lastest.utility;

import android.view.View;

public class BasePagerView {
	/**
	 * pager Item创建时调用。
	 */
	public View onCreate(int nPos){
		return null;
	};
	
	/**
	 * Item滑入时接着着该函数
	 */
	public void onStart(){
		
	};
	
	/**
	 * OnScrol时会调用该函数
	 */
	public void onStop(){
		
	};
	
	/**
	 * 重载迁入时接着着该函数
	 */
	public void onResume(){
		
	};
	
	/**
	 * Pager 撤出时调该函数
	 */
	public void onDestory(){
		
	};
	

}
