package cn.i.newrain.util;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

public class ResoueceUtil {

	/**
	 * Reads a string array whose items are "key:value", e.g. "1:星期日"; the key is the text before
	 * the first ':'.
	 */
	public static Map<String, String> getMap(Resources resources, int arrayId) {
		Map<String, String> map = new HashMap<String, String>();
		for (String item : resources.getStringArray(arrayId)) {
			// An item without ':' makes index -1 and substring throws; a repeated key keeps the
			// last value.
			int index = item.indexOf(":");
			map.put(item.substring(0, index), item.substring(index + 1));
		}
		return map;
	}
}
