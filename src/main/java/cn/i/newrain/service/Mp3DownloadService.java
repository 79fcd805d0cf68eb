/*
 * Runs the mp3 download worker and reports its work to the user. It keeps two progress
 * notifications, one for mp3 files and one for an app package. It broadcasts errors and finished
 * file names to MainActivity and raises a completion notification. The worker, given this service,
 * calls updateProgress or updateApkProgress. These set the file name in the notification view and
 * pass the percentage to a Handler, which redraws the bar and reposts the notification. Only one
 * worker is started per service instance, and onDestroy closes it.
 */
package cn.i.newrain.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import cn.i.newrain.R;
import cn.i.newrain.activity.MainActivity;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.service.thread.Mp3AutoThread;

import java.io.File;

public class Mp3DownloadService extends AbsService {
	private NotificationManager nm;
	protected static final String TAG = "Mp3DownloadService";
	/**
	 * Each progress notification is updated in place by reposting under its own id.
	 */
	private static final int Notification_PROGRESS = 1361954588;
	private static final int Notification_UPGRADE = 1361954590;
	private Notification notificationProgress;
	private Handler handlerProgress;
	private Notification notificationUpgrade;
	private Mp3AutoThread mp3AutoThread;
	private Handler handlerUpgrade;
	@Override
	public void onCreate() {
		super.onCreate();
		notificationProgress = notificationProgress(Notification_PROGRESS);
		// Bound to the looper of the thread running onCreate, so redraws happen there even when
		// the worker calls updateProgress; arg1 of 42 gives a bar at 42 of 100 and the text "42%".
		handlerProgress = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int progress = msg.arg1;
				Log.i(TAG, "to nofify the progress " + progress);
				notificationProgress.contentView.setImageViewResource(R.id.notify_icon, R.drawable.ic_launcher_notify);
				notificationProgress.contentView.setProgressBar(R.id.progress, 100, progress, false);
				notificationProgress.contentView.setTextViewText(R.id.down_rate, progress + "%");
				// Notifying again with the same id replaces the shown notification instead of
				// adding one.
				nm.notify(Notification_PROGRESS, notificationProgress);
			}
		};
		notificationUpgrade=notificationProgress(Notification_UPGRADE);
		handlerUpgrade = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int progress = msg.arg1;
				Log.i(TAG, "to nofify the progress for apk " + progress);
				notificationUpgrade.contentView.setImageViewResource(R.id.notify_icon, R.drawable.ic_launcher_notify);
				notificationUpgrade.contentView.setProgressBar(R.id.progress, 100, progress, false);
				notificationUpgrade.contentView.setTextViewText(R.id.down_rate, progress + "%");
				nm.notify(Notification_UPGRADE, notificationUpgrade);
			}
		};
	}

	/**
	 * Builds a progress-bar notification.
	 * 
	 * @param Notification_NO
	 *            请务必唯一。
	 */
	private Notification notificationProgress(int Notification_NO) {
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher_notify;
		notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.notify_progressbar);
		notification.contentView.setProgressBar(R.id.progress, 100, 0, false);
		notification.contentView.setTextViewText(R.id.down_rate, "0%");
		notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		// nm is assigned here, before either handler can post, so handleMessage always finds it
		// set.
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		return notification;
	}

	public void mp3Download() {
		try {
			// The thread is kept after it starts, so later calls on this service instance start
			// nothing new.
			if (mp3AutoThread == null) {
				mp3AutoThread = new Mp3AutoThread(this);
				mp3AutoThread.start();
			}
		} catch (NewRainException e) {
			// A worker that fails to construct is reported to the user as a toast broadcast.
			notifyException(e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mp3AutoThread != null) {
			mp3AutoThread.close();
		}
	}

	public void toast(String e) {
		Intent intent = new Intent();
		intent.setAction("cn.i.newrain.activity.MainActivity.EXCEPTION_ACTION");
		intent.putExtra("cn.i.newrain.activity.MainActivity.EXCEPTION_EXTRA", e);
		sendBroadcast(intent);
	}

	public void notification(String fileName) {
		Intent intent = new Intent();
		intent.setAction("cn.i.newrain.activity.MainActivity.MP3_UPDATA_ACTION");
		intent.putExtra("cn.i.newrain.activity.MP3_UPDATE", fileName);
		sendBroadcast(intent);
		// Uses the progress id, so this completion notification replaces the mp3 progress bar.
		showNotification(fileName, Notification_PROGRESS);
	}

	public void notificationApkDownload(String info, File appDownloadFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Tapping opens the downloaded file with the package-archive type so the system offers to
		// install it.
		intent.setDataAndType(Uri.fromFile(appDownloadFile), "application/vnd.android.package-archive");
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		// Reuses the upgrade notification under the same id, swapping in the info text and an
		// install prompt.
		notificationUpgrade.setLatestEventInfo(this, info, getString(R.string.apk_to_install), contentIntent);
		nm.notify(Notification_UPGRADE, notificationUpgrade);
	}

	public void notifyException(Exception e) {
		String localizedMessage = e.getLocalizedMessage();
		toast(localizedMessage);
	}

	/**
	 * 如果发款声音：Notification.DEFAULT_SOUND
	 * */
	@SuppressWarnings("deprecation")
	private void showNotification(String content, int notification_NO) {
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher_notify;
		// Auto-cancel removes it when tapped; DEFAULT_ALL adds the default sound, vibration and
		// lights.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.tickerText = content;
		notification.defaults = Notification.DEFAULT_ALL;
		runNotify(content, notification, notification_NO);
	}

	/**
	 * 
	 * start Notification.
	 */
	private void runNotify(String content, Notification notification, int id) {
		PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		notification.setLatestEventInfo(this, getResources().getString(R.string.notifyTitle), content, pt);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}

	public void updateProgress(String content, int progress) {
		notificationProgress.contentView.setTextViewText(R.id.down_file, content);
		// The text is set directly; only the percentage travels in arg1, and the redraw and notify
		// happen on the handler's thread.
		Message msg = handlerProgress.obtainMessage();
		msg.arg1 = progress;
		msg.sendToTarget();
	}

	@Override
	protected String intentExtra() {
		return "Mp3Fragment.WORD_Mp3_ACRION_EXTRA";
	}

	@Override
	protected String intentAction() {
		return "Mp3Fragment.WORD_MP3_ACRION";
	}

	public void updateApkProgress(String content, int progress) {
		// Same path as updateProgress, but on the upgrade notification and its handler.
		notificationUpgrade.contentView.setTextViewText(R.id.down_file, content);
		Message msg = handlerUpgrade.obtainMessage();
		msg.arg1 = progress;
		msg.sendToTarget();
	}

}
