/*
 * Android instrumentation test that formats the date string "20140527" with the YYYYMMDD pattern,
 * logs the result and fails the test on a ParseException.
 */
package cn.i.newrain.test;

import android.test.AndroidTestCase;
import android.util.Log;

import cn.i.newrain.util.TimeUtil;

import java.text.ParseException;

public class Test extends AndroidTestCase {

	private static final String TAG = "Test";

	public Test() {

	}

	public void testTime() {
		try {
			String str = TimeUtil.formatStringToDate(getContext(), "20140527",
					TimeUtil.FormatEnum.YYYYMMDD);
			Log.i(TAG, str);
		} catch (ParseException e) {
			fail(e.getLocalizedMessage());
		}
	}
}
