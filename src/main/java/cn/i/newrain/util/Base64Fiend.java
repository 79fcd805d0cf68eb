/*
 * Wraps Android's Base64 with the DEFAULT flag, which breaks long output into lines, and passes a
 * null input through as a null result.
 */
package cn.i.newrain.util;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Base64Fiend {

	private static final String TAG = "Base64Fiend";

	public Base64Fiend() {

	}

	public static String encode(byte[] fileData) {
		String encode = null;
		if (fileData != null) {
			encode = Base64.encodeToString(fileData, Base64.DEFAULT);
		}
		return encode;
	}

	public static byte[] decode(String fileData) throws IOException {
		byte[] decode = null;
		if (fileData != null) {
			decode = Base64.decode(fileData, Base64.DEFAULT);
		}
		return decode;
	}

	/**
	 * Reads the stream to its end and closes it; an IOException is logged and the method returns
	 * null.
	 */
	public static String encode(InputStream fileData) {
		byte[] fileByte;
		String encode = null;
		try {
			if (fileData != null) {
				fileByte = FileUtil.readBytes(fileData);
				encode = encode(fileByte);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
		}
		return encode;
	}

	/**
	 * Converts with the platform default charset, as decodeToString does, so the two round-trip
	 * only on the same charset.
	 */
	public static String encodeToString(String string) {
		String encode = null;
		if (string != null) {
			encode = Base64Fiend.encode(string.getBytes());
		}
		return encode;
	}

	public static String decodeToString(String string) throws IOException {
		String decode = null;
		if (string != null) {
			decode = new String(Base64Fiend.decode(string));
		}
		return decode;
	}

}
