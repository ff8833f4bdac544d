/*
 * Holds one telemetry record: event type id, client time, app version, client id, cnid and a JSON
 * content string. The nested DB class names the table and columns that InfocDao and InfocDBHelper
 * use. DataBuild gathers string key-value pairs into the JSON text kept as content. getBaseInfoc
 * fills the shared fields from the device and the current time, and each collector then sets the
 * content before passing the record on.
 */
package com.ixsatro.babyshow.entities;

import android.content.Context;
import android.provider.BaseColumns;

import com.ixsatro.latest.utils.MobileInfoUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Infoc {

	/**
	 * Column name constants; BaseColumns is inherited too, but the table uses its own id column
	 * rather than _id.
	 */
	public abstract static class DB implements BaseColumns {

		public static final String TABLE_NAME = "infoc_table";

		public static final String ID = "id";
		public static final String CONTENT = "content";

		public static final String APK_VERSION = "apk_version";
		public static final String CLIENT_TIME = "client_time";
		public static final String READ_TIME = "read_time";
		public static final String INFOC_TYPE_ID = "infoc_type_id";
		public static final String DEVICE_TYPE = "device_type";
		public static final String CLIENT_ID = "client_id";
		public static final String CNID = "cnid";
	}

	/**
	 * Filled from the database when a row is read back; stays 0 on records built by getBaseInfoc.
	 */
	private long id;
	private String apkVersion;
	private long infocTypeId;
	private String clientId;
	/**
	 * JSON text from DataBuild, stored in the NOT NULL content column.
	 */
	private String contentStr;
	/**
	 * Milliseconds since the epoch, taken when the record is built.
	 */
	private long clientTime;
	private String cnid;

	public String getContentStr() {
		return contentStr;
	}

	public void setContentStr(String contentStr) {
		this.contentStr = contentStr;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getApkVersion() {
		return apkVersion;
	}

	public void setApkVersion(String apkVersion) {
		this.apkVersion = apkVersion;
	}

	public long getInfocTypeId() {
		return infocTypeId;
	}

	public void setInfocTypeId(long infocTypeId) {
		this.infocTypeId = infocTypeId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public long getClientTime() {
		return clientTime;
	}

	public void setClientTime(long clientTime) {
		this.clientTime = clientTime;
	}

	public String getCnid() {
		return cnid;
	}

	public void setCnid(String cnid) {
		this.cnid = cnid;
	}

	public Infoc() {
	}

	/**
	 * Stamps the record with the current time in milliseconds plus the app version, client id and
	 * cnid; content is left null for the caller to set.
	 */
	public static Infoc getBaseInfoc(Context context, int infocTypeId) {
		long clientTime = System.currentTimeMillis();
		String apkVersion = MobileInfoUtils.getAppVersion(context);
		String clientId = MobileInfoUtils.getClientId(context);
		String cnid = MobileInfoUtils.getCnid(context);
		return new Infoc(apkVersion, clientTime, infocTypeId, clientId, cnid);
	}

	public Infoc(String apkVersion, long clientTime, long infocTypeId, String clientId,
			String cnid) {
		this.apkVersion = apkVersion;
		this.clientTime = clientTime;
		this.infocTypeId = infocTypeId;
		this.clientId = clientId;
		this.cnid = cnid;
	}

	/**
	 * A later addData with the same key replaces the earlier value, and because a HashMap is used
	 * the key order in the JSON is not fixed.
	 */
	public static class DataBuild {
		private Map<String, String> contentsMap = new HashMap<String, String>();

		public DataBuild addData(String key, String value) {
			contentsMap.put(key, value);
			return this;
		}

		/**
		 * For example addData("a", "1") gives {"a":"1"}; every value is written as a JSON string,
		 * so numbers are passed as text.
		 */
		public String toJson() {
			JSONObject json = new JSONObject(contentsMap);
			return json.toString();
		}
	}

}
