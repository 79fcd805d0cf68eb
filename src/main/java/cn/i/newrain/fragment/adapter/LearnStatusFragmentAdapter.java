/*
 * Binds LearnStatus rows: the duty and work check boxes, the user name, the answer, the date and
 * its weekday, then wires a row click. Two protected hooks let subclasses change behaviour.
 * userNameColor sets the name colour after the text is set. OnClick handles the tap and by default
 * opens LearnStatusActivity with the clicked item. LearnStatusActivityAdapter overrides both
 * hooks.
 */
package cn.i.newrain.fragment.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.i.newrain.R;
import cn.i.newrain.activity.LearnStatusActivity;
import cn.i.newrain.bean.LearnStatus;
import cn.i.newrain.util.TimeUtil;

import java.text.ParseException;
import java.util.List;

public class LearnStatusFragmentAdapter extends MyBaseAdapter {

	public LearnStatusFragmentAdapter(Activity activity, List<?> listBean) {
		super(activity, listBean);
	}

	public LearnStatusFragmentAdapter(Fragment fragment, List<?> learnStatus) {
		super(fragment, learnStatus);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.learn_status_list_row, null);
		}

		TextView learnDate = (TextView) convertView.findViewById(R.id.learn_date);
		TextView userName = (TextView) convertView.findViewById(R.id.learn_status_user_name);
		TextView learnWeek = (TextView) convertView.findViewById(R.id.learn_week);
		TextView answer = (TextView) convertView.findViewById(R.id.lerarn_status_hdwt);
		CheckBox duty = (CheckBox) convertView.findViewById(R.id.lerarn_status_duty);
		CheckBox work = (CheckBox) convertView.findViewById(R.id.lerarn_status_work);

		LearnStatus learnStatus = (LearnStatus) listBeans.get(position);
		// Both check boxes are set on every bind because a recycled row would otherwise keep the
		// previous item's state.
		duty.setChecked(learnStatus.isDuty());
		work.setChecked(learnStatus.isWork());

		userName.setText(learnStatus.getUserName());
		// Called after setText so an override can inspect the shown name; the base version always
		// resets the colour to white.
		userNameColor(userName, learnStatus);

		answer.setText(learnStatus.getAnswer());

		String time = learnStatus.getDate();
		learnDate.setText(time);
		try {

			// Dates here are parsed as YYYYMMDD, unlike the YYYY_MM_DD form used by the homework
			// and medal rows. A failed parse leaves the raw date and a blank weekday.
			int week = TimeUtil.getWeek(time, TimeUtil.FormatEnum.YYYYMMDD);
			String text = weekMap.get(String.valueOf(week));
			learnWeek.setText(text);

		} catch (ParseException e) {
			e.printStackTrace();
			learnWeek.setText("");
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delegates to the hook so a subclass can replace the tap action without changing
				// the row binding.
				OnClick(position);
			}
		});

		return convertView;
	}

	protected void userNameColor(TextView userName, LearnStatus learnStatus) {
		userName.setTextColor(Color.WHITE);
	}

	protected void OnClick(int position) {
		Intent intent = new Intent(activity, LearnStatusActivity.class);
		intent.setAction("LearnStatusActivity.LEARN_STATUS_ACTION");
		intent.putExtra("LearnStatusActivity.LEARN_STATUS", (LearnStatus) listBeans.get(position));
		openActivity(intent);
	}
}
