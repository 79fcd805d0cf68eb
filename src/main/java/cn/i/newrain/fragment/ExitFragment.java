/*
 * Ends the whole process with exit code 0 when its business hook runs, instead of showing a
 * screen.
 */
package cn.i.newrain.fragment;

import cn.i.newrain.activity.MainActivity;

public class ExitFragment extends BaseFragment {
	@Override
	public boolean business(MainActivity mainActivity) {
		System.exit(0);
		return true;
	}

	@Override
	protected int fragmentLayout() {
		return 0;// 需要不到.
	}
}
