/*
 * Wraps an xUtils HTTP GET that downloads one file, with resume enabled, into a folder chosen by
 * its type, and relays progress, success, failure and cancellation to an OnDownloadListener. A
 * lazily created single instance is shared, and the Cancelable of the latest request sits in a
 * static field, so OnPause cancels only the most recent download. top_progress throttles progress
 * callbacks to changes of a whole percent.
 */
package com.download.Util;

import android.text.format.Formatter;

import com.application.AppApplication;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DownloadUtil {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DownloadUtil downloadUtil;
	private static Callback.Cancelable cancelable;
	/**
	 * Last whole percent sent to the listener; OnPause resets it to 0 so a restarted download
	 * reports its early percents again.
	 */
	int top_progress = 0;

	public static DownloadUtil getInstance() {
		if (downloadUtil == null) {
			downloadUtil = new DownloadUtil();
		}
		return downloadUtil;
	}

	/**
	 * 暂停下载
	 */
	public void OnPause() {
		if (cancelable != null) {
			cancelable.cancel();
		}
		top_progress = 0;

	}

	public void download(final String id, String url, String file_name,
			String type, final OnDownloadListener listener) {
		RequestParams params = new RequestParams(url);
		params.setAutoResume(true); // 设置断点续传
		params.setAutoRename(false);
		DownloadInit.getInstance().InitFile(false);
		int flag = -1;
		// type must not be null, since a switch on a null String throws NullPointerException. Mp4
		// saves under MP4_PATH, Resources under N_SHOW_OFFICIAL_FILES, and every other value,
		// Resources_NO included, under OFFICIAL_FILES. The file is named by id alone.
		switch (type) {
		case "Mp4":
			flag = 0;
			break;
		case "Resources":
			flag = 1;
			break;
		case "Resources_NO":
			flag = 2;
			break;
		default:
			flag = -1;
			break;
		}
		switch (flag) {
		case 0:
			params.setSaveFilePath(DownloadInit.getInstance().MP4_PATH + "/"
					+ id);
			break;
		case 1:
			params.setSaveFilePath(DownloadInit.getInstance().N_SHOW_OFFICIAL_FILES
					+ "/" + id);
			break;
		case 2:
			params.setSaveFilePath(DownloadInit.getInstance().OFFICIAL_FILES
					+ "/" + id);
			break;
		default:
			params.setSaveFilePath(DownloadInit.getInstance().OFFICIAL_FILES
					+ "/" + id);
			break;
		}

		params.setCancelFast(true);

		// Each call replaces the stored handle, so OnPause reaches only the newest request.
		cancelable = x.http().get(params, new Callback.ProgressCallback<File>() {
			@Override
			public void onSuccess(File result) {
				listener.onDownloadSuccess();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				listener.onDownloadFailed(ex);
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				listener.onStop();
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onWaiting() {
			}

			@Override
			public void onStarted() {
			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				// The percent is current/total*100, truncated. For example, 512 of 2048 bytes
				// gives 25. The listener fires only when this whole number changes, and it gets
				// both sizes formatted as readable strings.
				if (top_progress != (int) (Double.parseDouble(current + "") / Double
						.parseDouble(total + "") * 100)) {
					top_progress = (int) (Double.parseDouble(current + "") / Double
							.parseDouble(total + "") * 100);

					String totals = Formatter.formatFileSize(
							AppApplication.getInstance()
									.getApplicationContext(), total);
					String currents = Formatter.formatFileSize(
							AppApplication.getInstance()
									.getApplicationContext(), current);
					listener.onDownloading(totals, currents, top_progress);
				}
			}

		});
	}

	public interface OnDownloadListener {
		void onDownloadSuccess();

		void onDownloading(String total, String current, int progress);

		void onDownloadFailed(Throwable ex);

		void onStop();
	}
}
