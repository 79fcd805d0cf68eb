/*
 * Tests the recordings screen: downloads through Mp3DownloadService from the test school site,
 * playing, pausing and deleting rows, state reaching recycled rows, the call listener, and the
 * upgrade check against the app server. startWithRecordings seeds the store and its newrain.json
 * index before MainActivity opens. The tests then check the list, the files, the index, the
 * notifications and AudioPlayer.
 */
package cn.i.newrain.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Mp3FragmentTest extends AppTestBase {
	/**
	 * Ids under which the app posts its download-progress and upgrade notifications; these must
	 * equal the app's own ids.
	 */
	private static final int NOTIFICATION_PROGRESS = 1361954588;
	private static final int NOTIFICATION_UPGRADE = 1361954590;

	@Test
	public void downloadedRecordingAppearsInTheListAndOldOnesGo() throws Exception {
		startSite();
		MainActivity activity = startMain();
		// Placed in the store before the download; the download is expected to remove it.
		File old = store("old.mp3");
		Files.write(old.toPath(), new byte[10]);

		Mp3DownloadService service = service(Mp3DownloadService.class);
		// the licence check always refuses here, so the download starts behind it
		Mp3Download.getInstance(config).readFromLiLy(config, service);
		File mp3 = store("a.mp3");
		// The site's 16000-byte mp3 arrives whole, and the index records its stored path.
		assertEquals(16000, mp3.length());
		assertFalse(old.exists());
		List<Mp3> stored = JsonUtil.json2List(store("newrain.json"), Mp3.class);
		assertEquals(mp3.getPath(), stored.get(0).getLocalPath());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is up at this point, before the idle.
		assertEquals(1, shadowOf(notifications).size());

		idle();
		// The progress notification's remote view is inflated with apply so its text and bar can
		// be read.
		View progress = shadowOf(notifications).getNotification(NOTIFICATION_PROGRESS).contentView.apply(app, null);
		assertEquals("96%", ((TextView) progress.findViewById(R.id.down_rate)).getText().toString());
		assertEquals(96, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		assertTrue(((TextView) progress.findViewById(R.id.down_file)).getText().toString().endsWith("a.mp3"));
		assertEquals(1, list(activity).getAdapter().getCount());
		View row = row(activity, 0);
		assertEquals("a.mp3", ((TextView) row.findViewById(R.id.mp3FileName)).getText().toString());
		// The row shows the index's yyyyMMdd date as yyyy/MM/dd, with its weekday name.
		assertEquals("2026/12/10", ((TextView) row.findViewById(R.id.mp3date)).getText().toString());
		assertEquals("星期四", ((TextView) row.findViewById(R.id.mp3Week)).getText().toString());
	}

	@Test
	public void tapsPlayPauseAndResume() throws Exception {
		MainActivity activity = startWithRecordings("a.mp3");
		// getChildAt returns the view on screen, which the taps change; row() would build a
		// detached copy.
		View row = list(activity).getChildAt(0);
		ImageView state = (ImageView) row.findViewById(R.id.playstata);
		SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekBar);

		row.performClick();
		// A 160000-byte file plays as 10 s, shown as 00:10 once the player has it ready; until
		// then the wait keeps idling.
		waitFor(() -> ((TextView) row.findViewById(R.id.mp3Duration)).getText().toString().equals("00:10"));
		// While playing, the state icon is the play drawable and the seek bar is enabled, with its
		// max in ms.
		assertEquals(R.drawable.play, shadowOf(state.getDrawable()).getCreatedFromResId());
		assertTrue(seekBar.isEnabled());
		assertEquals(10000, seekBar.getMax());
		assertTrue(AudioPlayer.getInstance().isPlaying());

		// A second tap pauses and disables the seek bar; a third tap resumes.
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
		MainActivity activity = startWithRecordings("a.mp3", "b.mp3");
		// Confirming removes the row, the file and the index entry, which leaves b.mp3 first.
		deleteFirstRow(activity);
		assertEquals(1, list(activity).getAdapter().getCount());
		assertFalse(store("a.mp3").exists());
		assertEquals("b.mp3", JsonUtil.json2List(store("newrain.json"), Mp3.class).get(0).getFileName());

		// without the index there is no entry to remove, but the row and the file still go
		assertTrue(store("newrain.json").delete());
		deleteFirstRow(activity);
		assertEquals(0, list(activity).getAdapter().getCount());
		assertFalse(store("b.mp3").exists());
	}

	private void deleteFirstRow(MainActivity activity) {
		// Clicks the delete view of the first on-screen row, then the positive button of the
		// newest dialog; the idle lets the list refresh.
		list(activity).getChildAt(0).findViewById(R.id.toDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void progressAndStopReachTheTracksRowAfterScrolling() throws Exception {
		// Twelve rows, so the list can scroll and reuse row views.
		String[] names = new String[12];
		for (int i = 0; i < names.length; i++) {
			names[i] = i + ".mp3";
		}
		ListView list = list(startWithRecordings(names));
		list.setSelection(5);
		idle();
		// After position 5 is selected, the second visible child is the row just below it.
		View row = list.getChildAt(1);
		row.performClick();
		waitFor(() -> ((TextView) row.findViewById(R.id.mp3Duration)).getText().toString().equals("00:10"));
		assertEquals("00:10", ((TextView) row.findViewById(R.id.mp3Duration)).getText().toString());

		// the track ends while its row is off screen
		AudioPlayer.getInstance().seekTo(9500);
		// The 9500 ms seek leaves 500 ms of the 10000 ms track, so it ends while the list shows
		// its top rows.
		list.setSelection(0);
		idle();
		waitFor(() -> !AudioPlayer.getInstance().isPlaying());
		assertFalse(AudioPlayer.getInstance().isPlaying());
		list.setSelection(5);
		idle();
		ImageView state = (ImageView) list.getChildAt(1).findViewById(R.id.playstata);
		// Scrolled back, the track's row shows the stop icon even though its view was reused in
		// the meantime.
		assertEquals(R.drawable.stop, shadowOf(state.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void leavingUnbindsThePlayerAndOneCallListenerStillPauses() throws Exception {
		MainActivity activity = startWithRecordings("a.mp3");
		Fragment recordings = activity.getFragmentManager().findFragmentById(R.id.content_frame);
		list(activity).getChildAt(0).performClick();
		waitFor(() -> AudioPlayer.getInstance().isPlaying());
		// Switching to settings must unbind the fragment's player connection.
		openDrawerItem(activity, 6);
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(recordings, "mConnection")));
		// Back on recordings, exactly one call-state listener must be registered, so returning
		// does not add another.
		openDrawerItem(activity, 0);

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(telephony), "getListenersForFlags",
				ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
		int count = 0;
		for (Object listener : listeners) {
			count++;
		}
		assertEquals(1, count);
		// A ringing call pauses playback through that listener.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(AudioPlayer.getInstance().isPlaying());
	}

	@Test
	public void autoDownloadStopsAtTheRefusedLicenceButUpgrades() throws Exception {
		startSite();
		File apks = startAppServer();
		// The server offers newrain-2.apk of 3000 bytes; startMain alone triggers the automatic
		// download and the upgrade check.
		Files.write(new File(apks, "newrain-2.apk").toPath(), new byte[3000]);
		startMain();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> ShadowToast.showedToast("授权验证失败，不能下载课程录音"));
		assertTrue(ShadowToast.showedToast("授权验证失败，不能下载课程录音"));
		// The refused licence stops the recordings download, so no index and no mp3 are written.
		assertFalse(store("newrain.json").exists());
		assertFalse(store("a.mp3").exists());

		File apk = new File(AndroidUtil.getAppDir(), "newrain.apk");
		// The newer apk is saved whole as newrain.apk in the app folder, and the upgrade
		// notification's intent opens that file.
		assertEquals(3000, apk.length());
		assertNotNull(shadowOf(notifications).getNotification(NOTIFICATION_UPGRADE));
		Intent install = shadowOf(shadowOf(notifications).getNotification(NOTIFICATION_UPGRADE).contentIntent)
				.getSavedIntent();
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void noUpgradeWhenTheServerHasNothingNewer() throws Exception {
		File apks = startAppServer();
		// A server apk numbered 1 counts as nothing newer, so there is no notification and no
		// saved apk.
		Files.write(new File(apks, "newrain-1.apk").toPath(), new byte[30]);
		startMain();
		// The toast shows that the start-up work has run before the absence is checked.
		waitFor(() -> ShadowToast.showedToast("授权验证失败，不能下载课程录音"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(NOTIFICATION_UPGRADE));
		assertFalse(new File(AndroidUtil.getAppDir(), "newrain.apk").exists());
	}

	/** Recordings of 10 s each, all of 2026-12-10, listed in the index. */
	private MainActivity startWithRecordings(String... names) throws Exception {
		// Each recording gets a 160000-byte file and an index entry with its date, name and stored
		// path; the index is written before startMain so the screen lists them when it opens.
		List<Mp3> mp3s = new ArrayList<Mp3>();
		for (String name : names) {
			Mp3 mp3 = new Mp3();
			mp3.setDate("20261210");
			mp3.setFileName(name);
			mp3.setLocalPath(store(name).getPath());
			Files.write(store(name).toPath(), new byte[160000]);
			mp3s.add(mp3);
		}
		FileUtil.writeFile(store("newrain.json").getPath(), JsonUtil.bean2Json(mp3s));
		MainActivity activity = startMain();
		idle();
		return activity;
	}
}
