/*
 * Checks the download classes that read the school site. Login failures are expected to surface as
 * NewRainException messages. Dates are normalised and sorted newest first, and a home work is
 * merged only when it is newer. Medal dates and types are parsed from billboard text, and names or
 * dates that would lead outside the store are refused. Private parsers are reached through
 * ReflectionHelpers by method name, so renaming one breaks these tests at run time, not at compile
 * time. The beans and dates helpers build ListBean lists from date strings and read them back for
 * Medal, Mp3 and HomeWork alike.
 */
package cn.i.newrain.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.i.newrain.AppTestBase;
import cn.i.newrain.bean.HomeWork;
import cn.i.newrain.bean.LearnStatus;
import cn.i.newrain.bean.ListBean;
import cn.i.newrain.bean.Medal;
import cn.i.newrain.bean.Mp3;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.service.LearnStatusService;
import cn.i.newrain.service.Mp3DownloadService;
import cn.i.newrain.util.AndroidUtil;
import cn.i.newrain.util.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class LilyDownloadTest extends AppTestBase {

	@Test
	public void loginNamesTheWrongPasswordAndTheUnknownUser() throws Exception {
		startSite();
		// The sample site rejects this password, so the wrong-password message is expected. After
		// the login name is changed as well, the site no longer knows the user and the other
		// message is expected.
		config.setPassword("654321");
		assertLoginFails("密码错误！");
		config.setLoginUserName("amy");
		assertLoginFails("账户错误错误！");
	}

	/**
	 * fail() throws an AssertionError, which this catch does not take, so the test fails when no
	 * NewRainException comes. The message must match exactly.
	 */
	private void assertLoginFails(String message) {
		try {
			MedalDownload.getInstance(config).readFromLiLy(Medal.class);
			fail();
		} catch (NewRainException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void aBillboardWithoutTheMenusFailsWithTheSiteError() throws Exception {
		// The site is given a single page holding only a billboard div; the learn-status download
		// must fail when it finds no menus there.
		startSite("b.html", "<div id=\"billboard\">金牌榜：Tom 2026-12-07</div>");
		try {
			LearnStatusDownload.getInstance(config).readFromLiLy(LearnStatus.class);
			fail();
		} catch (NewRainException e) {
			// Only the tail of the message is fixed, hence endsWith.
			assertTrue(e.getMessage().endsWith("can not find the 日常表现 menus!"));
		}
	}

	@Test
	public void datesAreMadeUniformAndSortedNewestFirst() {
		MedalDownload medals = MedalDownload.getInstance(config);
		// Expected results: a slashed two-digit year gains the 20 prefix, and month and day are
		// zero-padded. A dashed date is only padded. A dotted date comes back unchanged, so only
		// recognised shapes are rewritten.
		assertEquals("2014-03-05", medals.formartDate("14/3/5"));
		assertEquals("2026-01-02", medals.formartDate("2026-1-2"));
		assertEquals("2026.1.2", medals.formartDate("2026.1.2"));
		// Sorting is newest first and keeps each bean's date string as given; it is not
		// reformatted.
		List<Medal> sorted = medals.sort(beans(new Medal(), "2026-1-5", "2026-12-07", "2025-12-31"));
		assertEquals(Arrays.asList("2026-12-07", "2026-1-5", "2025-12-31"), dates(sorted));

		List<Mp3> mp3s = Mp3Download.getInstance(config).sort(beans(new Mp3(), "20261201", "20261210", "20251231"));
		assertEquals(Arrays.asList("20261210", "20261201", "20251231"), dates(mp3s));
		// a class's many recordings, several on each day
		String[] days = new String[200];
		// Seed 1 makes the 200 days repeatable, each one of three consecutive days.
		Random random = new Random(1);
		for (int i = 0; i < days.length; i++) {
			days[i] = "2026121" + random.nextInt(3);
		}
		List<String> sortedDays = dates(Mp3Download.getInstance(config).sort(beans(new Mp3(), days)));
		// With many equal dates, ties may come in any order, so only the two ends are checked.
		assertEquals("20261212", sortedDays.get(0));
		assertEquals("20261210", sortedDays.get(199));
	}

	@Test
	public void onlyANewerHomeWorkIsMerged() throws Exception {
		HomeWorkDownload homeWorks = HomeWorkDownload.getInstance(config);
		// The stored list is already newest first.
		List<HomeWork> stored = beans(new HomeWork(), "2026-12-01", "2026-11-30");
		// A bean counts as new only when its date is after the stored ones. An equal date is not
		// new, null is not new, and any bean is new against an empty store.
		assertTrue(homeWorks.compareIsNew(beans(new HomeWork(), "2026-12-10").get(0), stored));
		assertFalse(homeWorks.compareIsNew(beans(new HomeWork(), "2026-12-01").get(0), stored));
		assertFalse(homeWorks.compareIsNew(null, stored));
		assertTrue(homeWorks.compareIsNew(stored.get(0), Collections.<HomeWork> emptyList()));

		startSite();
		// readFromLiLy returns the stored list. A second download of the same page still gives one
		// entry, so a repeat adds no duplicate.
		assertEquals(1, homeWorks.readFromLiLy().size());
		assertEquals(1, homeWorks.readFromLiLy().size());
		// Replacing the page with an older entry leaves the store unchanged.
		page("h.html", "<div id=\"content\"><div class=\"titlebox\">2026-12-01 教师：Lucy</div></div>");
		assertEquals(1, homeWorks.readFromLiLy().size());
		// A newer entry is merged, giving two, newest first.
		page("h.html", "<div id=\"content\"><div class=\"titlebox\">2026-12-11 教师：Ann</div></div>");
		assertEquals(Arrays.asList("2026-12-11", "2026-12-10"), dates(homeWorks.sort(homeWorks.readFromLiLy())));
	}

	@Test
	public void medalDateComesFromAnAgeOrADateAndItsTypeFromTheWordBeforeTheName() throws Exception {
		MedalDownload medals = MedalDownload.getInstance(config);
		// One day, two hours and three minutes in milliseconds: 86400000 + 7200000 + 180000 =
		// 93780000. This matches the relative age written in the billboard text below.
		long age = 24 * 3600000L + 2 * 3600000L + 3 * 60000;
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - age)),
				medals.formartDate(date(medals, "1天2小时3分钟前")));
		// A date with text in front of it is found and then padded by formartDate.
		assertEquals("2026-12-07", medals.formartDate(date(medals, "发布于 2026-12-7")));

		// getType looks for this configured English name in the billboard text.
		config.setEnglishName("Tom");
		// The type is taken from the heading word that comes before the name.
		assertEquals(Medal.MedalType.SILVER, type("银牌榜：Amy Tom"));
		// Name matching ignores case, and the nearest heading before the name wins over an earlier
		// one.
		assertEquals(Medal.MedalType.COPPER, type("金牌榜：Amy 铜牌榜：tom"));
		// A heading placed after the name does not count, nor does text without the name.
		assertEquals(Medal.MedalType.UNKNOW, type("Tom 金牌榜"));
		assertEquals(Medal.MedalType.UNKNOW, type("金牌榜：Amy"));
	}

	@Test
	public void homeWorkTeacherAndDateAreReadFromTheTitle() {
		HomeWorkDownload homeWorks = HomeWorkDownload.getInstance(config);
		// The expected date is the second one, the date after 本期, not the first date in the title.
		assertEquals("2026-12-10", ReflectionHelpers.callInstanceMethod(homeWorks, "pattenDate",
				ClassParameter.from(String.class, "上一期 2026-12-01 本期 2026-12-10")));
		// With no date in the title, the result is an empty string rather than null.
		assertEquals("", ReflectionHelpers.callInstanceMethod(homeWorks, "pattenDate",
				ClassParameter.from(String.class, "没有日期")));
		// The teacher name is taken after 教师： and stops where the following Chinese text begins.
		assertEquals("Lucy", ReflectionHelpers.callInstanceMethod(homeWorks, "parseTeacherName",
				ClassParameter.from(String.class, "2026-12-10 教师：Lucy上一期作业")));
	}

	@Test
	public void namesAndDatesOutsideTheStoreAreRefused() throws Exception {
		// The link text, which includes a parent-directory step, would lead out of the store if it
		// were used as a file name.
		startSite("downlists.html", "<table class=\"table\"><tr><th>日期</th></tr><tr><td>20261210</td><td>课堂</td>"
				+ "<td><a href=\"http://localhost:8380/a.mp3\">../evil.mp3</a></td></tr></table>");
		Mp3Download.getInstance(config).readFromLiLy(config, service(Mp3DownloadService.class));
		// Nothing is written beside the store, and the saved mp3 list stays empty, so the row is
		// dropped rather than saved under another name.
		assertFalse(new File(new File(AndroidUtil.getStoreDir()).getParentFile(), "evil.mp3").exists());
		assertEquals("[]", Mp3Download.getInstance(config).readMp3JsonString());
		try {
			// A date argument containing path steps is rejected with IllegalArgumentException
			// before any use.
			service(LearnStatusService.class).getLearnStatus("../../x");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("invalid date: ../../x", e.getMessage());
		}
	}

	private String date(MedalDownload medals, String billboard) {
		// getDate is private and takes the app Context as well as the billboard element.
		return ReflectionHelpers.callInstanceMethod(medals, "getDate", ClassParameter.from(Context.class, app),
				ClassParameter.from(Element.class, div(billboard)));
	}

	private Medal.MedalType type(String billboard) {
		// getType is static and reads the name from the passed Config.
		return ReflectionHelpers.callStaticMethod(MedalDownload.class, "getType",
				ClassParameter.from(Config.class, config), ClassParameter.from(Element.class, div(billboard)));
	}

	private static Element div(String text) {
		// Jsoup wraps the fragment in html and body, so selectFirst("div") returns the billboard
		// div itself.
		return Jsoup.parse("<div id=\"billboard\">" + text + "</div>").selectFirst("div");
	}

	@SuppressWarnings("unchecked")
	private static <T extends ListBean> List<T> beans(T type, String... dates) {
		List<T> beans = new ArrayList<T>();
		for (String date : dates) {
			T bean = (T) ReflectionHelpers.callConstructor(type.getClass());
			bean.setDate(date);
			beans.add(bean);
		}
		return beans;
	}

	private static List<String> dates(List<? extends ListBean> beans) {
		List<String> dates = new ArrayList<String>();
		for (ListBean bean : beans) {
			dates.add(bean.getDate());
		}
		return dates;
	}
}
