/*
 * Base of the app tests. Before each test it clears the app's singletons, sets up the host for the
 * new Application and takes its Config. Tests then write pages into a temporary folder, start the
 * school site or the app server, and drive activities through helpers that advance the main
 * looper. Any server started in a test is stopped after it.
 */
package cn.i.newrain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.i.newrain.activity.MainActivity;
import cn.i.newrain.globale.Define;
import cn.i.newrain.player.AudioPlayer;
import cn.i.newrain.service.AbsService;
import cn.i.newrain.service.download.HomeWorkDownload;
import cn.i.newrain.service.download.LearnStatusDownload;
import cn.i.newrain.service.download.MedalDownload;
import cn.i.newrain.service.download.Mp3Download;
import cn.i.newrain.stub.AppServer;
import cn.i.newrain.stub.Host;
import cn.i.newrain.stub.SchoolSite;
import cn.i.newrain.util.AndroidUtil;
import cn.i.newrain.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as it joins itself, with the stand-ins and the host's part from stubs/, in the
 * Chinese locale it is made for. The app's singletons keep the first test's Application, so they
 * are reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "zh-rCN")
public abstract class AppTestBase {
	/**
	 * A fresh folder per test holds the site's pages and files and the app server's apk folder;
	 * JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Application app;
	protected Config config;
	private SchoolSite site;
	private AppServer appServer;

	@Before
	public void setUpHost() throws Exception {
		// Any static field of these classes whose type is the class itself, that is its held
		// instance, is set to null, so the next getInstance builds a new one on this test's
		// Application.
		for (Class<?> type : new Class<?>[] { Config.class, Define.class, Mp3Download.class, HomeWorkDownload.class,
				LearnStatusDownload.class, MedalDownload.class, AudioPlayer.class }) {
			for (java.lang.reflect.Field field : type.getDeclaredFields()) {
				if (field.getType() == type) {
					ReflectionHelpers.setStaticField(field, null);
				}
			}
		}
		// Host setup and Config come after the reset, so they bind to this Application rather than
		// a previous test's.
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		config = Config.getInstance(app);
	}

	@After
	public void stopServers() {
		// Each server is started only on demand, so either may be null here.
		if (site != null) {
			site.stop();
		}
		if (appServer != null) {
			appServer.stop();
		}
	}

	/**
	 * A small school site for user tom (password 123456, English name Tom) in a spring class: the
	 * billboard page b.html with the menu to the status page s.html and the homework page h.html,
	 * the downloads page, one mp3 a.mp3 of 1000 ms and one image i.png. Pages given as path, html
	 * pairs replace those.
	 */
	protected void startSite(String... pages) throws Exception {
		page("users.properties", "tom=123456");
		page("home/tom.html", "<div id=\"nameinfo\">汤姆 (Tom)</div>"
				+ "<ul id=\"location\"><li>首页</li><li>2026 春季 一班</li><li><a href=\"/b.html\">公告</a></li></ul>");
		page("b.html", "<ul class=\"basictab\"><li>公告</li><li><a href=\"/s.html\">表现</a></li>"
				+ "<li><a href=\"/h.html\">作业</a></li></ul><div id=\"billboard\">金牌榜：Tom <img src=\"/i.png\"> 2026-12-07</div>");
		page("s.html", "<div class=\"titlebox\"><b>表现</b><b>20261210</b></div><table class=\"table\"><tr><th>姓名</th></tr>"
				+ "<tr><td>Tom 汤姆</td><td>5</td><td><img src=\"/images/kaoqin_0.gif\"></td><td></td></tr>"
				+ "<tr><td>Amy</td><td>3</td><td></td><td><img src=\"/images/homework_0.gif\"></td></tr></table>");
		page("h.html", "<div id=\"content\"><div class=\"titlebox\">2026-12-10 教师：Lucy</div><img src=\"/i.png\"></div>");
		page("downlists.html", "<table class=\"table\"><tr><th>日期</th></tr><tr><td>20261210</td><td>课堂</td>"
				+ "<td><a href=\"http://localhost:8380/a.mp3\">a.mp3</a></td></tr></table>");
		Files.write(new File(folder.getRoot(), "a.mp3").toPath(), new byte[16000]);
		page("i.png", "PNG");
		// Extra pages come as path, text pairs; an odd count makes pages[i + 1] throw.
		for (int i = 0; i < pages.length; i += 2) {
			page(pages[i], pages[i + 1]);
		}
		// Started after all files are written, so every page exists from the first request.
		site = Host.startSite(app, folder.getRoot());
		config.setLoginUserName("tom");
		config.setPassword("123456");
	}

	protected void page(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		// Creates parent folders for nested paths; the text is written as UTF-8 so the Chinese
		// markup survives.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected File startAppServer() throws Exception {
		// newFolder throws if apks already exists, so a test can start only one app server.
		File apks = folder.newFolder("apks");
		appServer = Host.startAppServer(app, apks);
		return apks;
	}

	protected File store(String name) {
		return new File(AndroidUtil.getStoreDir(), name);
	}

	protected MainActivity startMain() {
		// setup() takes the activity through create, start, resume and visible; the idle then runs
		// the fragment commit and other posted work.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	protected void openDrawerItem(MainActivity activity, int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The drawer listener uses only the position, so a null view is enough.
		drawer.performItemClick(null, position, position);
		idle();
	}

	protected ListView list(android.app.Activity activity) {
		return (ListView) activity.findViewById(R.id.newrain_list);
	}

	protected View row(android.app.Activity activity, int position) {
		ListView list = list(activity);
		// A null convertView makes the adapter build a new view, not the row shown on screen.
		return list.getAdapter().getView(position, null, list);
	}

	protected static void idle() {
		// Runs main-looper tasks due within the next 100 ms of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Lets the app's own threads work until the condition holds, 15 s at the most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 150 checks 100 ms apart, idling after each sleep so results that background
		// threads post reach the views; the final idle runs work posted after the condition held.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		idle();
	}

	protected <T extends AbsService> T service(Class<T> type) {
		// The one-element array lets the anonymous callback hand the bound service back.
		final AbsService[] bound = new AbsService[1];
		app.bindService(new Intent(app, type), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((AbsService.AbsBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		// Idling lets the connection callback run before bound[0] is read; if it never runs, null
		// is returned.
		idle();
		return type.cast(bound[0]);
	}
}
