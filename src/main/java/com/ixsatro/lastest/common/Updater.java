/*
 * Checks a server for a newer build of the app, then downloads, verifies and offers to install it.
 * check() runs CheckThread, which fetches an XML answer into memory, fills an UpdateInfo through
 * parseQueryResponse and compares its version with the installed one; onPostExecute then stores it
 * in mUpdateInfo and sends one of several broadcasts. update() runs UpdateThread on that stored
 * mUpdateInfo, so it relies on an earlier check that found a newer version. The package is written
 * as "<version>.part" in the cache update folder, checked against the CRC-32 from the answer, and
 * renamed to "<version>.apk" for installAPK. The shared bStop flag, set by notifyStop, is read by
 * both tasks' progress callbacks.
 */
package com.ixsatro.lastest.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;
import com.ixsatro.latest.utils.MobileInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Updater {

	public static final String UPDATE_UNFINISH = ".part";
	public static final String UPDATE_FINISH = ".apk";
	protected static final int MSG_UPDATE_FAILED = 1;
	protected static final int MSG_UPDATE = 2;
	protected static final int MSG_UPDATE_FINISH = 3;
	protected static final int MSG_INSTALL_APK = 4; 
	protected static final int ERR_NET_UNAVAILABLE = 1;
	protected static final int ERR_DOWNLOAD_VERSION_FAILED = 2;
	protected static final int ERR_PARSE_XML_FAILED = 3;
	protected static final int ERR_CHECK_APK_FAILED = 4;
	protected static final int ERR_DOWNLOAD_APK_FAILED = 5;
	protected static final int ERR_MANUEL_STOP = 6;
	protected static final String TAG = "Updater";
	
	private Context context;
	/**
	 * Volatile because notifyStop writes it on one thread while the download callbacks read it on
	 * pool threads; only check() and the constructor reset it to false.
	 */
	private volatile boolean bStop;
	/**
	 * Starts true in the constructor, is cleared by check() and update(), and is set again when
	 * UpdateThread posts its result.
	 */
	private boolean bFinished;
	private CheckThread checkThread;
	private static Updater mInstance = null;
	private UpdateInfo mUpdateInfo = null;
	private boolean isDownloading = false;
	
	private static final String UPDATE_FOLDER_PATH = "/update/";
	/**
	 * Ten minutes (600000 ms) for the whole package; the version check below gets only three
	 * seconds.
	 */
	private static final int DOWNLOAD_NEW_APK_TIMEOUT = 10*60*1000;
	private static final int CHECK_NEW_VERSION_TIMEOUT = 3*1000;
	private static final String CHECK_VERSION_URL = "http://updates.example:9000/latest/mobile/banben.cw?operate=check&model.channel=";
	
	/**
	 * Lazily creates one shared instance; the Context passed on later calls is ignored, and the
	 * first caller's context is kept.
	 */
	public static Updater getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Updater(context);
		}
		return mInstance;
	}
	
	/**
	 * Resets the stop and finished flags, then runs the check on the thread pool executor; manual
	 * travels through doInBackground to onPostExecute.
	 */
	public void check(Context ctx, boolean manual) {
		bStop = false;
		bFinished = false;
		checkThread = new CheckThread(ctx);
		checkThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manual);
	}
	
	/**
	 * cancel(true) interrupts the running check, and a cancelled AsyncTask gets onCancelled
	 * instead of onPostExecute, so no broadcast is sent.
	 */
	public void cancle() {
		if (checkThread != null) {
			checkThread.cancel(true);
		}
	}
	
	public void update(Context ctx, OnDownloadListener listener, int versionCode, boolean showProgress) {
		bFinished = false;
		UpdateThread updateThread = new UpdateThread(ctx, mUpdateInfo, versionCode, listener, showProgress);
		updateThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean isFinished() {
		return bFinished;
	}
	
	public void notifyStop() {
		bStop = true;
	}
	
	class CheckThread extends AsyncTask<Boolean, Void, Boolean> {
		private Context mContext;
		private UpdateInfo updateInfo;
		private ProgressDialog dialog;
		private boolean needUpdate;
		
		public CheckThread(Context context) {
			needUpdate = false;
			updateInfo = new UpdateInfo();
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean bSucceed = false;

			if (Utils.isNetworkConnected(mContext)) {
				OutputStream outputStream = new ByteArrayOutputStream();
				// Reports !bStop on each progress step, so it answers false once notifyStop has
				// set the flag.
				Downloader downloader = new Downloader() {
					@Override
					public boolean onProgress(long progress, long total) {
						return !bStop;
					}
				};

				String channelCode = MobileInfoUtils.getCnid(mContext);
				String url = CHECK_VERSION_URL + channelCode;
				Log.d(TAG, url);
				bSucceed = downloader.download(url, CHECK_NEW_VERSION_TIMEOUT, outputStream);

				String response = outputStream.toString();
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// An empty body counts as a failed download, not as an answer with no update.
				if (bSucceed && !TextUtils.isEmpty(response)) {
	
					if (!parseQueryResponse(response, updateInfo)) {
						updateInfo.errorCode = ERR_PARSE_XML_FAILED;
					} else {
						// errorCode 0 marks a parsed answer even when no newer version exists;
						// needUpdate carries that second result.
						needUpdate = checkNeedUpdate(updateInfo);
						updateInfo.errorCode = 0;
					}
					
				} else {
					
					// A transfer that failed after notifyStop is reported as a manual stop rather
					// than a download failure.
					if (bStop) { updateInfo.errorCode = ERR_MANUEL_STOP; }
					else { updateInfo.errorCode = ERR_DOWNLOAD_VERSION_FAILED; }
				}
			} else {
				updateInfo.errorCode = ERR_NET_UNAVAILABLE;
			}
			// Returns the manual flag, not the outcome, so onPostExecute knows who asked; the
			// outcome travels in updateInfo.errorCode.
			return params[0];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean bManual) {
			boolean manual = bManual;
			// Errors and "no update" are only shown for manual checks; an automatic check that
			// fails or finds nothing stays silent.
			if (updateInfo.errorCode == 0 && needUpdate) {

				mUpdateInfo = updateInfo;
				String desc = updateInfo.describe;
				String downloadURL = updateInfo.downloadURL;
				int vcode = updateInfo.versionCode;
				// If a package for this version is already present, the user is told to install
				// it. Otherwise an automatic check on Wi-Fi starts a background download, and
				// every other case asks the user to download.
				if (Utils.isExistApk(mContext, mUpdateInfo.versionCode)) {
					BroadcastSender.sendNotifyNewApkInstall(mContext, desc, vcode);
				} else if (!manual && Utils.isWifiEnabled(mContext)) {
					//manual -> 后台静默升级条件：不是手动点检查升级，并且网络环境是WiFi
					BroadcastSender.sendNotifyBackgroudDownloadApk(mContext, manual, desc, vcode);
				} else {
					BroadcastSender.sendNotifyDownloadAndUpdate(mContext, desc, vcode);
				}
			} else if (updateInfo.errorCode != 0 && manual) {

				Log.e(TAG, "update failed, code " + updateInfo.errorCode);
				BroadcastSender.sendNotifyUpdateError(mContext);
				switch (updateInfo.errorCode) {
				case ERR_NET_UNAVAILABLE:
					Toast.makeText(context, R.string.update_failed_net_bad, Toast.LENGTH_SHORT).show();
					break;
				case ERR_DOWNLOAD_VERSION_FAILED:
				case ERR_PARSE_XML_FAILED:
				case ERR_CHECK_APK_FAILED:
					Toast.makeText(context, R.string.update_failed_response, Toast.LENGTH_SHORT).show();
					break;
				case ERR_MANUEL_STOP:
					Toast.makeText(context, R.string.manual_stop_update, Toast.LENGTH_SHORT).show();
					break;
				}
			} else if (!needUpdate && manual){
				
				BroadcastSender.sendNotifyNoNeedUpdate(mContext);
				Toast.makeText(context, R.string.no_need_update, Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(bManual);
		}
	}

	/**
	 * 下载完毕回调接口
	 */
	public interface OnDownloadListener {
		public void onSuccessed();
		public void onFailed();
	}

	class UpdateThread extends AsyncTask<String, Void, Integer> {
		
		private ProgressDialog dialog;
		private Context mContext;
		private UpdateInfo updateInfo;
		private Toast toast = null;
		private int versionCode;
		private OnDownloadListener listener = null;
		private int dialogProgress;
		private boolean showProgress = false;
		private int mTimer = 0;
		private ProgressNotification mProgressNotify;
		
		public UpdateThread(Context context, UpdateInfo info, int verCode, OnDownloadListener dl, boolean show) {
			updateInfo = info;
			mContext = context;
			versionCode = verCode;
			listener = dl;
			showProgress = show;
			if (show) {
				mProgressNotify = new ProgressNotification(mContext);
				mProgressNotify.initial("最近安装包下载", "正在下载", R.drawable.ic_launcher);
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
		
			int resultCode = 0; // success
			FileOutputStream out = null;
			File tmpFile = null;
			
			try {
				// A leftover partial file for the same version is removed before writing starts.
				tmpFile = Updater.getUpdateFilePath(context, Updater.getUpdateFileName(versionCode));
				if (tmpFile.exists()) {
					tmpFile.delete();
				}

				out = new FileOutputStream(tmpFile);

				// Sets the file to owner read/write and read for everyone else; if the chmod
				// process cannot run, the task returns ERR_DOWNLOAD_APK_FAILED before downloading,
				// and the finally block still clears the downloading flag.
				String[] command = { "chmod", "644", tmpFile.getPath() };
				ProcessBuilder builder = new ProcessBuilder(command); 
				try {
					Process chmod = builder.start();
					chmod.waitFor();
					chmod.destroy();
				} catch (IOException | InterruptedException e1) {
					e1.printStackTrace();
					return ERR_DOWNLOAD_APK_FAILED;
				}

				boolean bSuccess = false; 
				Downloader downloader = new Downloader() {
					@Override
					public boolean onProgress(long curLen, long totalLen) {
						// Percentage of bytes received, e.g. 2500000 of 10000000 gives 25.
						dialogProgress = (int) ((float) curLen * 100.0 / totalLen);
						publishProgress();
						super.onProgress(curLen, totalLen);
						return !bStop;
					}
				};

				Updater.this.setDownloading(true);
				bSuccess = downloader.download(updateInfo.downloadURL, DOWNLOAD_NEW_APK_TIMEOUT, out);
				if (!bSuccess) {
					if (bStop) { resultCode = ERR_MANUEL_STOP;}
					else {resultCode = ERR_DOWNLOAD_APK_FAILED; }
				} else if (crc32(tmpFile) != updateInfo.crc) {
					resultCode = ERR_CHECK_APK_FAILED;
				} else {
					// Only a verified file gets the ".apk" name; a failed one keeps ".part" and is
					// deleted by handleDownloadFail in onPostExecute.
					tmpFile.renameTo(Updater.getUpdateFilePath(context, Updater.getUpdateFileSuccessName(versionCode)));
				} 
			} catch (IOException e) {
                e.printStackTrace();
                resultCode = ERR_DOWNLOAD_APK_FAILED;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Updater.this.setDownloading(false);
			}
			
			return resultCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (dialog != null)
				dialog.cancel();

			// Failures and stops delete the partial file; success calls the listener, so a
			// listener must be given for the success path.
			switch (result) {
			case ERR_DOWNLOAD_APK_FAILED:
			case ERR_CHECK_APK_FAILED:
				handleDownloadFail(versionCode);
				break;
			case ERR_MANUEL_STOP:
				Toast.makeText(context, R.string.manual_stop_update, Toast.LENGTH_SHORT).show();
				handleDownloadFail(versionCode);
				break;
			case 0:
				listener.onSuccessed();
				break;
			}
			bFinished = true;
			if (mProgressNotify != null) {
				mProgressNotify.setProgress(100, "下载完成");
				mProgressNotify.cancleNotify();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// update progress
			if (showProgress) {
				// Throttles notification refreshes: the first one comes on the 31st progress
				// callback, and each later one on every 30th after that.
				if (mTimer == 30 && mProgressNotify != null) {
					mProgressNotify.setProgress(dialogProgress, "已下载" + dialogProgress + "%");
					mTimer = 0;
				}
				mTimer++;
			}
			super.onProgressUpdate(values);
		}
	}

	private boolean parseQueryResponse(String response, UpdateInfo updateInfo) {

		boolean bResult = false;
		
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Rejects DOCTYPE declarations so the answer cannot declare entities; a parser
				// without this feature keeps its defaults.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature; keep its defaults
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Leading whitespace is trimmed because an XML declaration must come first in the
			// document.
			Document document = builder.parse(new ByteArrayInputStream(response.trim().getBytes()));

			Element root = document.getDocumentElement();
			NodeList childNodes = root.getChildNodes();
			// Only direct child elements of the root are read; unknown names are ignored, and
			// absent ones keep the defaults from UpdateInfo.
			for (int j = 0; j < childNodes.getLength(); j++) {
				Node childNode = childNodes.item(j);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					Element childElement = (Element) childNode;
					String nodename = childElement.getNodeName();
					// Takes only the first child node's text; an empty element like <url/> yields
					// "".
					String nodevalue = childElement.getFirstChild() == null ? "" : childElement.getFirstChild().getNodeValue();

					if ("v".equals(nodename)) {
						updateInfo.versionCode = (int)parseLong(nodevalue, -1L);
					} else if ("c".equals(nodename)) {
						updateInfo.crc = parseLong(nodevalue, -1L);
					} else if ("url".equals(nodename)) {
						updateInfo.downloadURL = nodevalue;
					} else if ("desc".equals(nodename)) {
						// "|" works as a line separator, e.g. "Fixes|Speed" becomes "Fixes" and
						// "Speed" on two lines.
						updateInfo.describe = TextUtils.isEmpty(nodevalue) ? nodevalue : nodevalue.replace("|", "\n");
					}
				}
			}

			bResult = true;

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 

		return bResult;
	}

	/**
	 * Null, empty or non-numeric input returns defValue instead of throwing, so bad numbers never
	 * fail the whole parse.
	 */
	private long parseLong(String arg, long defValue) {
		long value = defValue;
		if (!TextUtils.isEmpty(arg)) {
			try {
				value = Long.parseLong(arg);
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return value;
	}
	
	/**
	 * The CRC-32 of the file, which the check answer's &lt;c&gt; gives for the package.
	 */
	private static long crc32(File file) throws IOException {
		CRC32 crc = new CRC32();
		FileInputStream in = new FileInputStream(file);
		try {
			// The file is read in 64 KB blocks, so the whole package is never held in memory at
			// once.
			byte[] buf = new byte[65536];
			int readBytes;
			while ((readBytes = in.read(buf)) > 0) {
				crc.update(buf, 0, readBytes);
			}
		} finally {
			in.close();
		}
		return crc.getValue();
	}
	
	private boolean checkNeedUpdate(UpdateInfo updateInfo) {

		int curVersionCode = Utils.getVersionCode(this.context);
		// Strictly greater: an equal version from the server means no update.
		return updateInfo.versionCode > curVersionCode;
	}
	
	public void installAPK(String filePath) {
		// Takes a file name, not a path, e.g. getUpdateFileSuccessName(12) gives "12.apk" in the
		// update folder; nothing happens if that file is absent.
		File apkFile = Updater.getUpdateFilePath(context, filePath);

		if (apkFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			// NEW_TASK is required for starting an activity from a context that may not be an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Creates the "/update/" cache folder on demand and returns the named file inside it.
	 */
	private static File getUpdateFilePath(Context context, String fileName) {
		String UPDATE_PATH = UPDATE_FOLDER_PATH + fileName;
		File dirPath = Utils.getDiskCacheDir(context, UPDATE_FOLDER_PATH);
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}
		return Utils.getDiskCacheDir(context, UPDATE_PATH);
	}
	
	/**
	 * Removes only the ".part" file for that version; a verified ".apk" is left in place.
	 */
	private void handleDownloadFail(int versionCode) {
		File tmpFile = Updater.getUpdateFilePath(context, Updater.getUpdateFileName(versionCode));
        if (tmpFile.exists()) {
        	tmpFile.delete();
        	Log.i(TAG, tmpFile.getPath() + " is deleted!");
        }
	}
	
	class UpdateInfo {

		int versionCode;
		String downloadURL;
		long crc;
		String describe;
		/**
		 * 0 after a parsed answer, otherwise one of the ERR_ codes set by CheckThread.
		 */
		int errorCode;

		public UpdateInfo() {
			describe = "";
			downloadURL = "";
		}
	}
	
	public Updater(Context ctx) {
		context = ctx;
		bStop = false;
		bFinished = true;
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}
	
	/**
	 * For example version 12 gives "12.part"; getUpdateFileSuccessName gives "12.apk".
	 */
	public static String getUpdateFileName(int versionCode) {
		return (versionCode + Updater.UPDATE_UNFINISH);
	}
	
	public static String getUpdateFileSuccessName(int versionCode) {
		return (versionCode + Updater.UPDATE_FINISH);
	}
}
