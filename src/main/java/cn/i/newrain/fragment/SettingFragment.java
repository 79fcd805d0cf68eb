/*
 * Edits stored settings: login name and password, a reason chosen from R.array.reason, and whether
 * downloads use Wi-Fi only. onCreate obtains the Config, and each onResume finds the widgets in
 * the activity's view tree, fills them from Config and attaches listeners. The checkbox and
 * spinner write to Config at once, while name and password are written only when OK is pressed.
 * Both OK and Cancel return to the MP3 screen through MainActivity.
 */
package cn.i.newrain.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import cn.i.newrain.R;
import cn.i.newrain.activity.MainActivity;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.util.Config;

public class SettingFragment extends BaseFragment{
	public static final String Alarm_type = "Alarm_type";
	private EditText userName;
	private EditText password;
	private MainActivity mainActivity;
	private Config config;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity)getActivity();
		try {
			config = Config.getInstance(mainActivity.getApplication());
		} catch (NewRainException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		initButtonObject();
		initReasonSpiner();
		// Views are looked up through the activity, so this works only while the fragment's layout
		// is attached to the activity's window.
		Button buttonOk = (Button) mainActivity.findViewById(R.id.buttonOk);
		showValue2Text();
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeText2File();
			}
			private void writeText2File() {
				String uname = userName.getText().toString();
				config.setLoginUserName(uname);
				config.setPassword(password.getText().toString());
				mainActivity.toast(mainActivity.getResources().getString(R.string.writeConfigOk));
				// notifyAll must be called while holding config's monitor; it wakes any thread
				// waiting on config so that thread can read the new credentials.
				synchronized (config) {
					config.notifyAll();
				}
				mainActivity.toMp3Fragment();
			}
		});
		Button buttonCanel = (Button)mainActivity.findViewById(R.id.buttonCancel);
		buttonCanel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mainActivity.toMp3Fragment();
			}
		});
		CheckBox checkBox = (CheckBox) mainActivity.findViewById(R.id.wifi_sett_checkbox);
		// The checked state is restored before the listener is attached, so restoring it neither
		// writes Config nor shows a toast.
		checkBox.setChecked(config.getUpdataWifiOnly());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				config.setUpdataWifi(isChecked);
				if(isChecked){
					mainActivity.toast(getResources().getString(R.string.download_wifi));
				}else{
					mainActivity.toast(getResources().getString(R.string.download_all));
				}
			}
		});
	}
	private void initReasonSpiner(){
		Spinner reasonSpinner = (Spinner) mainActivity.findViewById(R.id.reason_select);
		String[] reason = mainActivity.getResources().getStringArray(R.array.reason);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, reason);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(adapter);
		reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The index is stored as a string and read back as an int through getConfigReason,
				// which the loop below compares.
				config.setConfigReason(String.valueOf(position));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		reasonSpinner.setVisibility(View.VISIBLE);
		// Selects the stored index; a value outside 0 to length-1 matches no item and leaves the
		// spinner's current selection unchanged.
		for(int i = 0; i < reason.length; i++){
			if(i == config.getConfigReason()){
				reasonSpinner.setSelection(i);
			}
		}
	}
	
	private void initButtonObject() {
		userName = (EditText) mainActivity.findViewById(R.id.userName);
		password = (EditText) mainActivity.findViewById(R.id.password);
	}
	private void showValue2Text() {
		userName.setText(config.getLoginUserName());
		password.setText(config.getPassword());
	}
	@Override
	protected int fragmentLayout() {
		return R.layout.fragment_setting;
	}
}
