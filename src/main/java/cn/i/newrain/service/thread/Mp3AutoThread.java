/*
 * Runs a background polling loop for a download service. Each round checks that a usable network
 * exists, authenticates against a server, fetches a JSON listing through Mp3Download and compares
 * it with the listing kept from the previous round, then sleeps for the configured number of
 * minutes. When no listing is stored yet, the round blocks on the shared Config monitor instead of
 * sleeping, so another thread must call notify on that same Config before polling continues.
 * Authentication also drives a one-time package download whenever the server returns a version
 * URL. All user feedback goes through the service's toast and notification methods.
 */
package cn.i.newrain.service.thread;

import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.i.newrain.R;
import cn.i.newrain.bean.AuthResult;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.service.Mp3DownloadService;
import cn.i.newrain.service.download.Mp3Download;
import cn.i.newrain.util.AndroidUtil;
import cn.i.newrain.util.Config;
import cn.i.newrain.util.FileUtil;
import cn.i.newrain.util.HttpClientUtil;
import cn.i.newrain.util.IDownloadProgress;
import cn.i.newrain.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 定时检查课程录音是否有更新
 */
public class Mp3AutoThread extends Thread {
	private static final String TAG = "TestHttpClient";

	private static final int MINUTE_IN_MILLIS = 1000 * 60;

	private Mp3DownloadService mp3DownloadService;

	private Config config;

	/**
	 * Volatile so that close(), called from another thread, is seen by the loop condition in
	 * run().
	 */
	volatile boolean isRuning = true;

	/**
	 * Last JSON listing seen, seeded from the locally stored copy in the constructor; null sends
	 * the next round into config.wait() instead of the timed sleep.
	 */
	private String jsonStored;

	/**
	 * Set only after a package download returns without IOException, so a failed download is
	 * retried on the next successful authentication response.
	 */
	boolean isUpgraded = false;

	/**
	 * Config.getInstance may throw NewRainException, which propagates out of the constructor, so
	 * no thread object is created.
	 */
	public Mp3AutoThread(Mp3DownloadService mp3DownloadService)
			throws NewRainException {
		this.mp3DownloadService = mp3DownloadService;
		config = Config.getInstance(mp3DownloadService.getApplication());

		jsonStored = Mp3Download.getInstance(config).readMp3JsonString();
	}

	public void testLogin() {

	}

	@Override
	public void run() {
		while (isRuning) {
			if (networkOk()) {
				if (authOk()) {
					try {

						// Stays null if readFromLiLy throws; that null is then stored, so the
						// following round takes the wait branch.
						String json = null;

						// 登陆网站
						try {
							json = Mp3Download.getInstance(config)
									.readFromLiLy(config, mp3DownloadService);
						} catch (NewRainException e) {
							mp3DownloadService.notifyException(e);
						}

						// 判断有没有更新
						if (jsonStored != null) {

							// Only an identical listing produces feedback here; a changed or null
							// listing falls through to the sleep with no message.
							if (jsonStored.equals(json)) {
								mp3DownloadService
										.toast(mp3DownloadService
												.getString(R.string.mp3NotUpdate));
							}

							try {
								// The interval is in minutes and the product is an int, e.g. 30
								// gives 30 * 60000 = 1,800,000 ms; values must stay at or below
								// 35791 to fit in an int.
								sleep(config.getUpdataTimes()
										* MINUTE_IN_MILLIS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							// Holding the Config monitor is required by wait(); this blocks until
							// another thread calls notify or notifyAll on the same Config
							// instance.
							synchronized (config) {
								config.wait(); // 等待第一次的下载完成
							}
						}
						// 将最新的存储起来，并等待下一次的循环开始
						jsonStored = json;

					} catch (InterruptedException e) {
						// Reached when config.wait() is interrupted; the assignment of jsonStored
						// is skipped, so the stored listing keeps its old value.
						e.printStackTrace();
						mp3DownloadService.notifyException(e);
					}
				} else {
					// Authentication failed, so the round waits a full interval before trying
					// again.
					try {
						sleep(config.getUpdataTimes() * MINUTE_IN_MILLIS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// No usable network under the current settings; same interval before the next
				// check.
				try {
					sleep(config.getUpdataTimes() * MINUTE_IN_MILLIS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts the user name and version code to the auth URL and parses the reply; a network or
	 * parse error leaves authResult null and yields false.
	 */
	private boolean authOk() {
		mp3DownloadService.toast(mp3DownloadService.getString(R.string.auth));
		HttpClientUtil clientUtil = new HttpClientUtil();
		AuthResult authResult = null;
		try {
			String result = clientUtil.post(mp3DownloadService.getResources()
					.getString(R.string.auth_url), gennerParam());
			Log.i(TAG, result);

			authResult = JsonUtil.json2Bean(result, AuthResult.class);
		} catch (Exception e) {
			e.printStackTrace();
			mp3DownloadService.notification(mp3DownloadService
					.getString(R.string.auth_fail_network));
		}

		boolean authOk = false;
		if (authResult != null) {
			// Runs before isAuthOk() is read, so an upgrade is attempted even when the server
			// rejects the user.
			tryUpgrade(authResult);
			mp3DownloadService.toast(mp3DownloadService
					.getString(R.string.auth));

			authOk = authResult.isAuthOk();

			if (authOk)
				mp3DownloadService.toast(mp3DownloadService
						.getString(R.string.auth_ok));
			else
				mp3DownloadService.toast(mp3DownloadService
						.getString(R.string.auth_fail));

		}
		return authOk;
	}

	/**
	 * Downloads synchronously on this thread, forwarding progress percentages to the service, then
	 * shows a notification pointing at the saved file.
	 */
	private void tryUpgrade(AuthResult authResult) {
		if (!isUpgraded) {
			if (authResult.getVersionUrl() != null) {
				HttpClientUtil httpClientUtil = new HttpClientUtil();
				try {
					final File appDownloadFile = appDownloadFile(authResult);
					httpClientUtil.downloadFile(authResult.getVersionUrl(),
							appDownloadFile,
							new IDownloadProgress() {

								@Override
								public void showProgress(int progress) {

									mp3DownloadService.updateApkProgress(
											mp3DownloadService
													.getString(R.string.upgrade),
											progress);
								}
							}, null);

					mp3DownloadService.notificationApkDownload(mp3DownloadService
							.getString(R.string.autp_upgrade), appDownloadFile);
					isUpgraded = true;

				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.i(TAG, "current version not need upgrade");
			}
		}
	}

	private File appDownloadFile(AuthResult authResult) {
		String path = AndroidUtil.getAppDir();
		FileUtil.mkdirs(path);
		return new File(path + AndroidUtil.SPRC
				+ mp3DownloadService.getString(R.string.upgradeApkName));
	}

	private Map<String, String> gennerParam() {
		Map<String, String> map = new HashMap<String, String>();

		map.put(mp3DownloadService.getString(R.string.auth_key),
				config.getLoginUserName());
		map.put(mp3DownloadService.getString(R.string.version_key),
				appVersion());
		return map;
	}

	/**
	 * Returns the package's versionCode as text, or "-1" when the package manager cannot find this
	 * package.
	 */
	private String appVersion() {
		PackageManager manager = mp3DownloadService.getPackageManager();

		PackageInfo info;
		String version;
		try {
			info = manager.getPackageInfo(mp3DownloadService.getPackageName(),
					0);
			version = String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "-1";
		}
		return version;
	}

	/**
	 * 判断该程序是否允许下载
	 * 
	 * @return
	 */
	private boolean networkOk() {
		// Returns true only when an active network exists and either the wifi-only setting is off
		// or wifi is connected or connecting.
		boolean ok = false;
		// 取得当前的连接服务
		ConnectivityManager connectivityManager = (ConnectivityManager) mp3DownloadService
				.getSystemService(Service.CONNECTIVITY_SERVICE);
		// 取得当前的网络消息
		NetworkInfo net = connectivityManager.getActiveNetworkInfo();
		// 如果网络消息为空
		if (net == null) {

			String string = mp3DownloadService
					.getString(R.string.nullNetworkF);

			Log.i(TAG, string);
			mp3DownloadService.toast(string);
		} else {
			// 如果存在
			Log.i(TAG, mp3DownloadService.getString(R.string.networkType)
					+ net.getTypeName());

			// A missing setting gives Boolean.valueOf(null), which is false, so downloads are then
			// allowed on any network.
			final boolean updataByWifiOnly = config.getUpdataWifiOnly();
			final boolean wifi = isWifi(connectivityManager);
			// 如果为WiFi或者设置为任一网络下载，则可以下载
			if (updataByWifiOnly) {
				if (wifi) {
					mp3DownloadService.toast("当前WIFI正常，即将下载课程录音");
					ok = true;
				} else {
					mp3DownloadService
							.toast("您设置了仅在WIFI下下载，当前是2G/3G网络，不能下载课程录音");
				}
			} else {
				mp3DownloadService.toast("您设置了在非WIFI网络也可下载，即将开始下载!");
				ok = true;
			}

		}
		return ok;
	}

	/**
	 * 判断是否网络是WIFI
	 * 
	 * @param connectivityManager
	 * @return
	 */
	private boolean isWifi(ConnectivityManager connectivityManager) {
		// A CONNECTING state also counts as wifi, so the check can pass before the link is fully
		// up.
		boolean wifi;
		// 获得WIFI连接对象状态
		NetworkInfo.State state = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		// 判断是否正在使用WIFI网络
		wifi = state == NetworkInfo.State.CONNECTED
				|| state == NetworkInfo.State.CONNECTING;
		return wifi;
	}

	/**
	 * Only clears the flag; a thread inside sleep() or config.wait() stays there until that call
	 * returns, then the loop exits at its next check.
	 */
	synchronized public void close() {
		isRuning = false;
	}
}
