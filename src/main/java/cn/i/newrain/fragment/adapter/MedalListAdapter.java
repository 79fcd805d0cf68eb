/*
 * Shows the user's medals. Each row gets its medal type, the English name read from config, the
 * date and its weekday, and a tap opens MedalActivity with the Medal passed as an extra.
 */
package cn.i.newrain.fragment.adapter;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.i.newrain.R;
import cn.i.newrain.activity.MedalActivity;
import cn.i.newrain.bean.Medal;
import cn.i.newrain.util.TimeUtil;

import java.text.ParseException;
import java.util.List;

public class MedalListAdapter extends MyBaseAdapter {

	private CharSequence englishName;

	public MedalListAdapter(Fragment fragment, List<?> listBeans) {
		super(fragment, listBeans);
		// Read once here, so every row shows the same name, and later config changes do not appear
		// until a new adapter is built.
		englishName = config.getEnglishName();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.medal_list_row, null);
		}

		TextView medalDate = (TextView) convertView.findViewById(R.id.medal_date);
		TextView medalUserName = (TextView) convertView.findViewById(R.id.medal_username);
		TextView medalWeek = (TextView) convertView.findViewById(R.id.medal_week);
		TextView medalType = (TextView) convertView.findViewById(R.id.medal_type);

		// This is a placeholder ordinal that is replaced by the date only when the parse succeeds.
		// A date that fails to parse leaves the row showing, for example, 3 for the third item.
		medalDate.setText(String.valueOf(position + 1));
		Medal medal = (Medal) listBeans.get(position);
		medalType.setText(medal.getType().toString());

		medalUserName.setText(englishName);

		String time = medal.getDate();
		try {
			int week = TimeUtil.getWeek(time, TimeUtil.FormatEnum.YYYY_MM_DD);
			String text = weekMap.get(String.valueOf(week));

			medalWeek.setText(text);

			medalDate.setText(time);

		} catch (ParseException e) {
			e.printStackTrace();
			medalWeek.setText("");
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MedalActivity.class);
				intent.setAction("MEDAL_ACTION");
				intent.putExtra("MEDAL", (Medal) listBeans.get(position));
				openActivity(intent);
			}

		});

		return convertView;
	}
}
