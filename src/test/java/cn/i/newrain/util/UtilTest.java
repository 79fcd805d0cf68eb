/*
 * Covers HttpClientUtil's download progress callback against the local app server, and TimeUtil's
 * date comparison, weekday, formatting and day offsets. It also covers ReflectUtils' property
 * access by camelCase name.
 */
package cn.i.newrain.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.i.newrain.AppTestBase;
import cn.i.newrain.bean.Mp3;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class UtilTest extends AppTestBase {

	@Test
	public void downloadProgressStepsPastFivePointsAndNeverShows100() throws Exception {
		// The returned folder is what the app server serves under /apk/.
		File apks = startAppServer();
		Files.write(new File(apks, "newrain-2.apk").toPath(), new byte[7]);
		Files.write(new File(apks, "newrain-3.apk").toPath(), new byte[10000]);
		// The expected lists fit whole-percent progress, reported only after moving more than five
		// points and capped at 99. For 7 bytes each byte adds 14, and the final 100 shows as 99.
		// For 10000 bytes, reports fall at 6, 12 and so on up to 96. 99 is only 3 past 96, so it
		// is not reported.
		assertEquals(Arrays.asList(14, 28, 42, 57, 71, 85, 99), progress("newrain-2.apk", 7));
		List<Integer> steps = progress("newrain-3.apk", 10000);
		assertEquals(16, steps.size());
		for (int i = 0; i < steps.size(); i++) {
			assertEquals(6 * (i + 1), (int) steps.get(i));
		}
	}

	private List<Integer> progress(String apk, int length) throws Exception {
		List<Integer> steps = new ArrayList<Integer>();
		File file = folder.newFile();
		// steps::add collects each progress value in call order.
		new HttpClientUtil().downloadFile("http://localhost:8381/apk/" + apk, file, steps::add, null);
		// Confirms the whole file arrived, independent of the progress values reported.
		assertEquals(length, file.length());
		return steps;
	}

	@Test
	public void timeUtilComparesWeeksAndFormatsDates() throws Exception {
		// compare is true only when the first date is strictly later. An equal date, or one not in
		// the given format, gives false instead of throwing.
		assertTrue(TimeUtil.compare("20261211", "20261210", TimeUtil.FormatEnum.YYYYMMDD));
		assertFalse(TimeUtil.compare("20261210", "20261210", TimeUtil.FormatEnum.YYYYMMDD));
		assertFalse(TimeUtil.compare("2026-12-11", "20261210", TimeUtil.FormatEnum.YYYYMMDD));
		assertEquals(Calendar.SUNDAY, TimeUtil.getWeek("2026-12-13", TimeUtil.FormatEnum.YYYY_MM_DD));
		// The result is expected with slashes and without zero padding.
		assertEquals("2014/5/27", TimeUtil.formatStringToDate(app, "20140527", TimeUtil.FormatEnum.YYYYMMDD));
		// before gives the date the given number of days back, in the requested format.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 30 * 24 * 3600000L)),
				TimeUtil.before(app, 30, TimeUtil.FormatEnum.YYYY_MM_DD));
	}

	@Test
	public void reflectUtilsReachesCamelCaseProperties() {
		Mp3 mp3 = new Mp3();
		// The property is named in camelCase and reaches the localPath getter and setter.
		ReflectUtils.setProperties(mp3, "localPath", "/store/a.mp3");
		assertEquals("/store/a.mp3", mp3.getLocalPath());
		assertEquals("/store/a.mp3", ReflectUtils.getProperties(mp3, "localPath"));
	}
}
