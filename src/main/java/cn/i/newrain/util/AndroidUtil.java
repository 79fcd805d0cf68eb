/*
 * Builds the app's storage paths: a "newrain" folder under external storage and an "app" folder
 * inside it, creating each directory before returning its path.
 */
package cn.i.newrain.util;

import android.os.Environment;

public class AndroidUtil {

	private static final String APP_STORE_FOLDER = "app";

	public static final String SPRC = "/";

	public static String getStoreDir() {
		String dir = Environment.getExternalStorageDirectory() + SPRC
				+ "newrain";
		FileUtil.mkdirs(dir);
		return dir;
	}

	public static String getAppDir() {
		String dir = getStoreDir() + SPRC + APP_STORE_FOLDER + SPRC;
		FileUtil.mkdirs(dir);
		return dir;
	}

}
