/*
 * Learning status list screen built on AbsWithServiceFragment. When LearnStatusService connects,
 * it calls updataLearnStatus and then reads getLearnStatus. A LEARN_ACTION broadcast can also
 * replace the list later. The latest list stays in learnStatus, so onResume and every new adapter
 * use it.
 */
package cn.i.newrain.fragment;

import android.os.Bundle;
import android.util.Log;

import cn.i.newrain.R;
import cn.i.newrain.bean.LearnStatus;
import cn.i.newrain.fragment.adapter.LearnStatusFragmentAdapter;
import cn.i.newrain.fragment.adapter.MyBaseAdapter;
import cn.i.newrain.service.AbsService;
import cn.i.newrain.service.LearnStatusService;

import java.util.List;

public class LearnStatusFragment extends AbsWithServiceFragment {
	/**
	 * Action and extra key that any sender must use to deliver a new list to this screen.
	 */
	public static final String LEARN_ACTION = "LearnStatusFragment.action";
	public static final String LEARN_ACTION_EXTRA = "LearnStatusFragment.learns";
	private static final String TAG = "LearnStatusFragment";
	private List<LearnStatus> learnStatus;
	private LearnStatusService statusService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the last list kept; while it is still null nothing is drawn.
		showListSample(learnStatus);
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
	protected String intentAction() {
		return LEARN_ACTION;
	}

	@Override
	protected void serviceDisconneted() {
		statusService = null;
	}

	@Override
	protected void intentReceived(Object object) {
		// Unchecked cast: the extra must be a serialized List of LearnStatus.
		learnStatus = (List<LearnStatus>) object;
		Log.i(TAG, "onReceive learnStatus" + learnStatus);
		showListSample(learnStatus);
	}

	@Override
	protected String intentExtra() {
		return LEARN_ACTION_EXTRA;
	}

	@Override
	protected void serviceConnected(AbsService service) {
		statusService = (LearnStatusService) service;

		// updataLearnStatus is called before the list is read, so the read comes after that call;
		// a null result just leaves the list view empty.
		statusService.updataLearnStatus();
		learnStatus = statusService.getLearnStatus();
		showListSample(learnStatus);
	}

	@Override
	protected Class<?> service() {
		return LearnStatusService.class;
	}

	@Override
	protected MyBaseAdapter adapter() {
		// Built over whatever learnStatus holds at the moment showListSample asks for it.
		return new LearnStatusFragmentAdapter(this, learnStatus);
	}
}
