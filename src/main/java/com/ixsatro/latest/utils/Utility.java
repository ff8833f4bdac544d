package com.ixsatro.latest.utils;

import android.content.Context;

import com.ixsatro.lastest.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Network helpers for the report uploads.
 */
public class Utility {

	public static boolean isNetworkConnected(Context context) {
		return Utils.isNetworkConnected(context);
	}

	/**
	 * POSTs params form-encoded (UTF-8) to url, with timeout in milliseconds for connecting and
	 * for reading. Returns the response body of an HTTP 200 answer, "" on any failure.
	 */
	public static String postRequest(String url, Map<String, String> params, int timeout) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Keys and values are encoded separately so that '&' or '=' inside them can't split
			// pairs: {a: "x&y"} becomes a=x%26y. A null key or value throws a
			// NullPointerException, which the catch below does not handle. An empty map posts an
			// empty body.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			// After encoding, every character is ASCII, so the byte count equals the character
			// count.
			byte[] data = body.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length mode streams the body instead of buffering it; exactly data.length
			// bytes must then be written.
			conn.setFixedLengthStreamingMode(data.length);

			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			// Any status but 200, other 2xx codes included, gives "".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				buffer.write(buf, 0, len);
			}
			in.close();
			// The body is decoded as UTF-8, whatever charset the server declares.
			return buffer.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every return path, the early "" ones included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
