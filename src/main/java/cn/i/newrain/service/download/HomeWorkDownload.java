/*
 * Logs in, opens the homework tab of the class menu and saves that page's content block as a
 * standalone HTML file under a folder named after the page's date, with images inlined. It also
 * records a HomeWork entry with that date, the teacher name and the file path. The crawling comes
 * from LearnStatusDownload.menusDocument; this class overrides only the date format and the JSON
 * file name. readFromLiLy merges the new entry into homework.json. It appends the entry only when
 * it is newer than every stored one by the yyyy-MM-dd comparison.
 */
package cn.i.newrain.service.download;

import cn.i.newrain.bean.HomeWork;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.util.Config;
import cn.i.newrain.util.FileUtil;
import cn.i.newrain.util.HttpClientUtil;
import cn.i.newrain.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeWorkDownload extends LearnStatusDownload {

	/**
	 * Lazily created singleton: the Config passed to the first getInstance call is kept, and the
	 * Config given in any later call is ignored.
	 */
	private static HomeWorkDownload homeWorkUtil = null;
	private static final int HOME_WORK_INDEX = 2;
	private static final String DEFAULT_TEACHER_NAME = "未知";
	private static final String HOME_WORK = "homework";
	private static final String HOME_WORK_JSON = "homework.json";

	public static HomeWorkDownload getInstance(Config config) {
		if (homeWorkUtil == null) {
			homeWorkUtil = new HomeWorkDownload(config);
		}
		return homeWorkUtil;
	}

	protected HomeWorkDownload(Config config) {
		super(config);
	}

	/**
	 * The download runs before the merge, so a login or parse failure throws before homework.json
	 * is rewritten. On success the whole merged list, stored entries first (newest first after
	 * sorting), overwrites the file.
	 */
	public List<HomeWork> readFromLiLy() throws NewRainException {
		List<HomeWork> beanFromJson = fromJson(HomeWork.class);
		List<HomeWork> beanFromJsonNew = new ArrayList<HomeWork>();
		HomeWork homeWork = downloadBeans();
		// fromJson never returns an empty list (it returns null instead), but both cases are
		// handled the same way here.
		if (beanFromJson != null && beanFromJson.size() != 0) {
			beanFromJsonNew.addAll(beanFromJson);
			if (compareIsNew(homeWork, beanFromJson)) {
				beanFromJsonNew.add(homeWork);
			}
		}
		else {
			beanFromJsonNew.add(homeWork);
		}
		writeJson(beanFromJsonNew);
		return beanFromJsonNew;
	}

	private HomeWork detectHomeWork(LoginBean loginBean) throws NewRainException {
		Document doc = loginBean.getDoc();
		Elements elements = doc.select("div#content");
		Element content = first(elements);
		Elements titles = content.select("div[class=titlebox]");
		// Only the first title box is searched for the date, while the teacher name below is read
		// from the text of all matched title boxes joined together.
		String date = pattenDate(titles.first().text());
		String infoHtml = content.html();
		HomeWork homeWork = new HomeWork();
		homeWork.setDate(date);
		homeWork.setTeacher(parseTeacherName(titles.text()));
		String localPath = wirteHtml(date, infoHtml, loginBean.getClientUtil());
		homeWork.setLocalPath(localPath);
		return homeWork;
	}

	private String parseTeacherName(String titleBox) {
		String teacherKey = "教师：";
		// Keeps everything after the first teacher label and removes the fixed caption string that
		// follows the name in the title box.
		String teacherName = titleBox.substring(titleBox.indexOf(teacherKey) + teacherKey.length())
				.replace("上一期作业", "");
		if (teacherName == null) {
			teacherName = DEFAULT_TEACHER_NAME;
		}
		return teacherName;
	}

	private HomeWork downloadBeans() throws NewRainException {
		LoginBean logBean = menusDocument(HOME_WORK_INDEX); // 2 为作业的index
		return detectHomeWork(logBean);
	}

	@Override
	protected TimeUtil.FormatEnum timeFormat() {
		return TimeUtil.FormatEnum.YYYY_MM_DD;
	}

	private String pattenDate(String text) {
		Pattern p = Pattern.compile("[0-9]{4,4}-[0-9]{2,2}-[0-9]{2,2}");
		Matcher m = p.matcher(text);
		String date = "";
		// Keeps the last yyyy-MM-dd match. For example, "2015-03-01 ... 2015-03-08" yields
		// "2015-03-08"; text with no match yields an empty string.
		while (m.find()) {
			date = text.substring(m.start(), m.end());
		}
		return date;
	}

	private String wirteHtml(String date, String infoHtml, HttpClientUtil clientUtil) {
		String s = imgUrlDate(addHtmlHeader(infoHtml), clientUtil);
		// One folder per date, so downloading twice on the same date overwrites the same
		// index.html. Example: date 2015-03-08 gives <store>/homework/2015-03-08/index.html.
		String path = getStoreDir() + SPRC + HOME_WORK + SPRC + date;
		FileUtil.mkdirs(path);
		path += SPRC + "index.html";
		FileUtil.writeFile(path, s);
		return path;
	}

	@Override
	protected String jsonFileName() {
		return HOME_WORK_JSON;
	}

}
