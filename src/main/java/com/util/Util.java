/*
 * Collects static helpers: a network check, dp/px conversion, copying a raw resource to storage,
 * date formatting, Base64 encoding, and pushing stored learning records to a web view as JSON. It
 * also reports total and free internal storage, formats sizes, registers receivers and checks for
 * non-empty strings. copyFilesFromRaw hands its stream to readInputStream. updateLearnHistory
 * encodes every field through toBase64.
 */
package com.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;

import com.application.AppApplication;
import com.database.PlayLearnInfo;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class Util {
	/**
	 * 判断网络
	 * @param activity
	 * @return
	 */
    public static boolean isNetworkAvailable(Activity activity)
    {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is false; otherwise it is whatever isAvailable reports
        // for that network.
        return connManager.getActiveNetworkInfo() != null ? connManager.getActiveNetworkInfo().isAvailable() : false;
    }
    
    /**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
		// + 0.5, giving 28 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Uses the same rounding in reverse: 28 px at density 2.75 is 10.18 + 0.5, giving 10 dp.
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * 从sd中找到其中.mp4文件
	 * @return
	 */
	private String getMp4File(){
		// Searches only the top level of external storage and returns the first .mp4 in listing
		// order, or an empty string if none is found.
		String path = Environment.getExternalStorageDirectory().getPath();
		File file=new File(path);
		File[] list = file.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getName().endsWith(".mp4")) {
				return list[i].getAbsolutePath();
			}
		}
		return "";
	}
	
	private static final String SEPARATOR = File.separator;
	public static void copyFilesFromRaw(Context context, int id, String fileName,
	String storagePath) {
		InputStream inputStream = context.getResources().openRawResource(id);
		// The directory tree is created if missing, then the file name is joined to it with the
		// platform separator.
		File file = new File(storagePath);
		if (!file.exists()) {
		file.mkdirs();
		}
		readInputStream(storagePath + SEPARATOR + fileName, inputStream);
	}
	public static void readInputStream(String storagePath, InputStream inputStream) {
		File file = new File(storagePath);
		try {
		// Writes only when the target does not exist yet, so an existing file is never
		// overwritten.
		if (!file.exists()) {
		// 1.建立通道对象
		FileOutputStream fos = new FileOutputStream(file);
		// 2.定义存储空间
		byte[] buffer = new byte[1024];
		// 3.开始读文件
		int lenght = 0;
		// Copies in 1024-byte chunks. read returns -1 at end of stream, and each write uses only
		// the count actually read.
		while ((lenght = inputStream.read(buffer)) != -1) {// 循环从输入流读取
		// buffer字节
		fos.write(buffer, 0, lenght);// 将读取的输入流写入到输出流
		}
		fos.flush();// 刷新缓冲区
		fos.close();
		inputStream.close();
		}
		} catch (FileNotFoundException e) {
		// Failures are printed and not rethrown, so callers cannot tell whether the copy happened.
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
		
		}

	
	/**
	 * 格式化时间
	 * */
	public static String fotmat(long time, String format)
	{
		// A new formatter is built per call, using the default locale and time zone. time is epoch
		// milliseconds; a pattern such as "yyyy-MM-dd" yields the calendar date.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(time));
	}
	/**
	 * base64编码
	 * */
	public static String toBase64(String str){
		if (str==null) {
			// A null string yields an empty string rather than an encoding.
			return "";
		}
		// Uses the platform charset. DEFAULT flags add a trailing line break, so "ab" encodes to
		// "YWI=" followed by a newline.
		str=Base64.encodeToString(str.getBytes(),Base64.DEFAULT);
		return str;
	}
	
	public static void updateLearnHistory(IWebview webView,DbManager dbManager)
	{
		// Database or JSON failures are caught and ignored, so no script runs and the caller gets
		// no error.
		try
		{
			List<PlayLearnInfo> datas =dbManager.findAll(PlayLearnInfo.class);
			if (datas == null || datas.size() == 0)
			{
				// Nothing is sent when the table has no records.
				return;
			}
			JSONArray arr = new JSONArray();
			for (int i = 0; i < datas.size(); i++)
			{
				PlayLearnInfo playLearnInfo = datas.get(i);
				JSONObject objSon = new JSONObject();
				// Each '=' padding character is replaced with '$', so "ab" is sent as "YWI$" plus
				// the trailing line break.
				objSon.put("courseId", toBase64(playLearnInfo.courseId).replace("=", "$"));
				objSon.put("studentId", toBase64(playLearnInfo.studentId).replace("=", "$"));
				objSon.put("accessTimeStr", toBase64(playLearnInfo.accessTimeStr).replace("=", "$"));
				objSon.put("exitTimeStr", toBase64(playLearnInfo.exitTimeStr).replace("=", "$"));
				// Numeric fields are turned into strings by concatenation before encoding.
				objSon.put("playlength", toBase64("" + playLearnInfo.playlength).replace("=", "$"));
				objSon.put("playTime", toBase64("" + playLearnInfo.playTime).replace("=", "$"));
				arr.put(objSon);
				Log.e("history",playLearnInfo.toString());
			}
			JSONObject objStr = new JSONObject();
			objStr.put("data", arr);
			// Calls the page's addStudyRecord function with an object whose "data" member holds
			// all the records.
			webView.executeScript("javascript:addStudyRecord(" + objStr.toString() + ")");
		}
		catch(DbException | JSONException e)
		{
		}
	}

	public static String  getTotalMemory(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize,totalBlockCount;
		// The long getters need API 18. Older versions use the int getters, whose product is still
		// computed as long.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
			blockSize = stat.getBlockSizeLong();
			totalBlockCount = stat.getBlockCountLong();
		}else {
			blockSize = stat.getBlockSize();
			totalBlockCount = stat.getBlockCount();
		}
		String totalMemory = Formatter.formatFileSize(AppApplication.getInstance()
						.getApplicationContext(), blockSize * totalBlockCount);
		return totalMemory;
	}

	public static String getAvailabelMemory(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize,availableBlockCount;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
			blockSize = stat.getBlockSizeLong();
			// Counts only blocks available to the app, which can be fewer than the free blocks.
			availableBlockCount = stat.getAvailableBlocksLong();
		}else {
			blockSize = stat.getBlockSize();
			availableBlockCount = stat.getAvailableBlocks();
		}
		String availabelMemory = Formatter.formatFileSize(AppApplication.getInstance()
				.getApplicationContext(), blockSize * availableBlockCount);
		return availabelMemory;
	}
	public static String getPrintSize(long size) {  
		 if (size < 1024)  
		 return String.valueOf(size) + "B";  
		 // Each step divides by 1024 and truncates, so 1536 bytes gives "1KB".
		 size = size / 1024;  
		 if (size < 1024)  
		 return String.valueOf(size) + "KB";  
		 size = size / 1024;  
		 if (size < 1024) {  
		 size = size * 100;  
		 return String.valueOf(size / 100) + "." + String.valueOf(size % 100) + "MB";  
		 }  
		 // Two decimals come from scaling by 100 before the last division. For 1610612736 bytes,
		 // 1536 MB times 100 over 1024 is 150, giving "1.50GB".
		 size = size * 100 / 1024;  
		 return String.valueOf(size / 100) + "." + String.valueOf(size % 100) + "GB";  
	} 
	/**
	 * 注册只收本应用广播的接收者：API 33 起不导出，之前要求本应用的签名权限
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Below API 33, only senders holding this package-named permission reach the receiver.
			// The null handler runs callbacks on the main thread.
			context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}
	public static boolean isNotNull(String str) {
		// True only for a non-null string of length at least one; whitespace counts as content.
		if (str != null&&str.length()>0) {
			return true;
		}
		return false;
	}
}
