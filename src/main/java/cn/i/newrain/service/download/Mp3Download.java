/*
 * Logs in to the Lily English site, reads the download page's first `table.table` and turns each
 * row after the header into an `Mp3` (date, type, file name and link). Files not yet stored are
 * downloaded through a `.temp` file, with progress and results reported through the
 * `Mp3DownloadService`, and checked with `MediaMetadataRetriever`. The json index is rewritten
 * after each row. Afterwards, any `.mp3` in the store directory that is not in the list is
 * deleted. `sort` orders entries by date using `TimeUtil.compare`.
 */
package cn.i.newrain.service.download;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import cn.i.newrain.R;
import cn.i.newrain.bean.Mp3;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.service.Mp3DownloadService;
import cn.i.newrain.util.Config;
import cn.i.newrain.util.FileUtil;
import cn.i.newrain.util.HttpClientUtil;
import cn.i.newrain.util.IDownloadProgress;
import cn.i.newrain.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Mp3Download extends LilyDownload {
	/**
	 * Singleton; only the first `Config` passed to `getInstance` is used.
	 */
	private static Mp3Download mp3Util = null;
	public static final String MP3_JSON = "newrain.json";
	private static final String TAG = "Mp3Util";

	private static final int CONTENT_LENGTH_20 = 20;
	private static final int CONTENT_LENGTH_30 = 30;

	private Mp3Download(Config config) {
		super(config);
	}

	public static Mp3Download getInstance(Config config) {
		if (mp3Util == null) {
			mp3Util = new Mp3Download(config);
		}
		return mp3Util;
	}

	/**
	 * Maps row cells by position: cell 0 is the date, cell 1 is the type, and cell 2 must hold
	 * exactly one link giving the file name and URL. Any further cells are ignored.
	 */
	private static Mp3 gennerMp3Bean(Element element) throws NewRainException {
		Mp3 mp3 = new Mp3();
		Elements tds = element.children();
		for (int i = 0; i < tds.size(); i++) {
			Element td = tds.get(i);
			switch (i) {
			case 0:
				mp3.setDate(td.text());
				break;
			case 1:
				mp3.setType(td.text());
				break;
			case 2:
				Elements links = td.getElementsByTag("a");
				if (links.size() != 1) {
					throw new NewRainException( "get mult <a> from lily web <tr class=\"ppnu\" style=\"background: white;\">");
				}
				Element link = links.get(0);
				mp3.setFileName(link.text());
				mp3.setUrl(link.attr("href"));
				break;
			}
		}
		return mp3;
	}

	public String readFromLiLy(Config config,final Mp3DownloadService mp3DownloadService) throws NewRainException {
		List<Mp3> mp3s = new ArrayList<Mp3>();
		LoginBean loginBean = login();
		String bean2Json = null;
		// A failed login and a login without an HTTP client both end in the same "login failed"
		// error.
		HttpClientUtil clientUtil = loginBean == null ? null : loginBean.getClientUtil();
		if (clientUtil == null) {
			throw new NewRainException( mp3DownloadService.getString(R.string.logFailed));
		}
		String html;
		try {
			 html = clientUtil.get(config.getDownloadUrl(), "http://edu.lilyenglish.com");
		} catch (IOException e) {
			e.printStackTrace();
			throw new NewRainException( "can not download mp3 page!");
		}
		Elements tables = Jsoup.parse(html).select("table.table");
		Element table = tables.first();
		if (table == null) {
			throw new NewRainException(
					"all mp3 is cleaned on lilyenglish.com");
		}
		Elements trPpnu = table.select("tr");
		for (Element element : trPpnu) {
			// The first row is the table header and is skipped by identity comparison.
			if (element == trPpnu.first()) {
				continue;
			}
			Mp3 mp3Bean = gennerMp3Bean(element);
			// download the file if needed and set the local path
			String localPath = checkDownload(clientUtil, mp3Bean,mp3DownloadService);
			// Rows whose file name would land outside the store directory get a null path and are
			// left out of the list and the json.
			if (localPath != null) {
				mp3Bean.setLocalPath(localPath);
				mp3s.add(mp3Bean);
			}
			// Writing inside the loop keeps the json current after each row. The returned string
			// is the last one written, or null if the table has only the header row.
			bean2Json = writeJson(mp3s,jsonFile());
		}
		removeOutTime(mp3s);
		return bean2Json;
	}

	/**
	 * remove the out time mp3 file, if the file is not exist of newrain.json
	 */
	private void removeOutTime(List<Mp3> mp3s) {
		String dir = getStoreDir();
		for (File file : FileUtil.listFile(dir)) {
			String filePath = file.getAbsolutePath();
			boolean isInMp3s = false;
			for (Mp3 mp3 : mp3s) {
				String newMp3Path = mp3.getLocalPath();
				if (filePath.equals(newMp3Path)) {
					isInMp3s = true;
				}
			}
			if (!isInMp3s && filePath.toLowerCase().endsWith(".mp3")) {
				file.delete();
				Log.i(TAG, "remove file " + filePath);
			}
		}
	}

	public String readMp3JsonString() {
		return FileUtil.readFile(jsonFile());
	}

	/**
	 * Requires mounted external storage. A file that already exists locally is not downloaded or
	 * checked again.
	 */
	private String checkDownload(HttpClientUtil clientUtil, Mp3 mp3Bean,final Mp3DownloadService mp3DownloadService) throws NewRainException {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			throw new NewRainException( "your mobile not mount ExternalStorage");
		}
		String dir = getStoreDir();
		final String localPath = dir + SPRC + mp3Bean.getFileName();
		if (!isInsideDir(dir, localPath)) {
			Log.e(TAG, "skip file outside store dir: " + mp3Bean.getFileName());
			return null;
		}
		// Downloading into `<name>.temp` and moving it only after the download finishes means a
		// file at `localPath` is always complete. The stale temp file is deleted first.
		File localPathTemp = new File(localPath + ".temp");
		// Progress and notifications show only the last 20 characters, e.g.
		// "/sdcard/newrain/lesson01.mp3" (28 chars) becomes "...newrain/lesson01.mp3".
		final String localPathSmall = cutToSmallPath(localPath, CONTENT_LENGTH_20);
		if (!FileUtil.exist(localPath)) {
			FileUtil.deleteFile(localPathTemp);
			try {
				String tempFilePath = clientUtil.downloadFile(mp3Bean.getUrl(),
						localPathTemp,new IDownloadProgress() {
							
							@Override
							public void showProgress(int progress) {
								mp3DownloadService.updateProgress(
										mp3DownloadService.getString(R.string.mp3Update)+":"+localPathSmall,
										progress);
							}
						}, "http://edu.lilyenglish.com/downlists").toString();
				FileUtil.mv(tempFilePath, localPath);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mp3DownloadService.notification("下载失败："
						+ localPathSmall);
			} catch (IOException e) {
				e.printStackTrace();
				mp3DownloadService.notification("下载失败："
						+ localPathSmall);
			}

			// check the file should be ok
			boolean isOkFormat = checkFormat(localPath);
			if (isOkFormat) {
				mp3DownloadService.notification(mp3DownloadService.getString(R.string.mp3Updated)+":"+cutToSmallPath(localPath, CONTENT_LENGTH_20));
			}else{
				mp3DownloadService.toast("the mp3 file format is not ok!");
				FileUtil.deleteFile(localPath);
			}
		}

		return localPath;
	}

	/**
	 * Canonical paths resolve ".." and symlinks, so a name like "../x.mp3" is rejected. The
	 * trailing separator stops "/store/mp3x" from counting as inside "/store/mp3". Any I/O error
	 * counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private String cutToSmallPath(String localPath, int contentLength) {
		return localPath.length() > contentLength ? "..."
				+ localPath.substring(localPath.length() - contentLength,
						localPath.length()) : localPath;
	}

	/**
	 * Counts a file as valid when the retriever can open it and read metadata without throwing.
	 * The MIME type is only logged, not checked.
	 */
	private boolean checkFormat(String filePath) {
		boolean result = false;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(filePath);
			String mimeType = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			Log.i(TAG, filePath + "format is " + mimeType);
			result = true;
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, ex.toString());
		} catch (RuntimeException ex) {
			Log.e(TAG, ex.toString());
		} finally {
			// `release` always runs in the finally block so the retriever is freed even when
			// opening the file failed.
			try {
				mmr.release();
			} catch (IOException ex) {
				Log.e(TAG, ex.toString());
			}
		}
		return result;
	}

	@Override
	protected String jsonFileName() {
		return MP3_JSON;
	}

	@Override
	protected <T> List<T> sort(List<T> list) {
		// The comparator casts to `Mp3`, so it is meant only for lists of `Mp3`. It returns -1
		// when `TimeUtil.compare(lhs, rhs)` holds, 1 when the reverse holds, and otherwise 0.
		Comparator<? super T> comparator = new Comparator<T>() {

			@Override
			public int compare(T lhs, T rhs) {
				Mp3 mp3 = (Mp3) lhs;
				Mp3 mp32 = (Mp3) rhs;
				// Newest first; equal dates compare as 0.
				return TimeUtil.compare(mp3.getDate(), mp32.getDate(),TimeUtil.FormatEnum.YYYYMMDD) ? -1
						: TimeUtil.compare(mp32.getDate(), mp3.getDate(),TimeUtil.FormatEnum.YYYYMMDD) ? 1 : 0;
			}
		};
		// The list is sorted in place and the same instance is returned; a null list is returned
		// unchanged.
		if(list!=null)
		Collections.sort(list, comparator );
		return list;
	}
}
