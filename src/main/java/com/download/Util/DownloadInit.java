/*
 * Singleton holding three download directory paths under HTMLPath.directPath, and creating those
 * directories when asked.
 */
package com.download.Util;

import com.belronor.HTMLPath;

import java.io.File;

/**
 * 下载文件的存放目录
 */
public class DownloadInit {
	private static DownloadInit downloadInit;
	public String MP4_PATH = HTMLPath.directPath + "/mp4";
	public String N_SHOW_OFFICIAL_FILES = HTMLPath.directPath + "/nShowOfficialFiles";
	public String OFFICIAL_FILES = HTMLPath.directPath + "/officialFiles";

	public static DownloadInit getInstance() {
		if (downloadInit == null) {
			downloadInit = new DownloadInit();
		}
		return downloadInit;
	}

	/**
	 * 建好各下载目录
	 * @param isClear 保留参数，已有文件不清空
	 */
	public void InitFile(boolean isClear) {
		// mkdirs also creates missing parent directories; it returns false when a directory
		// already exists or cannot be made, and that result is ignored here.
		new File(MP4_PATH).mkdirs();
		new File(N_SHOW_OFFICIAL_FILES).mkdirs();
		new File(OFFICIAL_FILES).mkdirs();
	}
}
