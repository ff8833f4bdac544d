/*
 * Sends one Infoc record to a fixed HTTP endpoint and reports whether the server accepted it. done
 * checks connectivity and has genRequestData turn the record into a JSON string. It posts that
 * string as the single form field "data" and counts a reply that begins with "OK" as success;
 * every earlier exit returns false.
 */
package com.ixsatro.babyshow.infoc.uploader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixsatro.babyshow.entities.Infoc;
import com.ixsatro.lastest.common.Config;
import com.ixsatro.latest.utils.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUploader {
	private Context context;
	private static final String TAG = "infoc";

	public HttpUploader(Context context) {
		this.context = context;
	}

	/**
	 * Returns false when there is no network, when no request body could be built, or when the
	 * reply does not start with "OK"; the upload loop deletes a stored record only when this
	 * returns true.
	 */
	public boolean done(Infoc infoc) {
		boolean sendSuccess = false;

		if (!Utility.isNetworkConnected(context)) {
			return sendSuccess;
		}

		Log.d(TAG, "start upload, id=" + infoc.getId());

		String url = "http://upload.example:9191/infoc/infoc_collect_upload.action";
		int timeout = Config.TIME_OUT; // 超时时间

		String requestData = genRequestData(infoc);
		Log.d(TAG, "request data = " + requestData);
		if (TextUtils.isEmpty(requestData)) {
			return sendSuccess;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("data", requestData);
		System.out.println("Uploader发送请求，上传数据:" +params.toString());
		String response = Utility.postRequest(url, params, timeout);
		Log.d(TAG, "response = " + response);
		if (response.startsWith("OK")) {
			sendSuccess = true;
		}

		return sendSuccess;
	}

	private String genRequestData(Infoc infoc) {
		String requestData = null;
		try {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("cid", infoc.getClientId());
				// ctime holds the moment of sending, not the moment the record was created.
				jsonObj.put("ctime", System.currentTimeMillis());
				jsonObj.put("ver", infoc.getApkVersion());
				jsonObj.put("cnid", infoc.getCnid());
				jsonObj.put("infoc_type_id", infoc.getInfocTypeId());
				jsonObj.put("content", infoc.getContentStr());
				jsonObj.put("device_type", "android");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If one put throws, the fields added before it are still serialised, so a partial
			// object is sent.
			requestData = jsonObj.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return requestData;
	}

}
