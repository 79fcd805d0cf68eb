/*
 * Converts between JSON and Java objects with Jackson's ObjectMapper, reading from a file or a
 * string and writing to a file, a string or a stream. Each method builds its own mapper. Any
 * IOException, parse and mapping errors included, is logged and swallowed, so readers return null
 * and writers simply return instead of throwing.
 */
package cn.i.newrain.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class JsonUtil {

	private static final String TAG = null;

	/**
	 * Binds the whole file to one instance of clazz, or returns null on failure.
	 */
	public static <T> T json2Bean(File json, Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		T t = null;
		try {
			t = mapper.readValue(json, clazz);
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return t;

	}

	/**
	 * A List type whose element type is clazz makes Jackson bind each array element as clazz
	 * rather than as a generic map.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> json2List(File json, Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		List<T> ts = null;
		try {
			ts = mapper.readValue(
					json,
					TypeFactory.defaultInstance().constructCollectionType(
							List.class, clazz));
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return ts;

	}

	/**
	 * Same binding as the file version, reading from a JSON string.
	 */
	public static <T> List<T> json2List(String code, Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		List<T> ts = null;
		try {
			ts = mapper.readValue(
					code,
					TypeFactory.defaultInstance().constructCollectionType(
							List.class, clazz));
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return ts;

	}

	public static <T> T json2Bean(String jsonCode, Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		T t = null;
		try {
			t = mapper.readValue(jsonCode, clazz);
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return t;
	}

	public static void bean2Json(Object rootNode, File file) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(file,  rootNode);
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Returns null when serialization fails.
	 */
	public static String bean2Json(Object rootNode) {
		ObjectMapper mapper = new ObjectMapper();
		String json = null;
		try {
			json = mapper.writeValueAsString(rootNode);
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return json;
	}

	public static void bean2Json(Object rootNode, OutputStream outputStream) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(outputStream, rootNode);
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

}
