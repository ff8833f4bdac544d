/*
 * Compile-time constants for the server addresses, the collection-upload endpoint and the network
 * timeout. INFOC_UPLOAD_URL is built from SERVER_URL, so changing SERVER_URL also moves the upload
 * endpoint.
 */
package com.ixsatro.lastest.common;

public class Config {

	public static final String PROJECT_NAME = "infoc";
	
	public static final boolean IS_DEBUG = false;
	
	private static final String SERVER_TEST = "http://192.168.1.98";
	private static final String SERVER_PRODUCT = "http://www.server-host.example:9191";
	
	/**
	 * standard server url address
	 */
	public static final String SERVER_URL = SERVER_PRODUCT;

	/** 服务器更新url地址 **/
	private static final String UPDATE_CHECK_SERVER_TEST = "http://192.168.1.240:8080/tools/";
	/**
	 * The update check uses this fixed address and does not follow SERVER_URL.
	 */
	public static final String UPDATE_CHECK_SERVER = "http://www.update-host.example:9000/latest/";
	
	public static final String INFOC_UPLOAD_URL = SERVER_URL+"/infoc/infoc_collect_upload.action";

	public static final int TIME_OUT = 5000;	//单位毫秒
	
	/** 更新检查渠道表示符 **/
	public static final String UPDATE_CHANNELCODE = "channelcode";

}
