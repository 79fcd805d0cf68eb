/*
 * Fills each homework list row from the HomeWork at its position: a 1-based ordinal, the teacher
 * name with a suffix, the date text and a weekday name looked up in weekMap from TimeUtil.getWeek.
 * Tapping a row opens HomeWorkActivity with that HomeWork as an extra, through openActivity, which
 * also records the owning fragment.
 */
package cn.i.newrain.fragment.adapter;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.i.newrain.R;
import cn.i.newrain.activity.HomeWorkActivity;
import cn.i.newrain.bean.HomeWork;
import cn.i.newrain.util.TimeUtil;

import java.text.ParseException;
import java.util.List;

public class HomeWorkAdapter extends MyBaseAdapter {

	public HomeWorkAdapter(Fragment fragment, List<?> listBeans) {
		super(fragment, listBeans);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Recycled rows keep their inflated layout, and the views are looked up again on every
		// bind, so each field below must be set on every call or an earlier item's data would
		// show.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_work_list_row, null);
		}

		TextView hwSort = (TextView) convertView.findViewById(R.id.home_work_sort);
		TextView hwDate = (TextView) convertView.findViewById(R.id.home_work_date);
		TextView teacher = (TextView) convertView.findViewById(R.id.home_work_teacher);
		TextView heWeek = (TextView) convertView.findViewById(R.id.home_work_week);

		// The ordinal is position plus one, so the first row shows 1.
		hwSort.setText(String.valueOf(position + 1));

		HomeWork homeWork = (HomeWork) listBeans.get(position);
		teacher.setText(homeWork.getTeacher() + "老师");
		String time = homeWork.getDate();
		hwDate.setText(time);
		try {
			// Dates here use the YYYY_MM_DD format; after a ParseException the row shows the date
			// text, set above, with no week.
			int week = TimeUtil.getWeek(time, TimeUtil.FormatEnum.YYYY_MM_DD);
			String text = weekMap.get(String.valueOf(week));

			heWeek.setText(text);

		} catch (ParseException e) {
			e.printStackTrace();
			heWeek.setText("");
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is final and captured here, and the item is read again from listBeans
				// when the row is tapped.
				Intent intent = new Intent(activity, HomeWorkActivity.class);
				intent.setAction("HomeWorkActivity.HOME_WORK_ACTION");
				intent.putExtra("HomeWorkActivity.HOME_WORKS", (HomeWork) listBeans.get(position));
				openActivity(intent);
			}

		});
		return convertView;
	}
}
