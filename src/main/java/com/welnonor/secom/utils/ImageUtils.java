/*
 * Stores Base64-encoded images as JPEG files in a cache directory under a fixed root and decodes
 * them back by file name. It also holds time-string and storage-path helpers. saveCacheBitmap and
 * getImgCacheImage share the directory ROOT_PATH plus IMG_CACHE_PATH. saveCacheBitmap makes that
 * directory on first use and records this in a static flag.
 */
package com.welnonor.secom.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片加载工具集
 */
@SuppressLint("SimpleDateFormat")
public class ImageUtils {
	
	private static String ROOT_PATH = "/mnt/sdcard";
	private static String IMG_CACHE_PATH = "/cache/imgCache";
	
	/**
	 * Directory state: while it is 0, each save tries createDir again; it becomes 2 once creation
	 * succeeds.
	 */
	private static int mInitSDCardDir = 0;
	
	/**
	 * 缓存图片到SD卡。
	 * @param base64str
	 * @param bitmapName
	 * @return
	 */
	public static boolean saveCacheBitmap(String base64str, String bitmapName){
		// Empty input, or data that is no image, returns false. Otherwise the result is true even
		// when writing fails, because write exceptions are only printed.
		if(TextUtils.isEmpty(base64str))
			return false;
		if(mInitSDCardDir == 0 && ImageUtils.createDir(ImageUtils.IMG_CACHE_PATH))
			mInitSDCardDir = 2;
		if(mInitSDCardDir == 1)
			return false;
		String dir = ROOT_PATH + IMG_CACHE_PATH;
		
		byte[] bitmapArray;
		// Base64.decode throws IllegalArgumentException on malformed input, and nothing here
		// catches it, so it reaches the caller.
		bitmapArray = Base64.decode(base64str, Base64.DEFAULT);  
		Bitmap mPic = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);  
		if(mPic == null)
			return false;
		
		File imageCacheFile = new File(dir, bitmapName);
		// An existing file of the same name is kept as it is and counts as success, so a new image
		// never overwrites it.
		if(imageCacheFile.exists()){
			mPic.recycle();
			return true;
		}else{
			try {
				FileOutputStream out = new FileOutputStream(imageCacheFile);
				// Saved as JPEG at quality 100, so any transparency in the source image is lost.
				mPic.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mPic.recycle();
		return true;
	}
	
	/**
	 * 创建目录
	 * @param dirName
	 * @return
	 */
	private static boolean createDir(String dirName) {
		// Builds the path one level at a time under ROOT_PATH. "/cache/imgCache" splits into "",
		// "cache" and "imgCache"; the empty part is skipped, then /mnt/sdcard/cache and
		// /mnt/sdcard/cache/imgCache are made. Returns false if storage is not mounted or a level
		// still doesn't exist after mkdir.
		String mDirName = ROOT_PATH;
		
		if(!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return false;
		}
		String[] dir = dirName.split("/");
		File newDir;
		for (int i = 0; i < dir.length; i++) {
			if(dir[i].trim().length() > 0){
				mDirName += "/" + dir[i]; 
				newDir = new File(mDirName); 
				if(!newDir.exists())
					newDir.mkdir();
				if(!newDir.exists())
					return false;
			}
		}
		return true;
	}

	/**
	 * 格式化时间
	 * @param time
	 */

	public static String formatTime2Local(String time){
		String loclaTimeStr="";/*转换后的本地时间*/
		SimpleDateFormat simpleClient = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Only a string with a '.' after its first character is parsed; anything else, such as a
		// time without milliseconds, comes back unchanged.
		if(time.indexOf(".")>0){
			/*time包含毫秒部分字符串*/
			time = time.replace("Z"," UTC-8");
			// After "Z" is swapped for " UTC-8", the text must match this pattern, zone part
			// included. The parsed instant is then printed by simpleClient in the device's default
			// time zone.
			SimpleDateFormat utcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
			try {
				Date date = utcTime.parse(time);
				utcTime.getTimeZone();
				utcTime.getCalendar();
				loclaTimeStr = simpleClient.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
				// On a parse failure the string with "Z" already replaced is returned, not the
				// caller's original text.
				loclaTimeStr = time;
			}
		}else {
			loclaTimeStr = time;
		}
		return loclaTimeStr;
	}

	/**
	 * 根据地址获取本地图片
	 * @param strPath
	 * @return
	 */
	public static Bitmap getImgCacheImage(String strPath) {
		Bitmap mPic = null;
		if(!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return null;
		}
		// strPath is a file name relative to the same cache directory that saveCacheBitmap writes
		// into.
		File newDir = new File(ROOT_PATH + ImageUtils.IMG_CACHE_PATH, strPath);
		if(!newDir.exists()){
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(newDir);
			try {
				// decodeStream yields null for data that is not an image. So null covers unmounted
				// storage, a missing file and an undecodable file alike.
				mPic = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mPic;
	}

	public static String getStorgePath(String cretaNum)
	{
		String path="";
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			 // Unlike the cache path, this one starts from the platform's external storage
			 // directory and ends with "/thumb/". An empty string is returned when storage is not
			 // mounted, and a failed mkdirs is not reported.
			 path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ cretaNum + "/thumb/";
			 File f = new File(path);
			 f.mkdirs();
		}
		return path;
	}


	public static String getCurrentDatatime()
	{
		// Underscores in place of spaces and colons let the timestamp be used inside file names.
		return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(System.currentTimeMillis()));
	}
}
