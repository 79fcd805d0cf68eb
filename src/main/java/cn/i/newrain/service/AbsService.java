/*
 * Base for the app's bound services. On creation it loads the shared Config. It hands clients a
 * binder that returns the service object itself. It lets subclasses broadcast a list under an
 * action and an extra key that each subclass supplies, so a fragment registered for that action
 * receives it.
 */
package cn.i.newrain.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.util.Config;

import java.util.ArrayList;

/**
 * 封装所有的InetService.
 * */
public abstract class AbsService extends Service {
	private static final String TAG = AbsService.class.getName();
	/**
	 * 所有服务的全局配置对象.
	 * */
	protected Config config;

	/**
	 * 方便Floder调用.
	 */
	private final IBinder mBinder = new AbsBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Broadcasts the data to the fragment listening for intentAction().
	 * 
	 * @param data
	 * */
	protected void notifyFragment(ArrayList<?> data) {
		Intent intent = new Intent();
		intent.setAction(intentAction());
		// The ArrayList goes through the Serializable overload of putExtra, so its elements must
		// be serializable for the broadcast to carry them.
		intent.putExtra(intentExtra(), data);
		sendBroadcast(intent);
	}

	/**
	 * invoke by the notifyFragment(ArrayList<?> data) for setAction()
	 * */
	protected abstract String intentAction();

	/**
	 * invoke by notifyFragment
	 * */
	protected abstract String intentExtra();

	@Override
	public void onCreate() {
		try {
			// If loading fails, config stays null and the error is only logged.
			config = Config.getInstance(this.getApplication());
		} catch (NewRainException e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
		}
		super.onCreate();
	}

	/**
	 * <p>
	 * 方便Floder调用。
	 * 
	 */
	public class AbsBinder extends Binder {
		/**
		 * An in-process client casts the IBinder from onServiceConnected to this class and calls
		 * the service's methods directly.
		 */
		public AbsService getService() {
			return AbsService.this;
		}
	}
}
