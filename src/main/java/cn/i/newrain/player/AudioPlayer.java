/*
 * Wraps one MediaPlayer in a process-wide instance that plays an Mp3's local file and reports
 * progress to the Mp3Fragment row that asked for it. tryPlay stops any playing or paused track,
 * records the fragment, row index and Mp3, then sets the data source and prepares asynchronously.
 * onPrepared starts playback and switches on a ticker thread that posts runnableUi once a second,
 * so the row shows position and duration. Completion, error and stop reset the player and switch
 * the ticker off; release ends the thread and drops the player.
 */
package cn.i.newrain.player;

import android.media.MediaPlayer;
import android.os.Handler;

import cn.i.newrain.bean.Mp3;
import cn.i.newrain.fragment.Mp3Fragment;

import java.io.IOException;
import java.net.MalformedURLException;

public class AudioPlayer {

	private static AudioPlayer audioPlayer;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private Mp3Fragment mp3Fragment;
	private int viewPostion;
	private Mp3 mp3;
	/**
	 * Created with no looper argument, so it binds to the thread that first calls getInstance;
	 * runnableUi runs there.
	 */
	private Handler handler = new Handler();
	private TimeThread playTime;
	/**
	 * 是否为暂停状态.
	 * */
	private boolean isPause;
	/**
	 * Reads viewPostion and mp3Fragment when it runs, so a tick after tryPlay switched tracks
	 * updates the new row.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			mp3Fragment.showCurrenTime(viewPostion, mediaPlayer.getCurrentPosition());
			mp3Fragment.showDuration(viewPostion, mediaPlayer.getDuration());
		}
	};

	private AudioPlayer() {
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (mp) {
					mp.stop();
					// reset returns the player to the idle state, the only state in which the next
					// setDataSource is accepted.
					mp.reset();
				}
				mp3Fragment.toStop(viewPostion);
				playTime.stopDurrtion();
			}
		});

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.reset();
				playTime.stopDurrtion();
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// onCompletion.
				return true;
			}
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				isPause=false;
				mediaPlayer.start();
				playTime.durrtioning();
			}
		});
		// The timer thread loops until release interrupts it.
		playTime = new TimeThread();
		// The thread runs from construction on but posts nothing until onPrepared sets its flag.
		playTime.start();
	}

	public static AudioPlayer getInstance() {
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer();
		}
		return audioPlayer;
	}

	/**
	 * 直接播放.
	 * 
	 * @param mp3Url
	 */
	private boolean play(String mp3Url) {
		try {
			// Any failure here is toasted through the fragment and reported as false.
			mediaPlayer.setDataSource(mp3Url);
			// Returns at once; true from play means preparation began, not that sound is playing.
			mediaPlayer.prepareAsync();
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mp3Fragment.toast(e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mp3Fragment.toast(e.getLocalizedMessage());
		} catch (SecurityException e) {
			e.printStackTrace();
			mp3Fragment.toast(e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mp3Fragment.toast(e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			mp3Fragment.toast(e.getLocalizedMessage());
		}
		return false;
	}

	public void stop() {
		mediaPlayer.stop();
		playTime.stopDurrtion();
		// reset after stop puts the player back in idle so a later play can set a new source.
		mediaPlayer.reset();
		mp3Fragment.toStop(viewPostion);
	}

	public void release() {
		mediaPlayer.stop();
		playTime.stopDurrtion();
		mediaPlayer.release();
		playTime.interrupt();
		mediaPlayer = null;
	}

	public void seekTo(int progress) {
		mediaPlayer.seekTo(progress);
	}

	public boolean tryPlay(Mp3Fragment mp3Fragment, int view, Mp3 mp3) {
		boolean isSuccess;
		// A paused player is not isPlaying, so isPause is checked too; without it the old source
		// would still be set and setDataSource would throw IllegalStateException.
		if (mediaPlayer.isPlaying() || isPause) {
			stop();
		}
		this.mp3 = mp3;
		this.mp3Fragment = mp3Fragment;
		viewPostion = view;
		isSuccess = play(mp3.getLocalPath());
		return isSuccess;
	}

	public Mp3 currentPlay() {
		return mp3;
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void pause() {
		isPause=true;
		mediaPlayer.pause();
	}

	public void rePlay() {
		isPause=false;
		mediaPlayer.start();
	}

	private class TimeThread extends Thread {
		/**
		 * Volatile so the ticker thread sees changes made from listener callbacks and callers on
		 * other threads.
		 */
		private volatile boolean runing = false;

		public TimeThread() {
			super();
		}

		void durrtioning() {
			runing = true;
		}

		@Override
		public void run() {
			while (true) {
				if (runing) {
					handler.post(runnableUi);
				}
				try {
					// One tick per second, so the shown time can lag playback by up to a second.
					sleep(1000);
				} catch (InterruptedException e) {
					// The interrupt from release ends the loop and the thread.
					return;
				}
			}
		}

		void stopDurrtion() {
			runing = false;
		}
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public int getCurrentMax() {
		return mediaPlayer.getDuration();
	}

}
