package cn.i.newrain.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.i.newrain.AppTestBase;
import cn.i.newrain.R;
import cn.i.newrain.activity.MainActivity;
import cn.i.newrain.bean.Mp3;
import cn.i.newrain.player.AudioPlayer;
import cn.i.newrain.service.Mp3DownloadService;
import cn.i.newrain.service.download.Mp3Download;
import cn.i.newrain.util.AndroidUtil;
import cn.i.newrain.util.FileUtil;
import cn.i.newrain.util.JsonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class Mp3FragmentTest extends AppTestBase {
	private static final int NOTIFICATION_PROGRESS = 1361954588;
	private static final int NOTIFICATION_UPGRADE = 1361954590;

	@Test
	public void downloadedRecordingAppearsInTheListAndOldOnesGo() throws Exception {
		startSite();
		MainActivity activity = startMain();
		File old = store("old.mp3");
		Files.write(old.toPath(), new byte[10]);

		Mp3DownloadService service = service(Mp3DownloadService.class);
		// the licence check always refuses here, so the download starts behind it
		Mp3Download.getInstance(config).readFromLiLy(config, service);
		File mp3 = store("a.mp3");
		assertEquals(16000, mp3.length());
		assertFalse(old.exists());
		List<Mp3> stored = JsonUtil.json2List(store("newrain.json"), Mp3.class);
		assertEquals(mp3.getPath(), stored.get(0).getLocalPath());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		idle();
		View progress = shadowOf(notifications).getNotification(NOTIFICATION_PROGRESS).contentView.apply(app, null);
		assertEquals("96%", ((TextView) progress.findViewById(R.id.down_rate)).getText().toString());
		assertEquals(96, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		assertTrue(((TextView) progress.findViewById(R.id.down_file)).getText().toString().endsWith("a.mp3"));
		assertEquals(1, list(activity).getAdapter().getCount());
		View row = row(activity, 0);
		assertEquals("a.mp3", ((TextView) row.findViewById(R.id.mp3FileName)).getText().toString());
		assertEquals("2026/12/10", ((TextView) row.findViewById(R.id.mp3date)).getText().toString());
		assertEquals("星期四", ((TextView) row.findViewById(R.id.mp3Week)).getText().toString());
	}

	@Test
	public void tapsPlayPauseAndResume() throws Exception {
		MainActivity activity = startWithRecording();
		View row = list(activity).getChildAt(0);
		ImageView state = (ImageView) row.findViewById(R.id.playstata);
		SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekBar);

		row.performClick();
		waitFor(() -> ((TextView) row.findViewById(R.id.mp3Duration)).getText().toString().equals("00:10"));
		assertEquals(R.drawable.play, shadowOf(state.getDrawable()).getCreatedFromResId());
		assertTrue(seekBar.isEnabled());
		assertEquals(10000, seekBar.getMax());
		assertTrue(AudioPlayer.getInstance().isPlaying());

		row.performClick();
		assertEquals(R.drawable.pause, shadowOf(state.getDrawable()).getCreatedFromResId());
		assertFalse(seekBar.isEnabled());
		assertFalse(AudioPlayer.getInstance().isPlaying());

		row.performClick();
		assertEquals(R.drawable.play, shadowOf(state.getDrawable()).getCreatedFromResId());
		assertTrue(AudioPlayer.getInstance().isPlaying());
	}

	@Test
	public void deleteRemovesRowFileAndEntry() throws Exception {
		MainActivity activity = startWithRecording();
		list(activity).getChildAt(0).findViewById(R.id.toDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list(activity).getAdapter().getCount());
		assertFalse(store("a.mp3").exists());
		assertEquals("[]", FileUtil.readFile(store("newrain.json").getPath()));
	}

	@Test
	public void autoDownloadStopsAtTheRefusedLicenceButUpgrades() throws Exception {
		startSite();
		File apks = startAppServer();
		Files.write(new File(apks, "newrain-2.apk").toPath(), new byte[3000]);
		startMain();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> ShadowToast.showedToast("授权验证失败，不能下载课程录音"));
		assertTrue(ShadowToast.showedToast("授权验证失败，不能下载课程录音"));
		assertFalse(store("newrain.json").exists());
		assertFalse(store("a.mp3").exists());

		File apk = new File(AndroidUtil.getAppDir(), "newrain.apk");
		assertEquals(3000, apk.length());
		assertNotNull(shadowOf(notifications).getNotification(NOTIFICATION_UPGRADE));
		Intent install = shadowOf(shadowOf(notifications).getNotification(NOTIFICATION_UPGRADE).contentIntent)
				.getSavedIntent();
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void noUpgradeWhenTheServerHasNothingNewer() throws Exception {
		File apks = startAppServer();
		Files.write(new File(apks, "newrain-1.apk").toPath(), new byte[30]);
		startMain();
		waitFor(() -> ShadowToast.showedToast("授权验证失败，不能下载课程录音"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(NOTIFICATION_UPGRADE));
		assertFalse(new File(AndroidUtil.getAppDir(), "newrain.apk").exists());
	}

	private MainActivity startWithRecording() throws Exception {
		File mp3 = store("a.mp3");
		Files.write(mp3.toPath(), new byte[160000]);
		FileUtil.writeFile(store("newrain.json").getPath(), "[{\"date\":\"20261210\",\"type\":\"课堂\",\"fileName\":\"a.mp3\","
				+ "\"url\":\"http://localhost:8380/a.mp3\",\"localPath\":\"" + mp3.getPath() + "\"}]");
		MainActivity activity = startMain();
		idle();
		return activity;
	}
}
