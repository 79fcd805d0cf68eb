/*
 * Downloads the user's billboard (medal) page from the Lily English site and stores it locally,
 * with an index of entries kept in a json file. `readFromLiLy` loads the stored list and calls
 * `downloadBeans`, which logs in, follows the billboard link and hands the page to `getBillBorad`.
 * `getBillBorad` works out the page's date (a relative "days/hours/minutes" text first, then an
 * absolute yyyy-m-d date) and the medal type. It writes the billboard div to
 * `billboard/<date>/index.html` and returns a `Medal`, or null when that exact content is already
 * stored and indexed. New entries are then appended to the json list.
 */
package cn.i.newrain.service.download;

import android.content.Context;
import android.util.Log;

import cn.i.newrain.bean.Medal;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.util.Config;
import cn.i.newrain.util.FileUtil;
import cn.i.newrain.util.TimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MedalDownload extends LilyDownload {
	/**
	 * Shared singleton; the `Config` given on the first `getInstance` call is kept and later
	 * arguments are ignored.
	 */
	private static MedalDownload medalUtil;
	private static final String TAG = "MedalDownload";

	private static final String INDEX_HTML = "index.html";

	private static final String BILL_BOARD = "billboard";
	private static final String BILL_BOARD_JSON = "billboard.json";

	private MedalDownload(Config config) {
		super(config);
	}

	public static MedalDownload getInstance(Config config) {
		if (medalUtil == null) {
			medalUtil = new MedalDownload(config);
		}
		return medalUtil;
	}

	/**
	 * Picks the medal type whose name occurs last in the text before the user's English name, so
	 * the type nearest the name wins. If the name is missing or starts the text (index 0), or no
	 * type name is found, the result stays UNKNOW.
	 */
	private static Medal.MedalType getType(Config config, Element div) {
		String text = div.text();
		Medal.MedalType[] list = Medal.MedalType.values();

		// find the medal string type

		String userEnglishName = config.getEnglishName();

		int medalIndex = -1;
		Medal.MedalType medalType = Medal.MedalType.UNKNOW;
		for (int i = 0; i < list.length; i++) {
			String _text = text.toLowerCase();
			int indexOf = _text.indexOf(userEnglishName.toLowerCase());
			if (indexOf <= 0) {
				continue;
			}
			String medalString = text.substring(0, indexOf);
			// The index comes from the lowercased text but is applied to the original text, while
			// type names are matched with their original case.
			int medal = medalString.lastIndexOf(list[i].toString());
			// The strict comparison keeps the earlier type in `values()` order when two types end
			// up at the same index.
			if(medal>medalIndex){
				medalIndex = medal;
				medalType = list[i];
			}
			
		}
		return medalType;
	}
	
	/**
	 * Merges the stored billboards with the newly downloaded ones and
	 * writes the result back to the json file.
	 * 
	 * @param clazz
	 * @return
	 * @throws NewRainException 
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> readFromLiLy(Class<T> clazz) throws NewRainException {
		List<T> beanFromJson = fromJson(clazz);
		List<T> beanFromJsonNew = new ArrayList<T>();
		List<T> newBeans = (List<T>) downloadBeans();
		// When nothing is stored yet, every downloaded bean is taken without the duplicate check.
		if (beanFromJson == null||beanFromJson.size() == 0) {
			if (newBeans != null) {
				beanFromJsonNew.addAll(newBeans);
			}
		} else {
			beanFromJsonNew.addAll(beanFromJson);
			if(newBeans != null && newBeans.size() != 0){
				for (T t : newBeans) {
					// Only beans that `compareIsNew` reports as absent from the stored list are
					// appended, so stored entries keep their order and new ones go at the end.
					if (compareIsNew(t, beanFromJson)) {
						beanFromJsonNew.add(t);
					}
				}
			}
		}
		// The merged list is written back even when nothing new was found.
		writeJson(beanFromJsonNew,jsonFile());
		return beanFromJsonNew;
	}
	
	/**
	 * Returns null when login fails or no billboard link is found. Otherwise it returns a
	 * one-element list holding whatever `getBillBorad` returned.
	 */
	private List<?> downloadBeans() throws NewRainException{
		List<Medal> medals = null;
		LoginBean loginBean = login();
		if (loginBean != null) {
			Element billBorad = selectBillBorad(loginBean);
			if (billBorad != null) {
				medals = new ArrayList<Medal>();
				medals.add(getBillBorad(config, loginBean, billBorad));
			}
		}
		return medals;
	}

	private Medal getBillBorad(Config config,LoginBean loginBean, Element billBorad)
			throws NewRainException {
		// The link's href is appended to the configured home URL, so it is expected to be
		// site-relative.
		String billboard = config.getLilyHome() + billBorad.attr("href");
		String s;
		try {
			s = loginBean.getClientUtil().get(billboard, "http://edu.lilyenglish.com");
		} catch (Exception e) {
			e.printStackTrace();
			throw new NewRainException(e);
		}
		Document doc = Jsoup.parse(s);

		Elements divs = doc.select("div#billboard");
		if (divs.size() < 1) {
			throw new NewRainException("can not find the billboard!");
		}
		Element div = divs.get(0);

		// The stored page is the billboard div with a header added and image references rewritten;
		// this string is also what gets compared with the existing file.
		String divCode = addHtmlHeader(div);

		divCode = imgUrlDate(divCode, loginBean.getClientUtil());
		
		Medal medal = new Medal();
		
		String date = formartDate(getDate(config.getApplication(),div));
		medal.setDate(date);
		medal.setPageUrl(billboard);
		
		medal.setType(getType(config, div));
		
		String localPath = localPath(medal);
		medal.setLocalPath(localPath);
		
		// A download is treated as already known only if the file content is identical and its
		// path appears in the json index; otherwise the file is (re)written and the medal is
		// returned as new.
		if (FileUtil.exist(localPath) ) {
			if(divCode.equals(FileUtil.readFile(localPath))&&inJson(localPath)){
				medal = null;
			}else{
				FileUtil.writeFile(medal.getLocalPath(), divCode);
			}
		}else{
			FileUtil.writeFile(medal.getLocalPath(), divCode);
		}
				
		return medal;
	}

	private boolean inJson(String localPath) {
		String medalJson = FileUtil.readFile(this.jsonFile());
		// Matches the path as a plain substring of the raw json text; a match at position 0 does
		// not count.
		return medalJson.indexOf(localPath)>0;
	}

	/**
	 * Uses the last yyyy-m-d style date in the text, falling back to today's date when none is
	 * present. For example, "2013-5-7" is reformatted through `TimeUtil`, and any '/' in the
	 * result becomes '-'.
	 */
	private String getDateForAbsolute(Context context, Element div)
			throws NewRainException {
		String text = div.text();
		Pattern p = Pattern.compile("[0-9]{2,4}-[0-9]{1,2}-[0-9]{1,2}");
		Matcher m = p.matcher(text);
		String date = "";
		while (m.find()) {
			date = text.substring(m.start(), m.end());
		}
		Log.i(TAG, "date is " + date);
		if (date == "") {
			date = TimeUtil.getDate(context,TimeUtil.FormatEnum.YYYY_MM_DD);
		} else {
			try {
				date = TimeUtil.formatStringToDate(context,date, TimeUtil.FormatEnum.YYYY_MM_DD);
			} catch (ParseException e) {
				throw new NewRainException(
						"passdate formart error when get medal");
			}
		}
		return date.replace("/", "-");
	}

	/**
	 * Sums the day, hour and minute counts into milliseconds and passes the total to
	 * `TimeUtil.before`. For example, "2天3小时15分钟" gives 2·86400000 + 3·3600000 + 15·60000 =
	 * 184500000. An empty number counts as 0.
	 */
	private String getDate(Context context, Element div) throws NewRainException {
		String html = div.text();
		
		String[] regs = { "([0-9]*)(天)", "([0-9]*)(小时)", "([0-9]*)(分钟)" };
		int mathCount = 0;
		long milles = 0;
		for (int i = 0; i < regs.length; i++) {
			Pattern p = Pattern.compile(regs[i]);
			Matcher m = p.matcher(html);

			if (m.find()) {
				mathCount++;
				String valueS = m.group(1);
				if("".equals(valueS)){
					valueS = "0";
				}
				int value = Integer.parseInt(valueS);

				// each unit adds its own value only
				switch (i) {
				case 0:
					// The long literal makes the whole product long, so large day counts do not
					// overflow int.
					milles += value * 24L * 60 * 60 * 1000;
					break;
				case 1:
					milles += value * 60L * 60 * 1000;
					break;
				case 2:
					milles += value * 60L * 1000;
				}
			}

		}
		// All three units must be present. If any is missing, or the total is 0, the absolute date
		// is used instead.
		if (mathCount != regs.length) {
			milles = 0;
		}
		return milles == 0 ? getDateForAbsolute(context, div) : TimeUtil.before(context,
				milles, TimeUtil.FormatEnum.YYYY_MM_DD);
	}

	private String getHtmlStoreDir() {
		// Creates the folder on every call, so callers can write into it directly.
		String dir = getStoreDir() + SPRC + BILL_BOARD;
		FileUtil.mkdirs(dir);
		return dir;
	}

	private String localPath(Medal medal) {
		String storeDir = getHtmlStoreDir();
		// One folder per date, so two billboards with the same date share one index.html.
		String forder = storeDir + SPRC + medal.getDate();
		FileUtil.mkdirs(forder);
		return forder + SPRC + INDEX_HTML;
	}

	@Override
	protected String jsonFileName() {
		return BILL_BOARD_JSON;
	}

}
