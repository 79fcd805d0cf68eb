/*
 * Lists downloaded MP3s and drives their playback row by row. Mp3DownloadService is reached
 * through the base class: its connection starts a download, and its broadcast makes the list
 * reload from Mp3Download's JSON. AudioPlayService is bound directly in onCreate through
 * mConnection and unbound in onDestroy. play toggles the player and records a PLAY, PAULSE or STOP
 * state per list position, and changeStatus redraws that row from it. showDuration and
 * showCurrenTime locate the visible row and update its time text and seek bar, while a phone
 * listener pauses audio during calls.
 */
package cn.i.newrain.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.i.newrain.R;
import cn.i.newrain.activity.MainActivity;
import cn.i.newrain.bean.Mp3;
import cn.i.newrain.fragment.adapter.Mp3ListAdapter;
import cn.i.newrain.fragment.adapter.MyBaseAdapter;
import cn.i.newrain.service.AbsService;
import cn.i.newrain.service.AudioPlayService;
import cn.i.newrain.service.Mp3DownloadService;
import cn.i.newrain.service.download.Mp3Download;

import java.util.HashMap;
import java.util.List;

public class Mp3Fragment extends AbsWithServiceFragment {
	public static final String Alarm_type = "Alarm_type";
	public static final String WORD_MP3_ACRION = "Mp3Fragment.WORD_MP3_ACRION";
	public static final String WORD_Mp3_ACRION_EXTRA = "Mp3Fragment.WORD_Mp3_ACRION_EXTRA";
	private static final String TAG = "Mp3Fragment";
	private List<Mp3> mp3s;
	/**
	 * Last playback time in milliseconds passed to showCurrenTime; processBar writes it into
	 * postionView.
	 */
	private int current = 0;
	private MainActivity mainActivity;
	private Mp3DownloadService mp3DownloadService;
	/**
	 * Most recent non-null row view seen by showCurrenTime; while it is null, processBar only
	 * logs.
	 */
	private View postionView;
	private AudioPlayService audioPlayService;
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AudioPlayService.AudioServiceBinder binder = (AudioPlayService.AudioServiceBinder) service;
			audioPlayService = binder.getService();

		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioPlayService = null;
		}
	};
	private Mp3Status mp3Status = new Mp3Status();
	private MyPhoneListener phoneListener = new MyPhoneListener();
	private enum PlayStatus {
		PLAY, PAULSE, STOP
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate");
		mainActivity = (MainActivity) getActivity();
		Intent intent = new Intent(getActivity(), AudioPlayService.class);
		// audioPlayService stays null until onServiceConnected runs, so play and the phone
		// listener check it before use.
		getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		addPhoneListener();
	}
	@Override
	public void onResume() {
		super.onResume();
		showMp3List();
		this.processBar();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// activity is the base class field; this unbind pairs with the bind made in onCreate.
		activity.unbindService(mConnection);
	}
	
	/**
	 * With nothing loaded, the row is played. If the loaded file is the row's (compared by local
	 * path), it is paused when playing and resumed otherwise. Any other file is replaced by the
	 * row's. Example: while row 2 plays, a call for row 2 pauses it, and a call for row 4 starts
	 * row 4.
	 */
	public void play(int position, View view) {
		if (audioPlayService != null) {
			Mp3 mp3 = audioPlayService.currentPlay();
			if (mp3 == null) {
				audioPlayService.play(this, position, mp3s.get(position));
				mp3Status.setStatus(position, PlayStatus.PLAY);
			} else {
				if (currentMp3(position, mp3)) {
					if (audioPlayService.isPlaying()) {
						audioPlayService.pause();
						mp3Status.setStatus(position, PlayStatus.PAULSE);
					} else {
						audioPlayService.rePlay();
						mp3Status.setStatus(position, PlayStatus.PLAY);
					}
				} else {
					audioPlayService.play(this, position, mp3s.get(position));
					mp3Status.setStatus(position, PlayStatus.PLAY);
				}
			}
		}
		// Runs even when the player is not bound yet, so the row is redrawn from the state already
		// stored for it.
		changeStatus(view, position);
	}
	public void changeStatus(View view,int position){
		PlayStatus status = mp3Status.status(position);
		switch (status) {
		case PLAY:
			this.changeImgToPlay(view);
			break;
		case PAULSE:
			this.changeImgToPuse(view);
			break;
		case STOP:
			this.changeImgToStop(view);
			break;
		default:
			break;
		}
	}
	public void seekMp3(int progress) {
		audioPlayService.seek(progress);
	}
	/**
	 * The time is kept even when the row is off screen; processBar then writes it into the last
	 * row view stored, if any.
	 */
	public void showCurrenTime(int viewPostion, int current){
		// Positions off screen have no child view and give null.
		View postionView = getPostionView(viewPostion);
		this.current = current;
		if (postionView != null) {
			this.postionView = postionView;
		}
		this.processBar();
	}
	public void showDuration(int viewPostion, int duration) {
		View postionView = getPostionView(viewPostion);
		if (postionView == null) {
			Log.i("ERROR", "the fragment is not onResuemed!");
		} else {
			TextView textView = (TextView) postionView
					.findViewById(R.id.mp3Duration);
			textView.setText(millisecond2Minute(duration));
			// The maximum is taken from the duration in milliseconds, the same scale as the times
			// later passed to showCurrenTime.
			this.processBarMax(postionView, duration);
		}
	}
	@Override
	public void toast(String string) {
		mainActivity.toast(string);
	}
	public void toStop(int viewPostion) {
		mp3Status.setStatus(viewPostion, PlayStatus.STOP);
		View postionView = getPostionView(viewPostion);
		// A row off screen has no view; its icon is set from the status when it is shown again.
		if (postionView != null) {
			changeImgToStop(postionView);
		}
	}
	private void addPhoneListener() {
		TelephonyManager telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// onCreate runs again on each visit; listening with the same listener replaces its earlier
		// registration.
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}
	/**
	 * Playing enables the seek bar; pause and stop disable it, and stop also resets its progress
	 * to 0.
	 */
	private void changeImgToPlay(View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.playstata);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		seekBar.setEnabled(true);
		imageView.setImageResource(R.drawable.play);
	}
	private void changeImgToPuse(View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.playstata);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		seekBar.setEnabled(false);
		imageView.setImageResource(R.drawable.pause);
	}
	private void changeImgToStop(View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.playstata);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		seekBar.setProgress(0);
		seekBar.setEnabled(false);
		imageView.setImageResource(R.drawable.stop);
	}
	private boolean currentMp3(int position, Mp3 mp) {
		return mp.getLocalPath().equals(mp3s.get(position).getLocalPath());
	}
	/**
	 * Turns an adapter position into a visible child index: with first visible position 5,
	 * position 7 is child 2.
	 */
	private View getPostionView(int viewPostion) {
		return listView.getChildAt(viewPostion - listView.getFirstVisiblePosition());
	}
	/**
	 * Pads values under 10 to two digits, so 7 gives "07".
	 */
	private String headZero(int _int) {
		return _int < 10 ? "0" + String.valueOf(_int) : String.valueOf(_int);
	}
	/**
	 * Example: 3,725,000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min, so "01:02:05". For
	 * 65,000 ms the result is "01:05", because hours appear only when above zero. Sub-second
	 * remainders are dropped.
	 */
	private String millisecond2Minute(int duration) {
		int second = duration / 1000;
		int minute = 0;
		int hour = 0;
		if (second >= 60) {
			minute = second / 60;
			second = second % 60;
		}
		if (minute >= 60) {
			hour = minute / 60;
			minute = minute % 60;
		}
		String _hour = headZero(hour);
		String _minute = headZero(minute);
		String _second = headZero(second);
		return hour > 0 ? _hour + ":" + _minute + ":" + _second : _minute
				+ ":" + _second;
	}
	private void processBar(){
		if(postionView==null){
			Log.i("ERROR", "the fragment is not onResuemed!");
		}else{
			TextView textView = (TextView) postionView
					.findViewById(R.id.mp3Current);
			textView.setText(millisecond2Minute(current));
			SeekBar seekBar = (SeekBar) postionView.findViewById(R.id.seekBar);
			int max = seekBar.getMax();
			// Progress is written only when the bar's maximum is nonzero, and primary and
			// secondary progress get the same time.
			if(max!=0){
				Log.i(TAG, "SeekBar setSecondaryProgress to "+current);
				seekBar.setSecondaryProgress(current);
				seekBar.setProgress(current);
			}
		}
	}
	private void processBarMax(View postionView,int duration){
		SeekBar seekBar = (SeekBar) postionView.findViewById(R.id.seekBar);
		int max = seekBar.getMax();
		// Only a maximum of 0 is replaced, so later duration reports for the same row keep the
		// first maximum.
		if(max==0){
			seekBar.setMax(duration);
		}
	}
	private void showMp3List() {
		Mp3Download mp3Download = Mp3Download.getInstance(config);
		// The local variable shadows the field, so a null result leaves the previously loaded list
		// in place and only shows a toast.
		List<Mp3> mp3s = mp3Download.fromJson(Mp3.class);
		if (mp3s == null) {
			mainActivity.toast(this.getResources().getString(R.string.mp3Null));
		} else {
			this.mp3s = mp3s;
			showListSample(mp3s);
		}
	}
	/**
	 * Pauses playback on the ringing and off-hook states when the player is bound, and marks that
	 * in isPused.
	 */
	private class MyPhoneListener extends PhoneStateListener {
		private boolean isPused = false;
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (isPused) {
				}
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				if (audioPlayService != null) {
					audioPlayService.pause();
					isPused = true;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (audioPlayService != null) {
					audioPlayService.pause();
					isPused = true;
				}
				break;
			}
		}
	}
	@Override
	protected int fragmentLayout() {
		return R.layout.list_layout;
	}

	@Override
	protected void initView(View view) {
		// listView is inherited; getPostionView relies on it being taken from this layout's
		// newrain_list.
		listView = (ListView) view.findViewById(R.id.newrain_list);
	}
	@Override
	protected Class<?> service() {
		return Mp3DownloadService.class;
	}
	@Override
	protected String intentAction() {
		return WORD_MP3_ACRION;
	}
	@Override
	protected void serviceConnected(AbsService service) {
		mp3DownloadService = (Mp3DownloadService) service;
		// Starts a download, then shows whatever list can be parsed now; intentReceived reloads it
		// on each later broadcast.
		mp3DownloadService.mp3Download();
		showMp3List();
	}
	@Override
	protected void serviceDisconneted() {
		mp3DownloadService = null;
	}
	@Override
	protected void intentReceived(Object object) {
		showMp3List();
	}
	@Override
	protected String intentExtra() {
		return WORD_Mp3_ACRION_EXTRA;
	}
	@Override
	protected MyBaseAdapter adapter() {
		return new Mp3ListAdapter(this, mp3s);
	}
	/**
	 * States are keyed by list position, not by track, so they stay with the row index; a position
	 * never set reads as STOP.
	 */
	private class Mp3Status {
		private HashMap<Integer, PlayStatus> status = new HashMap<Integer, PlayStatus>();
		
		private void setStatus(int postion,PlayStatus playStatus){
			status.put(postion, playStatus);
		}
		private PlayStatus status(int postion){
			PlayStatus playStatus = status.get(postion);
			if(playStatus==null){
				playStatus = PlayStatus.STOP;
			}
			return playStatus;
		}
	}
}
