/*
 * Lists recorded Mp3 files with their date, weekday and file name, and routes playback to the
 * Mp3Fragment found in the activity's content frame. A row tap calls play, and releasing the seek
 * bar calls seekMp3. After binding, the row is passed to changeStatus with its position. The
 * delete icon opens a confirmation dialog that removes the item from the shared list, stops it in
 * the fragment, deletes the local file and refreshes the list.
 */
package cn.i.newrain.fragment.adapter;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.i.newrain.R;
import cn.i.newrain.bean.Mp3;
import cn.i.newrain.fragment.Mp3Fragment;
import cn.i.newrain.util.Mp3DeleteUtil;
import cn.i.newrain.util.TimeUtil;

import java.text.ParseException;
import java.util.List;

public class Mp3ListAdapter extends MyBaseAdapter {

	public Mp3ListAdapter(Fragment fragment, List<?> listBeans) {
		super(fragment, listBeans);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mp3_list_row, null);
		}

		TextView mp3date = (TextView) convertView.findViewById(R.id.mp3date);
		TextView weekView = (TextView) convertView.findViewById(R.id.mp3Week);
		TextView mp3FileName = (TextView) convertView.findViewById(R.id.mp3FileName);
		SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
		// The seek bar is disabled on every bind, so a recycled row never keeps an enabled seek
		// bar from an earlier item.
		seekBar.setEnabled(false);

		// As in the medal rows, the ordinal stays only if the date fails to parse; on success it
		// is replaced by the formatted date.
		mp3date.setText(String.valueOf(position + 1));
		final Mp3 mp3 = (Mp3) listBeans.get(position);
		mp3FileName.setText(mp3.getFileName());

		ImageView delete = (ImageView) convertView.findViewById(R.id.toDelete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog(mp3, position);
			}
		});

		String time = mp3.getDate();
		try {
			String dateStr = TimeUtil.formatStringToDate(parent.getContext(), time,
					TimeUtil.FormatEnum.YYYYMMDD);

			int week = TimeUtil.getWeek(time, TimeUtil.FormatEnum.YYYYMMDD);
			String text = weekMap.get(String.valueOf(week));
			weekView.setText(text);

			mp3date.setText(dateStr);

		} catch (ParseException e) {
			e.printStackTrace();
			weekView.setText("");
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myFragment().play(position, v);
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the final position is sent, once the finger lifts; progress changes while
				// dragging are ignored.
				myFragment().seekMp3(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		// This runs last, so the fragment receives the row with every listener already attached.
		myFragment().changeStatus(convertView, position);

		return convertView;
	}

	private void dialog(final Mp3 mp3, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setMessage(activity.getString(R.string.dialogToDeleteMp3));

		builder.setTitle(activity.getString(R.string.dialogToDeleteMp3Title));

		builder.setPositiveButton(activity.getString(R.string.dialogToDEleteMp3Comform),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("i", "delete file" + mp3.getLocalPath());
						// The item is removed first, then the fragment is told to stop at the same
						// index and the file is deleted. notifyDataSetChanged rebinds the visible
						// rows, so their captured positions shift to match the shorter list.
						listBeans.remove(position);

						Mp3Fragment mp3Fragment = (Mp3Fragment) fragment;
						mp3Fragment.toStop(position);
						Mp3DeleteUtil.deleteFile(mp3.getLocalPath());

						notifyDataSetChanged();

						dialog.dismiss();
					}
				});

		builder.setNegativeButton(activity.getString(R.string.dialogToDeleteMp3Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * The fragment is looked up on each call rather than taken from the fragment field, so this
	 * returns whatever fragment is currently in content_frame, cast to Mp3Fragment.
	 */
	private Mp3Fragment myFragment() {
		return (Mp3Fragment) activity.getFragmentManager().findFragmentById(
				R.id.content_frame);
	}

}
