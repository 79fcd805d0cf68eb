/*
 * Base for the app's screens. onCreate gets the shared Config and sets the action bar title.
 * onCreateView inflates the layout from fragmentLayout() and passes it to initView. Messages are
 * sent to the activity by broadcast instead of being shown here.
 */
package cn.i.newrain.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.i.newrain.activity.MainActivity;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.globale.Define;
import cn.i.newrain.util.Config;

public abstract class BaseFragment extends Fragment {
	protected Config config;

	protected abstract int fragmentLayout();

	/**
	 * Sends the message as a broadcast, under the exception action and extra key named after
	 * MainActivity, for whatever receiver is listening.
	 */
	public void toast(String e) {
		Intent intent = new Intent();
		intent.setAction("cn.i.newrain.activity.MainActivity.EXCEPTION_ACTION");
		intent.putExtra("cn.i.newrain.activity.MainActivity.EXCEPTION_EXTRA", e);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 补全config.
		try {
			config = Config.getInstance(getActivity().getApplication());
		} catch (NewRainException e) {
			e.printStackTrace();
		}

		setActionBarTitle();
	}

	private void setActionBarTitle() {
		// The title is looked up by the fragment's full class name, so moving or renaming a
		// subclass changes the title it gets.
		String fragmentName = getClass().getName();
		getActivity().getActionBar().setTitle(
				Define.getInstance(getActivity().getApplication())
						.findFragmentTitle(fragmentName));
	}

	/**
	 * Returns false by default; ExitFragment overrides it.
	 */
	public boolean business(MainActivity mainActivity) {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching it to the container, since the fragment manager adds the
		// returned view itself.
		View view = inflater.inflate(fragmentLayout(), container, false);
		initView(view);
		return view;
	}

	/**
	 * when fragment on create ,it call this function in onCreateView.
	 * 
	 * @param view
	 */
	protected void initView(View view) {
		// can override if subclass doesn't need.
	}
}
