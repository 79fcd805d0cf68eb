package cn.i.newrain.fragment.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import cn.i.newrain.bean.LearnStatus;

import java.util.List;

/**
 * Reuses the fragment adapter's rows but disables the tap action and marks the user's own rows in
 * red.
 */
public class LearnStatusActivityAdapter extends LearnStatusFragmentAdapter {

	public LearnStatusActivityAdapter(Activity activity, List<?> listBean) {
		super(activity, listBean);
	}

	@Override
	protected void OnClick(int position) {
	}

	@Override
	protected void userNameColor(TextView userName, LearnStatus learnStatus) {
		// Case-insensitive substring match against the configured English name; config must be
		// non-null here. A recycled row is reset to white first.
		super.userNameColor(userName, learnStatus);
		String name = learnStatus.getUserName();
		name = name.toLowerCase();
		String userEnglishName = config.getEnglishName().toLowerCase();
		if (name.indexOf(userEnglishName) >= 0) {
			userName.setTextColor(Color.RED);
		}
	}
}
