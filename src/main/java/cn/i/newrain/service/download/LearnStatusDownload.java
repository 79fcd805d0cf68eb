/*
 * Logs in, opens the daily-performance tab (menu index 1) and turns each data row of its first
 * table into a LearnStatus. Each row gives a user name, an answer text, and duty and homework
 * flags taken from specific images. All rows are saved to a history file under a folder named
 * after the page date. The rows whose name contains the logged-in user's English name are then
 * merged into learnstatus.json when newer by the yyyyMMdd comparison. menusDocument, the two-hop
 * navigation from the billboard link to a menu tab, is shared with HomeWorkDownload through
 * inheritance.
 */
package cn.i.newrain.service.download;

import cn.i.newrain.bean.LearnStatus;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.util.Config;
import cn.i.newrain.util.FileUtil;
import cn.i.newrain.util.HttpClientUtil;
import cn.i.newrain.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LearnStatusDownload extends LilyDownload {

	private static LearnStatusDownload statusUtil;
	private static final int STATUS_INDEX = 1;
	private static final String LEARNSTATUS = "learnstatus";
	private static final String LEARN_STATUS_JSON = "learnstatus.json";

	public static LearnStatusDownload getInstance(Config config) {
		if (statusUtil == null) {
			statusUtil = new LearnStatusDownload(config);
		}
		return statusUtil;
	}

	public LearnStatusDownload(Config config) {
		super(config);
	}
	
	public List<LearnStatus> fromJson(String date){
		String path = jsonWithDatePath(date);
		return fromJson(path,LearnStatus.class);
	}

	/**
	 * Despite the type parameter, the downloaded beans are always LearnStatus objects; clazz is
	 * used only to deserialize the stored file.
	 */
	public <T> List<T> readFromLiLy(Class<T> clazz) throws NewRainException {
		List<T> beanFromJson = fromJson(clazz);
		List<T> beanFromJsonNew = new ArrayList<T>();
		List<T> newBeans = (List<T>) downloadBeans();
		//写入历史文件
		writeJson(newBeans, jsonFileWithDate((List) newBeans));
		// Must run after downloadBeans: the English name it filters by is written into config
		// during login.
		List<T> myselfNewBeans = onlyMyself(newBeans);
		//写入新文件
		if (beanFromJson == null) {
			beanFromJsonNew.addAll(myselfNewBeans);
		}
		else {
			beanFromJsonNew.addAll(beanFromJson);
			if (myselfNewBeans .size() != 0 && myselfNewBeans  != null) {
				for (T t : myselfNewBeans) {
					// Each of the user's rows is checked only against the stored beans, not
					// against the other new rows, so several same-day rows can all be appended.
					if (compareIsNew(t, beanFromJson)) {
						beanFromJsonNew.add(t);
					}
				}
			}
		}
		writeJson(beanFromJsonNew, jsonFile());
		return beanFromJsonNew;
	}

	@Override
	protected TimeUtil.FormatEnum timeFormat() {
		return TimeUtil.FormatEnum.YYYYMMDD;
	}

	private String detectDate(Document document) {
		// The date is the text of the second child of the first title box; a missing box or child
		// throws an IndexOutOfBoundsException, not a NewRainException.
		Element span = document.select("div.titlebox").get(0).children().get(1);
		return span.text();
	}

	private List<LearnStatus> detectLearnStatus(Document document) throws NewRainException {
		String date = detectDate(document);
		Elements elements = document.select("table.table");
		if (elements.size() <= 0) {
			throw new NewRainException("not find 日常表现 table");
		}
		Elements statusTr = elements.get(0).select("tr");
		List<LearnStatus> learnStatus = new ArrayList<LearnStatus>();
		// Starts at 1 because row 0 is the table's header row.
		for (int i = 1; i < statusTr.size(); i++) {
			Element tr = statusTr.get(i);
			learnStatus.add(detectStatus(tr, date));
		}
		return learnStatus;
	}

	private LearnStatus detectStatus(Element element, String date) {
		Elements tds = element.children();
		LearnStatus status = new LearnStatus();
		status.setUserName(tds.get(0).text());
		status.setAnswer(tds.get(1).text());
		Element td = tds.get(2);
		// Each flag is true only when the cell holds an image whose src equals the given path
		// exactly.
		status.setDuty(isHaveImg(td, "/images/kaoqin_0.gif"));
		status.setWork(isHaveImg(tds.get(3), "/images/homework_0.gif"));
		status.setDate(date);
		return status;
	}

	private List<?> downloadBeans() throws NewRainException {
		LoginBean loginBean = menusDocument(STATUS_INDEX);
		return detectLearnStatus(loginBean.getDoc());
	}

	private String jsonFileWithDate(List<LearnStatus> newBeans) throws NewRainException {
		if (newBeans.size() <= 0) {
			throw new NewRainException("not download learn status!");
		}
		return jsonWithDatePath(newBeans.get(0).getDate());
	}

	private String jsonWithDatePath(String date) {
		String base = getStoreDir() + SPRC + LEARNSTATUS;
		String dir = base + SPRC + date;
		// The date comes from page text and becomes a folder name. A value whose canonical path
		// leaves the learnstatus folder (for example one with ".." segments) is rejected with an
		// unchecked exception. Example: "20150308" gives
		// <store>/learnstatus/20150308/learnstatus.json.
		if (!isWithin(base, dir)) {
			throw new IllegalArgumentException("invalid date: " + date);
		}
		// The folder is created even when the path is only used for reading, as in
		// fromJson(String).
		FileUtil.mkdirs(dir);
		return dir + SPRC + LEARN_STATUS_JSON;
	}

	private boolean isWithin(String base, String dir) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String dirPath = new File(dir).getCanonicalPath();
			// Appending the separator keeps a sibling such as "learnstatus2" from counting as
			// inside "learnstatus". Canonical paths resolve ".." and symbolic links first.
			return dirPath.equals(basePath) || dirPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private <T> List<T> onlyMyself(List<T> newBeans) {
		List<T> list = new ArrayList<T>();
		for (T t : newBeans) {
			LearnStatus learnStatus = (LearnStatus) t;
			String userName = config.getEnglishName().toLowerCase();
			// Case-insensitive substring match, so the name "Tom" keeps rows for "tom smith" and
			// also "Tommy".
			if (learnStatus.getUserName().toLowerCase().indexOf(userName) >= 0) {
				list.add(t);
			}
		}
		return list;
	}

	private Element selectStatus(Document doc, int menusIndex) throws NewRainException {
		Elements uls = doc.select("ul.basictab");
		if (uls.size() <= 0) {
			throw new NewRainException("can not find the 日常表现 menus!");
		}
		Element ul = uls.get(0);
		Elements lis = ul.children();
		// The menu tabs are the children of the first ul.basictab; an index past the last tab
		// throws IndexOutOfBoundsException.
		return lis.get(menusIndex);
	}

	protected String detectUrl(Element a) {
		return config.getLilyHome() + SPRC + a.attr("href");
	}

	protected boolean isHaveImg(Element td, String img) {
		Elements elements = td.select("img[src=" + img + "]");
		return elements.size() > 0;
	}

	@Override
	protected String jsonFileName() {
		return LEARN_STATUS_JSON;
	}

	/**
	 * Makes two hops: the billboard page, then the first link in the chosen tab. Any failure along
	 * the way is thrown as a NewRainException.
	 */
	protected LoginBean menusDocument(int menusIndex) throws NewRainException {
		LoginBean loginBean = login();
		if (loginBean != null) {
			Element a = selectBillBorad(loginBean);
			if (a != null) {
				String url = detectUrl(a);
				HttpClientUtil clientUtil = loginBean.getClientUtil();
				try {
					String code = clientUtil.get(url, null);
					Document document = Jsoup.parse(code);
					// Only the first link inside the chosen tab is followed.
					Elements as = selectStatus(document, menusIndex).select("a");// 2
																					// 为作业的tag
					if (as.size() > 0) {
						a = as.get(0);
						url = detectUrl(a);
						document = Jsoup.parse(clientUtil.get(url, "http://edu.lilyenglish.com"));
						// Replaces the login page with the tab page, so callers read the tab's
						// document through getDoc.
						loginBean.setDoc(document);
						return loginBean;
					}
				} catch (Exception e) {
					// Every exception here, including a NewRainException from selectStatus, is
					// wrapped in a new NewRainException.
					e.printStackTrace();
					throw new NewRainException(e);
				}
			}
		}

		// Reached when login returned null (warning image seen), when no billboard link was found,
		// or when the tab contained no link.
		throw new NewRainException("can not find the menus page!");
	}

}
