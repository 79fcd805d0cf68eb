/*
 * Bound service that forwards play, pause, resume, seek and status calls to the single AudioPlayer
 * instance. Every bound client therefore controls the same player, and all playback state lives
 * there.
 */
package cn.i.newrain.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.i.newrain.bean.Mp3;
import cn.i.newrain.fragment.Mp3Fragment;
import cn.i.newrain.player.AudioPlayer;

public class AudioPlayService extends Service {

	public class AudioServiceBinder extends Binder {
		public AudioPlayService getService() {
			return AudioPlayService.this;
		}
	}

	private final IBinder mBinder = new AudioServiceBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * play.
	 */
	public boolean play(Mp3Fragment mp3Fragment, int view, Mp3 mp3) {
		// False when the data source cannot be set; true only means preparation has started.
		return AudioPlayer.getInstance().tryPlay(mp3Fragment, view, mp3);
	}

	public Mp3 currentPlay() {
		return AudioPlayer.getInstance().currentPlay();
	}

	public boolean isPlaying() {
		return AudioPlayer.getInstance().isPlaying();
	}

	public void pause() {
		AudioPlayer.getInstance().pause();
	}

	public void rePlay() {
		AudioPlayer.getInstance().rePlay();
	}

	public void seek(int progress) {
		AudioPlayer.getInstance().seekTo(progress);
	}
}
