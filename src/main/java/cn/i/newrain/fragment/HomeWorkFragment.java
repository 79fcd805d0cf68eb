/*
 * Home work list screen built on AbsWithServiceFragment. It binds HomeWorkService and reads the
 * service's list when it connects. It replaces that list whenever a WORD_WORK_ACRION broadcast
 * brings a new one. The latest list is kept in homeWorks, so onResume and every new adapter show
 * it.
 */
package cn.i.newrain.fragment;

import android.os.Bundle;
import android.util.Log;

import cn.i.newrain.R;
import cn.i.newrain.bean.HomeWork;
import cn.i.newrain.fragment.adapter.HomeWorkAdapter;
import cn.i.newrain.fragment.adapter.MyBaseAdapter;
import cn.i.newrain.service.AbsService;
import cn.i.newrain.service.HomeWorkService;

import java.util.List;

public class HomeWorkFragment extends AbsWithServiceFragment {
	private static final String TAG = "HomeWorkFragment";
	/**
	 * Action and extra key that any sender must use to deliver a new list to this screen.
	 */
	public static final String WORD_WORK_ACRION = "WordWorkFragment.WORD_WORK_ACRION";
	public static final String WORD_WORK_ACRION_EXTRA = "WordWorkFragment.workwords";

	private HomeWorkService homeWorkService;
	private List<HomeWork> homeWorks;

	@Override
	protected int fragmentLayout() {
		return R.layout.list_layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String intentAction() {
		return WORD_WORK_ACRION;
	}

	@Override
	protected void serviceDisconneted() {
		homeWorkService = null;
	}

	@Override
	protected void intentReceived(Object object) {
		// Unchecked cast: the extra must be a serialized List of HomeWork.
		homeWorks = (List<HomeWork>) object;
		Log.i(TAG, "onReceive HomeWork" + homeWorks);
		showListSample(homeWorks);
	}

	@Override
	protected String intentExtra() {
		return WORD_WORK_ACRION_EXTRA;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the last list kept; while it is still null nothing is drawn.
		showListSample(homeWorks);
	}

	@Override
	protected void serviceConnected(AbsService service) {
		// 得到service.
		homeWorkService = (HomeWorkService) service;

		// 首次拿不到就是null
		homeWorks = homeWorkService.howeWorks();

		showListSample(homeWorks);
	}

	@Override
	protected Class<?> service() {
		return HomeWorkService.class;
	}

	@Override
	protected MyBaseAdapter adapter() {
		// Built over whatever homeWorks holds at the moment showListSample asks for it.
		return new HomeWorkAdapter(this, homeWorks);
	}
}
