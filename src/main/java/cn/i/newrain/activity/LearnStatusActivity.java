/*
 * Lists one day's learning status for the whole class. onCreate reads the tapped LearnStatus,
 * titles the screen with its date and binds LearnStatusService. Once bound, the connection fills
 * the list with the service's rows for that date. The binding lasts until onDestroy unbinds it.
 */
package cn.i.newrain.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ListView;

import cn.i.newrain.R;
import cn.i.newrain.bean.LearnStatus;
import cn.i.newrain.fragment.adapter.LearnStatusActivityAdapter;
import cn.i.newrain.service.AbsService;
import cn.i.newrain.service.LearnStatusService;

/**
 * Lists the whole class's learning status of the tapped row's day; the user's own rows are red.
 */
public class LearnStatusActivity extends Activity {
	/**
	 * Set in onCreate before binding, so it is ready when the connection callback runs later on
	 * the main thread.
	 */
	private LearnStatus learnStatus;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			LearnStatusService service = (LearnStatusService) ((AbsService.AbsBinder) binder).getService();
			ListView listView = (ListView) findViewById(R.id.newrain_list);
			listView.setAdapter(new LearnStatusActivityAdapter(LearnStatusActivity.this,
					service.getLearnStatus(learnStatus.getDate())));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		learnStatus = (LearnStatus) getIntent().getSerializableExtra("LearnStatusActivity.LEARN_STATUS");
		setTitle(learnStatus.getDate());
		// BIND_AUTO_CREATE creates the service if it is not running; the list stays empty until
		// onServiceConnected runs.
		bindService(new Intent(this, LearnStatusService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}
}
