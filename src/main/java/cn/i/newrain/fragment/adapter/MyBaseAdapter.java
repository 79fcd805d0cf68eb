/*
 * Common base for the list adapters. It holds the backing list, a layout inflater, the app Config,
 * a weekday-name map built from the week array, the owning Activity and an optional Fragment, and
 * it provides openActivity for row taps.
 */
package cn.i.newrain.fragment.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import cn.i.newrain.R;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.globale.Define;
import cn.i.newrain.util.Config;
import cn.i.newrain.util.ResoueceUtil;

import java.util.List;
import java.util.Map;

public abstract class MyBaseAdapter extends BaseAdapter {

	/**
	 * The list is kept by reference, so removals made through it, as in the Mp3 delete dialog,
	 * change what getCount reports.
	 */
	protected List<?> listBeans;

	protected LayoutInflater inflater = null;

	protected Config config;

	protected Map<String, String> weekMap;

	protected Activity activity;

	protected Fragment fragment;

	public MyBaseAdapter(Activity activity, List<?> listBeans) {
		this.activity = activity;
		init(listBeans);
	}

	public MyBaseAdapter(Fragment fragment, List<?> listBeans) {
		// activity must be set before init, which reads resources and system services from it.
		activity = fragment.getActivity();
		this.fragment = fragment;
		init(listBeans);
	}

	private void init(List<?> listBeans) {
		this.listBeans = listBeans;
		weekMap = ResoueceUtil.getMap(activity.getResources(), R.array.week);

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			// If getInstance throws, the error is only printed and config stays null.
			config = Config.getInstance(activity.getApplication());
		} catch (NewRainException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return listBeans.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the bean, which is why subclasses read listBeans
		// directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected void openActivity(Intent intent) {
		activity.startActivity(intent);

		Define define = Define.getInstance(activity.getApplication());
		// Called after startActivity. When the adapter was built from an Activity, fragment is
		// null, so null is recorded.
		define.setLastFragment(fragment);
	}
}
