/*
 * Static helpers for reading, writing, copying and checking files, working either through an
 * Android Context (private storage and assets) or with plain paths. Text reads decode bytes as
 * UTF-8, while text writes encode with the platform default charset. Many methods print or log
 * exceptions and return null or do nothing instead of throwing.
 */
package cn.i.newrain.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;

public class FileUtil {

	private static final String UTF_8 = "UTF-8";

	private static final String PATH_SEPARATOR = "/";

	private static final String TAG = "fileName";

	/**
	 * Mode 0 is Context.MODE_PRIVATE, so an existing file of that name in private storage is
	 * replaced.
	 */
	public static void writeFile(Context context, String fileName,
			String writestr) {
		try {
			Log.i(TAG, "writeFile " + fileName);
			try (FileOutputStream fout = context.openFileOutput(fileName, 0)) {
				byte[] bytes = writestr.getBytes();
				fout.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads from the app's bundled assets, not from private storage where writeFile(Context, ...)
	 * stores; returns null on any error.
	 */
	public static String readFile(Context context, String fileName) {
		String res = null;
		try {
			Log.i(TAG, "readFile " + fileName);

			InputStream in = context.getResources().getAssets().open(fileName);

			res = readFile(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static String readFile(InputStream in) {
		String res = null;

		try {
			// readBytes closes the stream, so callers must not reuse it afterwards.
			res = EncodingUtils.getString(readBytes(in), UTF_8);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Copies as text: bytes are decoded as UTF-8 and re-encoded with the default charset before
	 * being written.
	 */
	public static void writeFile(Context context, InputStream in,
			String fileName) {
		String writestr = readFile(in);
		writeFile(context, fileName, writestr);
	}

	public static boolean exist(Context context, String fileName) {
		File file = context.getFileStreamPath(fileName);
		return exist(fileName, file);
	}

	private static boolean exist(String fileName, File file) {
		boolean result;
		if (file.exists()) {
			Log.i(TAG, fileName + " exist!");
			result = true;
		} else {
			Log.i(TAG, fileName + " is not exist!");
			result = false;
		}
		return result;
	}

	/**
	 * Builds each prefix with a leading separator and creates it if absent, e.g. "/sdcard/newrain"
	 * splits into "", "sdcard", "newrain" and visits "/", "//sdcard" and "//sdcard/newrain"; a
	 * relative path such as "a/b" becomes "/a" and "/a/b".
	 */
	public static void mkdirs(String dir) {
		String[] folder = dir.split(PATH_SEPARATOR);
		String path = "";
		for (int i = 0; i < folder.length; i++) {
			path += PATH_SEPARATOR + folder[i];
			File dirFile = new File(path);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
		}
	}

	public static void writeFile(String fileName, String writestr) {
		try {
			Log.i(TAG, "writeFile " + fileName);
			try (FileOutputStream fout = new FileOutputStream(fileName)) {
				byte[] bytes = writestr.getBytes();
				fout.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read file, if file not exist, return a null String
	 */
	public static String readFile(String fileName) {
		String res = null;
		try {
			Log.i(TAG, "readFile " + fileName);
			if (exist(fileName)) {
				InputStream in = new FileInputStream(fileName);
				res = readFile(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static boolean exist(String fileName) {
		File file = new File(fileName);
		return exist(fileName, file);
	}

	public static boolean deleteFile(String filePath) {

		File file = new File(filePath);
		return deleteFile(file);
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}

	public static void mv(String src, String target) {
		File srcFile = new File(src);
		File targetFile = new File(target);
		// The boolean from renameTo is discarded, so a failed move leaves both files as they were
		// without any signal.
		srcFile.renameTo(targetFile);
	}

	public static long fileSize(File file) {
		return file.length();
	}

	public static File[] listFile(String dir) {
		File srcFile = new File(dir);
		// Returns null when the path is not a directory or cannot be listed.
		return srcFile.listFiles();
	}

	public static void cp(Context context, String s, String dis) {
		try {
			InputStream is = new FileInputStream(new File(s));
			cpFromInputStream(context, is, dis);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void cpFromAsset(final Context context, String assetFilePath,
			String dis) {
		try {
			final InputStream is = context.getAssets().open(assetFilePath);
			cpFromInputStream(context, is, dis);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	static byte[] readBytes(InputStream in) throws IOException {
		// available() only sizes the initial buffer; the copy still reads until the end of the
		// stream.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(in.available());
		copy(in, buffer);
		in.close();
		return buffer.toByteArray();
	}

	/**
	 * Copies the stream to its end; neither stream is closed.
	 */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] temp = new byte[1024];
		int i = 0;
		// Stops when read returns 0 or -1.
		while ((i = is.read(temp)) > 0) {
			os.write(temp, 0, i);
		}
	}

	private static void cpFromInputStream(Context context, InputStream is,
			String dis) {
		// Both the source stream and the target file stream are closed when the copy ends; an
		// existing file at dis is overwritten.
		try (is; FileOutputStream fos = new FileOutputStream(new File(dis))) {
			copy(is, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
