/*
 * Base for list screens that get their data from a bound service. onCreate binds the service class
 * from service() and registers a receiver for intentAction(), and onDestroy undoes both. Data
 * arrives two ways: from the service through serviceConnected once it is bound, and from
 * broadcasts, whose serializable extra under intentExtra() goes to intentReceived. Both paths end
 * in showListSample, which puts a new adapter from adapter() on the list view found in initView.
 */
package cn.i.newrain.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cn.i.newrain.R;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.fragment.adapter.MyBaseAdapter;
import cn.i.newrain.service.AbsService;
import cn.i.newrain.util.Config;

import java.util.List;

public abstract class AbsWithServiceFragment extends BaseFragment {
	private static final String TAG = "AbsWithServiceFragment";

	protected Activity activity;
	protected Config config;

	protected ListView listView;

	/**
	 * intentAction() runs during field initialization, before subclass fields are assigned, so it
	 * must not depend on instance state; both subclasses return constants.
	 */
	private IntentFilter filter = new IntentFilter(intentAction());

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Reverses the registration and binding made in onCreate, on the same activity.
		activity.unregisterReceiver(receiver);
		activity.unbindService(mConnection);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		Intent intent = new Intent(activity, service());
		activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		activity.registerReceiver(receiver, filter);

		// 补全config.
		try {
			// Fills this class's own config field, which hides the one BaseFragment fills the same
			// way.
			config = Config.getInstance(activity.getApplication());
		} catch (NewRainException e) {
			e.printStackTrace();
		}
	}

	protected void showListSample(List<?> listBeans) {
		// A null list, as before any data arrives, leaves the list view as it is.
		if (listBeans != null) {
			Log.i(TAG, "showListSample,this homeWorks size() is "
					+ listBeans.size());
			listView.setAdapter(adapter());
		}
	}

	@Override
	protected void initView(View view) {
		listView = (ListView) view.findViewById(R.id.newrain_list);
	}

	protected abstract void serviceConnected(AbsService service);

	protected abstract Class<?> service();

	protected abstract MyBaseAdapter adapter();

	protected abstract String intentExtra();

	protected abstract String intentAction();

	protected abstract void serviceDisconneted();

	protected abstract void intentReceived(Object object);

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The bound service must return an AbsService.AbsBinder, or this cast throws.
			AbsService.AbsBinder mbinder = (AbsService.AbsBinder) binder;
			AbsService absService = mbinder.getService();

			serviceConnected(absService);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceDisconneted();
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra is read under the subclass's key and passed on as is, possibly null.
			intentReceived(intent.getSerializableExtra(intentExtra()));
		}
	};
}
