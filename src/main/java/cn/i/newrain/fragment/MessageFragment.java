/*
 * Shows the R.layout.fragment_message layout with nothing beyond BaseFragment's behaviour.
 */
package cn.i.newrain.fragment;

import cn.i.newrain.R;

public class MessageFragment extends BaseFragment {
	@Override
	protected int fragmentLayout() {
		return R.layout.fragment_message;
	}
}
