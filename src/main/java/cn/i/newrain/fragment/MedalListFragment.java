/*
 * Shows the medal list in the R.layout.list_layout list. The list is filled from MedalService once
 * the base class hands over the bound service, and again whenever a broadcast with MEDALS_ACTION
 * carries a new list under the MEDALS extra. The medals field is the shared state:
 * serviceConnected and intentReceived replace it, while onResume and adapter() read it. A resume
 * before either of those has run therefore passes the list as it stands, possibly null.
 */
package cn.i.newrain.fragment;

import android.os.Bundle;
import android.util.Log;

import cn.i.newrain.R;
import cn.i.newrain.bean.Medal;
import cn.i.newrain.fragment.adapter.MedalListAdapter;
import cn.i.newrain.fragment.adapter.MyBaseAdapter;
import cn.i.newrain.service.AbsService;
import cn.i.newrain.service.MedalService;

import java.util.List;

public class MedalListFragment extends AbsWithServiceFragment {
	private static final String TAG = "MedalListFragment";
	public static final String MEDALS_ACTION = "cn.i.newrain.fragment.MedalListFragment.MEDALS_ACTION";
	public static final String MEDALS = "cn.i.newrain.fragment.MedalListFragment.MEDALS";
	private MedalService medalService;
	private List<Medal> medals;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		showListSample(medals);
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int fragmentLayout() {
		return R.layout.list_layout;
	}
	@Override
	protected void serviceConnected(AbsService service) {
		medalService = (MedalService) service;
		// The update call comes before getMedals, so the list read next is taken after the service
		// has been asked to refresh.
		medalService.updataMedel();
		medals = medalService.getMedals();
		showListSample(medals);
	}
	@Override
	protected String intentAction() {
		return MEDALS_ACTION;
	}
	@Override
	protected String intentExtra() {
		return MEDALS;
	}
	@Override
	protected void intentReceived(Object object) {
		// The cast only checks that the extra is a List; element types are not checked until a
		// Medal is read from it.
		medals = (List<Medal>) object;
		Log.i(TAG,"onReceive medals"+medals);
		showListSample(medals);
	}
	@Override
	protected void serviceDisconneted() {
		medalService = null;
	}
	@Override
	protected Class<?> service() {
		return MedalService.class;
	}
	@Override
	protected MyBaseAdapter adapter() {
		return new MedalListAdapter(this, medals);
	}
}
