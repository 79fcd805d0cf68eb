/*
 * Fetches pages by GET, submits URL-encoded forms by POST, and saves response bodies to a file or
 * a byte array, all through one Apache HttpClient held per instance. Every GET and download goes
 * through request, which adds fixed Referer, Origin and browser-style User-Agent headers and calls
 * itself again whenever a Location header comes back, so callers get the body of the final
 * response. Because the client is shared, cookies from a post are kept in its cookie store and can
 * go with later requests from the same instance. The downloadFile overloads differ only in where
 * the bytes go: a file, a file with percentage callbacks, or memory.
 */
package cn.i.newrain.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {

	private static final String TAG = "HttpClientUtil";
	private HttpClient client = new DefaultHttpClient();

	/**
	 * Decodes the final body with the charset named in its Content-Type; when none is declared,
	 * EntityUtils uses its default charset.
	 */
	public String get(String url, String ref) throws ClientProtocolException,
			IOException {


		HttpEntity entity = request(url, ref);
		return EntityUtils.toString(entity,
				EntityUtils.getContentCharSet(entity));
	}

	/**
	 * Returns the unread entity of the last response in the chain, so the caller must consume or
	 * close its content.
	 */
	private HttpEntity request(String url, String ref) throws IOException,
			ClientProtocolException {


		
		Log.i(TAG, "to get url " + url);
		HttpGet request = new HttpGet(url);
		// A null ref sends no Referer; on redirect hops ref is always the previous URL.
		if (ref != null)
			request.addHeader("Referer", ref);
		request.addHeader("Origin", "http://edu.lilyenglish.com");
		request.addHeader("User-Agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");

		HttpResponse response = client.execute(request);

		logStatus(response);
		HttpEntity entity;
		// Any response carrying a Location header is followed, whatever its status code.
		Header[] headers = response.getHeaders("Location");
		if (headers == null || headers.length == 0) {
			Log.i(TAG, "Location is null");
			entity = response.getEntity();
		} else {
			// follow the last redirect, sending the current url as referer
			String newUrl = headers[headers.length-1].getValue();
			Log.i(TAG, "Location is "+newUrl);
			entity = request(newUrl, url);
		}
		return entity;
	}

	/**
	 * Unlike get, a Location header in this response is not followed; a null map throws in
	 * addParam, and an empty map posts an empty body.
	 */
	public String post(String url, Map<String, String> parm)
			throws ClientProtocolException, IOException {
		Log.i(TAG, "to post url " + url);
		HttpPost request = new HttpPost(url);

		request.addHeader("Referer", "http://edu.lilyenglish.com/signin.html");
		request.addHeader("Origin", "http://edu.lilyenglish.com");

		request.addHeader("User-Agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
		request.setHeader("Content-Type",
				"application/x-www-form-urlencoded");
		request.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		request.setHeader("Cache-Control", "max-age=0");
		request.setHeader("Accept-Language",
				"zh-CN,zh;q=0.8,en;q=0.6,zh-TW;q=0.4");
		request.setHeader("DNT", "1");
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
				addParam(parm), "UTF-8");
		request.setEntity(formEntity);
		HttpResponse response = client.execute(request);
		logStatus(response);

		// Logs only the cookie names held once this response is handled.
		logCookies(client);
		HttpEntity entity = response.getEntity();

		return EntityUtils.toString(entity,
				EntityUtils.getContentCharSet(entity));
	}

	private void logCookies(HttpClient client) {
		// The cast holds because the field is always a DefaultHttpClient, which extends
		// AbstractHttpClient.
		List<Cookie> cookies = ((AbstractHttpClient) client).getCookieStore()
				.getCookies();
		for (Cookie cookie : cookies) {
			Log.i(TAG, cookie.getName());
		}
	}

	private void logStatus(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		Log.i(TAG, "status is " + status.toString());
	}

	/**
	 * Copies the entries in the map's iteration order, passing null values through unchanged.
	 */
	private List<NameValuePair> addParam(Map<String, String> map) {
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		Iterator<Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			postParameters.add(new BasicNameValuePair(key, val));
		}
		return postParameters;
	}

	/**
	 * Creates or overwrites file with the final body and returns the same File object.
	 */
	public File downloadFile(String url, File file, String ref)
			throws ClientProtocolException, IOException {
		Log.i(TAG, "to start download file " + url + " to " + file);
		BufferedInputStream bis = download(url, ref);
		return InputToFile(file, bis);
	}

	private File InputToFile(File file, BufferedInputStream bis)
			throws FileNotFoundException, IOException {
		BufferedOutputStream bos = null;

		// The finally block closes both streams even when copying fails; close errors are only
		// printed, so the copy's own exception still propagates.
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			int inByte;
			while ((inByte = bis.read()) != -1)
				bos.write(inByte);

		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	public Object downloadFile(String url, File file, IDownloadProgress progress, String ref)
			throws ClientProtocolException, IOException {

		Log.i(TAG, "to start download file " + url + " to " + file);
		HttpEntity entity = request(url, ref);
		BufferedInputStream bis = new BufferedInputStream(entity.getContent());
		BufferedOutputStream bos = null;
		int inByte;
		long downloaded = 0;
		int progressValue= 0;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			long contentLength = entity.getContentLength();
			// When the server gives no length (-1) or zero, the 8 MiB estimate is used, so
			// percentages are approximate and can exceed 100.
			if (contentLength <=0)
				contentLength = DEFAULT_LENGTH;
			while ((inByte = bis.read()) != -1) {
				downloaded++;
				bos.write(inByte);
				progressValue = notifyProgress(progressValue, downloaded, contentLength, progress);
			}

		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 8 * 1024 * 1024 = 8,388,608 bytes.
	 */
	private static final long DEFAULT_LENGTH = 8*1024*1024;

	/**
	 * Reports a percentage only when it exceeds the last reported one by more than five points,
	 * and returns the value to pass into the next call. For 1000 bytes, the first report is 6 at
	 * byte 60 and the next is 12 at byte 120.
	 */
	private int notifyProgress(int progressValue, long downloaded,
			long contentLength, IDownloadProgress progress) {
		// Multiplying in long before dividing keeps large downloads from overflowing.
		int newProgress = (int) (100 * downloaded / contentLength);
		if (newProgress > progressValue+5) {
			progressValue = newProgress;
			// Values of 100 or more are shown as 99.
			progress.showProgress(progressValue>=100? 99:progressValue);
		}
		return progressValue;
	}

	/**
	 * The stream wraps the final response's content, and the caller must close it.
	 */
	private BufferedInputStream download(String url, String ref)
			throws ClientProtocolException, IOException {
		HttpEntity entity = request(url, ref);
		return new BufferedInputStream(entity.getContent());
	}

	/**
	 * Buffers the whole body in memory before returning it.
	 */
	public byte[] downloadFile(String url, String ref)
			throws ClientProtocolException, IOException {

		int inByte;
		BufferedInputStream bis = download(url, ref);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((inByte = bis.read()) != -1)
			bos.write(inByte);
		Log.i(TAG, "finish download file" + url);
		return bos.toByteArray();
	}



}
