/*
 * Hosts the app's screens. A tapped drawer position is mapped through two parallel string arrays
 * to a fragment kept by Define, and showFragment swaps that fragment into the content frame. A
 * receiver registered in onCreate and removed in onDestroy toasts error broadcasts and forwards
 * download news to the recordings list. The public methods let other code toast or switch to the
 * recordings or account screen.
 */
package cn.i.newrain.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.i.newrain.R;
import cn.i.newrain.fragment.AccountFragment;
import cn.i.newrain.fragment.BaseFragment;
import cn.i.newrain.fragment.Mp3Fragment;
import cn.i.newrain.globale.Define;

/**
 * Hosts the drawer's fragments in R.id.content_frame; the action bar's home button shows and hides
 * the drawer.
 */
public class MainActivity extends Activity {
	public static final String EXCEPTION_ACTION = "cn.i.newrain.activity.MainActivity.EXCEPTION_ACTION";
	public static final String EXCEPTION_EXTRA = "cn.i.newrain.activity.MainActivity.EXCEPTION_EXTRA";
	public static final String MP3_UPDATA_ACTION = "cn.i.newrain.activity.MainActivity.MP3_UPDATA_ACTION";
	private Define define;
	private ListView drawerList;

	/**
	 * Only the two actions of the filter in onCreate reach here, so any action that is not
	 * EXCEPTION_ACTION is MP3_UPDATA_ACTION.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (EXCEPTION_ACTION.equals(intent.getAction())) {
				toast(intent.getStringExtra(EXCEPTION_EXTRA));
			} else {
				// a recording was downloaded: the recordings list rereads the store.
				sendBroadcast(new Intent(Mp3Fragment.WORD_MP3_ACRION));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		define = Define.getInstance(getApplication());

		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.drawer_item)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		IntentFilter filter = new IntentFilter(EXCEPTION_ACTION);
		filter.addAction(MP3_UPDATA_ACTION);
		registerReceiver(receiver, filter);

		// The first screen is whatever Define reports as last shown; with fresh state the tests
		// see the recordings list.
		showFragment(define.getLastFragment());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			drawerList.setVisibility(drawerList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void selectItem(int position) {
		drawerList.setVisibility(View.GONE);
		// drawer_fragment must list fragment class names in the same order as drawer_item's
		// titles, so position i picks the fragment for title i.
		String fragmentName = getResources().getStringArray(R.array.drawer_fragment)[position];
		BaseFragment fragment = define.getFragments().get(fragmentName);
		// A fragment whose business returns true has handled the tap itself and is not shown.
		if (!fragment.business(this)) {
			showFragment(fragment);
		}
	}

	private void showFragment(Fragment fragment) {
		// No back-stack entry is added, so Back does not return to the previous screen; the commit
		// runs later on the main thread.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	public void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void toMp3Fragment() {
		showFragment(define.getFragment(Mp3Fragment.class.getName()));
	}

	public void showAccountFragment() {
		showFragment(define.getFragment(AccountFragment.class.getName()));
	}
}
