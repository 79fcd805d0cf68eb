/*
 * Holds the app's settings as a process-wide singleton backed by a properties file in private app
 * storage. The first getInstance call copies the bundled asset of the same name into private
 * storage if no copy exists yet, then loads that copy; later calls return the same instance and
 * ignore their argument. Getters read the in-memory Properties, and every setter writes the whole
 * set back to the file at once.
 */
package cn.i.newrain.util;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import cn.i.newrain.exception.NewRainException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

	private static final String LILY_BILLBORAD_REASON = "lily.billborad.reason";

	/**
	 * 程序自动更新时间，单位分钟
	 */
	private static final String UPDATA_TIMES = "updata.times";

	/**
	 * 用户的英文名
	 */
	private static final String ENGLISH_NAME = "user.englishName";

	private static final String PASSWORD = "lily.login.password";

	// 登陆的用户名称
	private static final String LOGIN_USER_NAME = "lily.login.loginUserName";

	/**
	 * 登陆接口
	 */
	private static final String LILY_LOGIN_URL = "lily.login.url";

	/**
	 * 下载接口
	 */
	private static final String LILY_DOWNLOAD_URL = "lily.download.url";

	/**
	 * 网站主页
	 */
	private static final String LILY_HOME = "lily.home";

	/**
	 * 程序更新是否只在WIFI下更新
	 */
	private static final String UPDATA_WIFI = "updata.wifi";

	private static final String CONFIG_PROPERTIES = "config.properties";

	private static Config config;

	private Properties properties;

	private Application application;

	/**
	 * Synchronized so that concurrent first calls create only one instance; if the constructor
	 * throws, config stays null and the next call tries again.
	 */
	public static synchronized Config getInstance(Application application)
			throws NewRainException {

		if (config == null) {
			config = new Config(application);
		}
		return config;
	}

	/**
	 * If copying the asset fails, the error is only printed; with no existing copy, openFileInput
	 * then throws and the failure surfaces as NewRainException.
	 */
	private Config(Application application) throws NewRainException {
		properties = new Properties();
		this.application = application;
		cpAsset2Data(this.application, CONFIG_PROPERTIES);
		InputStream open;
		try {
			open = application.openFileInput(CONFIG_PROPERTIES);
			properties.load(open);
			open.close();
		} catch (IOException e) {
			throw new NewRainException(e.getLocalizedMessage());
		}
	}

	/**
	 * @return the application
	 */
	public Application getApplication() {
		return application;
	}

	public String getDownloadUrl() {
		return getProperty(LILY_DOWNLOAD_URL);
	}

	public String getLilyHome() {
		return getProperty(LILY_HOME);
	}

	public String getLoginUrl() {
		return getProperty(LILY_LOGIN_URL);
	}

	public String getLoginUserName() {
		return getProperty(LOGIN_USER_NAME);
	}

	public String getEnglishName() {
		return getProperty(ENGLISH_NAME);
	}

	public String getPassword() {
		return getProperty(PASSWORD);
	}

	/**
	 * Interval in minutes; a missing or non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getUpdataTimes() {
		return getPropertyInt(UPDATA_TIMES);
	}

	/**
	 * @return 程序更新是否只在WIFI下更新
	 */
	public boolean getUpdataWifiOnly() {
		// A missing key yields false, meaning downloads are allowed on any network.
		return Boolean.valueOf(getProperty(UPDATA_WIFI));
	}

	// ///////////////////////// SETTER //////////////////////////////////////

	public void setEnglishName(String englishName) {
		setProperty(ENGLISH_NAME, englishName);
	}

	public void setLoginUserName(String value) {
		setProperty(LOGIN_USER_NAME, value);
	}

	public void setPassword(String value) {
		setProperty(PASSWORD, value);

	}

	public void setUpdataWifi(boolean isChecked) {
		setProperty(UPDATA_WIFI, String.valueOf(isChecked));
	}

	/**
	 * An existing private copy is never overwritten, so values saved by setters survive restarts;
	 * the asset stream is closed on both branches, in the write path by FileUtil.readBytes.
	 */
	private void cpAsset2Data(Context context, String configFile) {
		AssetManager assets = context.getAssets();
		try {
			InputStream opentemp = assets.open(configFile);
			if (!FileUtil.exist(context, configFile)) {
				FileUtil.writeFile(context, opentemp, configFile);
			} else {
				opentemp.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private String getProperty(String property) {
		return properties.getProperty(property);
	}

	private int getPropertyInt(String propertry) {
		return Integer.parseInt(getProperty(propertry));
	}

	private void setProperty(String propertry, String value) {
		properties.setProperty(propertry, value);
		storeProperties(properties);
	}

	/**
	 * Write errors are only printed, so the in-memory value stays changed even when saving fails.
	 */
	private void storeProperties(Properties properties) {
		try (FileOutputStream out = application.openFileOutput(CONFIG_PROPERTIES,
				Context.MODE_PRIVATE)) {
			properties.store(out, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing rule as getUpdataTimes: a missing or non-numeric value throws
	 * NumberFormatException.
	 */
	public int getConfigReason() {
		return Integer.parseInt(getProperty(LILY_BILLBORAD_REASON));
	}

	public void setConfigReason(String position) {
		setProperty(LILY_BILLBORAD_REASON, position);
	}

}
