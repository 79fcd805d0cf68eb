/*
 * Base for the downloaders: it logs in by posting the configured credentials and rejects responses
 * that contain the known error texts. On success it stores the English name shown on the page into
 * config and finds the billboard link for the configured term in the location list. It also
 * persists ListBean lists as JSON: reading sorts them newest first by a normalized date, and
 * writing overwrites the whole file. Subclasses supply the JSON file name and the date format that
 * compareIsNew passes to TimeUtil.compare. Two HTML helpers wrap a fragment in a full UTF-8 page
 * and inline its images as base64 data URLs.
 */
package cn.i.newrain.service.download;

import android.util.Log;

import cn.i.newrain.R;
import cn.i.newrain.bean.ListBean;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.util.AndroidUtil;
import cn.i.newrain.util.Base64Fiend;
import cn.i.newrain.util.Config;
import cn.i.newrain.util.FileUtil;
import cn.i.newrain.util.HttpClientUtil;
import cn.i.newrain.util.JsonUtil;
import cn.i.newrain.util.TimeUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class LilyDownload {
	protected static final String SPRC = AndroidUtil.SPRC;
	protected Config config;
	private static final String TAG = "LilyDownload";
	private static final String DATA_URL_KEY = "data:image/";
	private static final String BASE64 = ";base64,";
	private static final String DOTT = ".";

	protected LilyDownload(Config config) {
		this.config = config;
	}

	protected static String addHtmlHeader(String divs) {
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" /></head><body>"
				+ divs + "<body></html>";
	}

	public <T> List<T> fromJson(Class<T> clazz) {
		return fromJson(jsonFile(), clazz);
	}

	/**
	 * Beans must be ListBean instances or the cast throws. A null new bean is never new, and any
	 * non-null bean counts as new against a null old one.
	 */
	protected <T> boolean compareIsNew(T newBean, T oldBean) {
		boolean isNew = false;
		ListBean listBean = (ListBean) newBean;
		if (listBean != null) {
			if (oldBean == null) {
				isNew = true;
			} else {
				ListBean listBeanOld = (ListBean) oldBean;
				String dateNew = listBean.getDate();
				String dateOld = listBeanOld.getDate();
				if (TimeUtil.compare(dateNew, dateOld, timeFormat())) {
					isNew = true;
				}
			}
		}
		return isNew;
	}

	protected TimeUtil.FormatEnum timeFormat() {
		return TimeUtil.FormatEnum.YYYY_MM_DD;
	}

	private Document login(Config config, HttpClientUtil clientUtil) throws NewRainException {
		String loginUrl = config.getLoginUrl();
		Map<String, String> parm = gennerUserMap(config);
		try {
			String html = clientUtil.post(loginUrl, parm);
			// The full login response, including any personal data on the page, is written to the
			// Android info log.
			Log.i(TAG, html);
			Document doc = Jsoup.parse(html);
			// The two checks run in this order: an error text aborts the login before any English
			// name is written into config.
			checkLogined(doc);
			writeEnglishName(doc);
			return doc;
		} catch (IOException e) {
			e.printStackTrace();
			throw new NewRainException(e);
		}
	}

	private void checkLogined(Document doc) throws NewRainException {
		String html = doc.text();
		if (html.indexOf("密码错") >= 0) {
			throw new NewRainException("密码错误！");
		} else if (html.indexOf("用户不存在") >= 0) {
			throw new NewRainException("账户错误错误！");
		}
	}

	private void writeEnglishName(Document doc) throws NewRainException {
		Elements spans = doc.select("div[id=nameinfo]");
		Element span = first(spans);
		String englishName = span.text();
		int start = englishName.indexOf("(");
		int end = englishName.indexOf(")");
		// Keeps only the text inside the first parentheses, e.g. "Name (Tom)" becomes "Tom";
		// without both brackets the whole text is stored.
		if (start >= 0 && end >= 0) {
			englishName = englishName.substring(start + "(".length(), end);
		}
		config.setEnglishName(englishName);
	}

	private boolean logined(Document doc) throws NewRainException {
		if (doc == null) {
			throw new NewRainException("login failed!");
		}
		Elements elements = doc.select("div.tpinfo");
		for (Element element : elements) {
			Elements imgs = element.getElementsByTag("img");
			for (Element img : imgs) {
                // A warning image inside any div.tpinfo means login failed; login() then returns
                // null instead of throwing.
                if (img.attr("src").equals("/images/default/warning.png")) {
                    return false;
                }
			}
		}
		return true;
	}

	protected String addHtmlHeader(Element div) throws NewRainException {
		String divs = div.toString();
		return addHtmlHeader(divs);
	}

	protected <T> boolean compareIsNew(T newBean, List<T> oldBeans) {
		T max = newBean;
		for (T oldBean : oldBeans) {
			// Once max becomes an old bean it can never return to newBean. The result is therefore
			// true only if newBean is newer than every old bean, and it is also true for an empty
			// list.
			if (!compareIsNew(max, oldBean)) {
				max = oldBean;
			}
		}
		return max == newBean;
	}

	protected Element first(Elements elements) throws NewRainException {
		if (elements.size() <= 0) {
			throw new NewRainException("there must one element at last!");
		}
		return elements.get(0);
	}

	/**
	 * The result is either null (missing file, empty list or ParseException) or a non-empty list
	 * sorted newest first; it is never an empty list.
	 */
	protected <T> List<T> fromJson(String htmlJsonFile, Class<T> clazz) {
		List<T> list = null;
		try {
			List<T> list1 = readBeanFromJson(htmlJsonFile, clazz);
			if (list1 != null && list1.size() != 0) {
				list = sort(list1);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return list;
	}

	protected Map<String, String> gennerUserMap(Config config) {
		Map<String, String> parm = new HashMap<String, String>();
		parm.put("username", config.getLoginUserName());
		parm.put("password", config.getPassword());
		// The login form expects a submit field with this fixed value alongside the user name and
		// password.
		parm.put("loginsubmit", "mecee");
		return parm;
	}

	// 把图片下载下来，以 data URL 的形式内嵌到 html 中
	protected String imgUrlDate(String divs, HttpClientUtil httpClientUtil) {
		Document document = Jsoup.parse(divs);
		Elements imgs = document.select("img");
		for (Element element : imgs) {
			String home = config.getLilyHome();
			String url = element.attr("src");
			String urlWithHome = url;
			// Relative src values are made absolute by prefixing the configured home and a slash;
			// values already containing the home are used as they are.
			if(urlWithHome.indexOf(home)<0){
				urlWithHome = home + "/" + urlWithHome;
			}
			try {
				byte[] bs = httpClientUtil.downloadFile(urlWithHome, null);
				String imgBase64 = Base64Fiend.encode(bs);
				if (imgBase64 != null) {
					// The extension after the last dot becomes the MIME subtype, so "a.png" turns
					// into "data:image/png;base64,...".
					String fileType = url.substring(url.lastIndexOf(DOTT) + DOTT.length());
					imgBase64 = DATA_URL_KEY + fileType + BASE64 + imgBase64;
					// Plain text replacement rather than a DOM change: every occurrence of the src
					// string in the HTML is replaced, not just this img attribute.
					divs = divs.replace(url, imgBase64);
				} else {
					divs = divs.replace(url, "");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return divs;
	}

	protected String jsonFile() {
		return getStoreDir() + SPRC + jsonFileName();
	}

	protected abstract String jsonFileName();

	protected String getStoreDir() {
		return AndroidUtil.getStoreDir();
	}

	protected LoginBean login() throws NewRainException {
		HttpClientUtil clientUtil = new HttpClientUtil();
		Document login = login(config, clientUtil);
		// Each call makes a fresh HttpClientUtil, so every download session logs in again from
		// scratch.
		return logined(login) ? new LoginBean(clientUtil, login) : null;
	}

	/**
	 * Pairs the HTTP client used for login with the current page. Later requests must go through
	 * the same client, and doc is replaced as menusDocument navigates.
	 */
	protected class LoginBean {
		public LoginBean(HttpClientUtil clientUtil, Document login) {
			this.clientUtil = clientUtil;
			this.doc = login;
		}

		private HttpClientUtil clientUtil;
		private Document doc;

		public HttpClientUtil getClientUtil() {
			return clientUtil;
		}

		public void setClientUtil(HttpClientUtil clientUtil) {
			this.clientUtil = clientUtil;
		}

		public Document getDoc() {
			return doc;
		}

		public void setDoc(Document doc) {
			this.doc = doc;
		}

	}

	protected <T> List<T> readBeanFromJson(String filePath, Class<T> clazz) throws ParseException {

		String json = FileUtil.readFile(filePath);
		return json == null ? null : JsonUtil.json2List(json, clazz);
	}

	protected Element selectBillBorad(LoginBean loginBean) throws NewRainException {
		Elements uls = loginBean.getDoc().select("ul[id=location]");
		Element billBorad = null;
		if (uls.size() < 1) {
			throw new NewRainException("can not find your class on lily site!");
		}
		Elements lisOrSpans = uls.get(0).children();
		String reason = reason();
		for (int i = 0; i < lisOrSpans.size(); i++) {
			Element li = lisOrSpans.get(i);
			String text = li.text();
			if (text.indexOf(reason) >= 0) {
				// The billboard link is the first child of the element that follows the one naming
				// the term. A match at index 2 takes child 0 of element 3.
				billBorad = lisOrSpans.get(i + 1).child(0);
				break;
			}
		}
		if (billBorad == null) {
			throw new NewRainException("can not find your billborad on lily site!");
		}
		return billBorad;
	}

	private String reason() {
		try {
			TimeUtil.getYear(config.getApplication());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 按照 config的设置来算
		int reasonIndex = config.getConfigReason();
		// The term label is chosen from the string-array resource by the index saved in config.
		String[] reasonString = config.getApplication().getResources().getStringArray(R.array.reason_value);
		return reasonString[reasonIndex];
	}

	protected String writeJson(List<?> list) {
		String bean2Json = JsonUtil.bean2Json(list);
		// Overwrites the whole file with the serialized list rather than appending.
		FileUtil.writeFile(jsonFile(), bean2Json);
		return bean2Json;
	}

	protected String writeJson(List<?> list, String filePath) {
		String bean2Json = JsonUtil.bean2Json(list);
		FileUtil.writeFile(filePath, bean2Json);
		return bean2Json;
	}

	protected String formartDate(String date) {
		// 统一成 yyyy-MM-dd，支持以 "-" 或 "/" 分隔的日期
		String flag = "-";
		date = formartDateWirhFlag(date, flag);
		flag = "/";
		date = formartDateWirhFlag(date, flag);
		return date;
	}

	private String formartDateWirhFlag(String date, String flag) {
		String[] dates = date.split(flag);
		// Only dates with exactly three parts are rewritten: a two-digit year gets "20" prepended
		// and one-digit month and day get a leading zero. "15/3/8" becomes "2015-03-08";
		// "20150308" is left unchanged.
		if (dates.length == 3) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(dates[0].length() == 2 ? "20" + dates[0] : dates[0]);
			buffer.append("-");
			buffer.append(dates[1].length() == 1 ? "0" + dates[1] : dates[1]);
			buffer.append("-");
			buffer.append(dates[2].length() == 1 ? "0" + dates[2] : dates[2]);
			date = buffer.toString();
		}
		return date;
	}

	protected <T> List<T> sort(List<T> listBean) {
		Comparator<? super T> comparator = new Comparator<T>() {
			@Override
			public int compare(T lhs, T rhs) {
				ListBean m1 = (ListBean) lhs;
				ListBean m2 = (ListBean) rhs;
				// Comparing m2 to m1 sorts descending. On normalized yyyy-MM-dd (or fixed-width
				// yyyyMMdd) strings, descending string order is newest date first.
				return formartDate(m2.getDate()).compareTo(formartDate(m1.getDate()));
			}
		};
		if(listBean != null){
			Collections.sort(listBean, comparator);
		}
		return listBean;
	}

}
