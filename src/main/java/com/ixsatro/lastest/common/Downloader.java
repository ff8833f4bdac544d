package com.ixsatro.lastest.common;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader {

	private final static String TAG = "Downloader";

	public Downloader() {
	}

	/**
	 * Download URL(http only)
	 *
	 * @param url
	 * @param timeout
	 *            millis
	 * @param output
	 * @return true if the whole content was downloaded
	 */
	public boolean download(String url, int timeout, OutputStream output) {
		boolean bSucceed = false;
		HttpURLConnection urlConn = null;
		InputStream in = null;
		
		Log.d(TAG, "download " + url + " timecost " + timeout);
		
		long startTime = System.currentTimeMillis();
		try {
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(timeout);
			// Output stays off: with it on, the platform's stack sends the GET as a POST.
			urlConn.setDoOutput(false);
			urlConn.setDoInput(true);
			urlConn.setRequestMethod("GET");
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("accept", "*/*");
			urlConn.connect();

			int responseCode = urlConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				in = urlConn.getInputStream();
				byte[] buf = new byte[65536];
				int readBytes = 0;
				// getContentLength gives -1 when the length is unknown; then the whole content has
				// arrived once the stream ends.
				long total = urlConn.getContentLength();
				long progress = 0;

				while ((readBytes = in.read(buf)) > 0) {
					output.write(buf, 0, readBytes);
					progress += readBytes;
					// A subclass returning false stops the read early, which also makes the result
					// false since progress falls short of total and the stream has not ended.
					if (!onProgress(progress, total)) {
                         Log.e(TAG, "user stop " + url);
						break;
					}
				}
				
				Log.d("Timecost", url + " time=" + (System.currentTimeMillis() - startTime));
				if (progress == total || (total == -1 && readBytes <= 0)) {
					bSucceed = true;
				}

			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		if(bSucceed){
			Log.d(TAG, url + " " + bSucceed); 
		}else{
			Log.e(TAG, url + " " + bSucceed); 
		}
		return bSucceed;
	}



	/**
	 * Hook for subclasses; return false to cancel the download.
	 */
	public boolean onProgress(long progress, long total) {
		return true;
	}

}
