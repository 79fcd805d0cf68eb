package cn.i.newrain.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import cn.i.newrain.R;
import cn.i.newrain.service.AudioPlayService;
import cn.i.newrain.service.HomeWorkService;
import cn.i.newrain.service.LearnStatusService;
import cn.i.newrain.service.MedalService;
import cn.i.newrain.service.Mp3DownloadService;
import cn.i.newrain.util.Config;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's and the host system's part, which Robolectric does not do by itself: each service
 * that the app binds is created and its binder handed to bindService; external storage is mounted;
 * MediaPlayer knows every file, its duration worked out from the size at 128 kbit/s; an activity
 * started for a result is run and its result handed back.
 */
public class Host {
	private static final Class<?>[] SERVICES = { Mp3DownloadService.class, AudioPlayService.class,
			HomeWorkService.class, LearnStatusService.class, MedalService.class };

	@SuppressWarnings("unchecked")
	public static void setUp(Application application) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
				(int) (new File((String) ReflectionHelpers.getField(dataSource, "dataSource")).length() * 8 / 128), 0));
		for (Class<?> service : SERVICES) {
			Service created = Robolectric.buildService((Class<Service>) service).create().get();
			Intent intent = new Intent(application, service);
			shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(application, service), created.onBind(intent));
		}
	}

	/** The school site on the port of config.properties' lily.home, serving the given folder. */
	public static SchoolSite startSite(Application application, File folder) throws Exception {
		return new SchoolSite(new URL(Config.getInstance(application).getLilyHome()).getPort(), folder);
	}

	/** The app's server on the port of R.string.auth_url, serving the APKs of the given folder. */
	public static AppServer startAppServer(Application application, File folder) throws IOException {
		return new AppServer(new URL(application.getString(R.string.auth_url)).getPort(), folder);
	}

	/** Runs the activity that the given one started for a result, and hands its result back. */
	@SuppressWarnings("unchecked")
	public static void returnResult(Activity activity) throws ClassNotFoundException {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Class<Activity> type = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
		Activity child = Robolectric.buildActivity(type, started.intent).setup().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}
}
