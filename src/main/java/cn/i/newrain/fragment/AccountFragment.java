/*
 * Account and recharge screen. It shows the logged-in user name and loads the remaining balance in
 * months in the background. The user picks 1 to 12 months, and the price appears as a currency
 * string. Tapping recharge parses that string back to an integer amount and posts an Order as JSON
 * in PaymentTask. The reply is used as the charge to start the payment activity. The click
 * listener is removed while a payment runs and restored in onActivityResult, which turns the
 * result extras into dialogs or starts installing the bundled payment plugin.
 */
package cn.i.newrain.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.i.newrain.R;
import cn.i.newrain.activity.MainActivity;
import cn.i.newrain.bean.Order;
import cn.i.newrain.bean.Student;
import cn.i.newrain.util.AndroidUtil;
import cn.i.newrain.util.FileUtil;
import cn.i.newrain.util.HttpClientUtil;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AccountFragment extends BaseFragment {
	private static final String TAG = "AccountFragment";
	/**
	 * Suffix added to month counts, both in the picker labels and in the balance text.
	 */
	public static final String MONTH = " 个月";
	/**
	 * Class name of the payment activity, resolved inside this app's own package; it also prefixes
	 * the charge extra key.
	 */
	public static final String COM_PINGPLUSPLUS_ANDROID_PAYMENT_ACTIVITY = "com.pingplusplus.android.PaymentActivity";
	/**
	 * Package name looked up through PackageManager to decide whether the payment plugin is
	 * installed.
	 */
	public static final String COM_UNIONPAY_UPPAY = "com.unionpay.uppay";
	private static final String CHANNEL_UPMP = "upmp";
	private String currentAmount = "";
	private TextView amountTextView = null;
	private Button buttonRecharge;
	private View.OnClickListener onClickListener;

	/**
	 * Sends one Order to the pay URL off the main thread and, when a reply comes back, starts the
	 * payment activity with it.
	 */
	class PaymentTask extends AsyncTask<Order, Void, String> {
		private static final String TAG = "PaymentTask";

		@Override
		protected void onPreExecute() {
			// Drops the click listener so a second tap can't start another payment;
			// onActivityResult puts it back.
			buttonRecharge.setOnClickListener(null);
		}

		@Override
		protected String doInBackground(Order... order) {
			String response = null;
			Gson gson = new Gson();

			// Only the first Order passed to execute is serialized.
			String payJson = gson.toJson(order[0]);
			Log.i(TAG, payJson);

			try {
				// Any exception leaves response null, which onPostExecute reports as a server
				// error.
				response = postJson(getResources().getString(R.string.pay_url),
						payJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void onPostExecute(String response) {
			// A null response means the request failed, so no payment activity is started.
			if (response == null) {
				toast(getResources().getString(R.string.serverError));
			} else {
				Log.i("charge", response);
				Intent intent = new Intent();
				String packageName = getActivity().getPackageName();
				ComponentName componentName = new ComponentName(packageName,
						COM_PINGPLUSPLUS_ANDROID_PAYMENT_ACTIVITY);
				intent.setComponent(componentName);
				// The raw server reply is passed on as the charge, under the activity class name
				// plus ".CHARGE".
				intent.putExtra(COM_PINGPLUSPLUS_ANDROID_PAYMENT_ACTIVITY
						+ ".CHARGE", response);
				startActivityForResult(intent, REQUEST_CODE_PAYMENT);
			}
		}
	};

	private TextView banlance;

	/**
	 * Blocking POST of the JSON with a UTF-8 JSON content type, through a new OkHttpClient,
	 * returning the body as a string. It is called only from doInBackground. On IOException it
	 * broadcasts a server error and returns null.
	 */
	private String postJson(String url, String json) {
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		RequestBody body = RequestBody.create(JSON, json);

		Request request = new Request.Builder().url(url).post(body).build();

		OkHttpClient client = new OkHttpClient();
		String response = null;
		try {
			response = client.newCall(request).execute().body().string();
		} catch (IOException e) {
			toast(getResources().getString(R.string.serverError));
		}

		return response;
	}

	/**
	 * Gets the balance by posting the login user name under the auth_key parameter to the balance
	 * URL.
	 */
	class BalanceTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "BalanceTask";

		@Override
		protected Integer doInBackground(Void... params) {
			HttpClientUtil clientUtil = new HttpClientUtil();
			Map<String, String> params2 = new HashMap<String, String>();
			params2.put(getResources().getString(R.string.auth_key),
					config.getLoginUserName());
			String post = null;
			Integer response = 0;
			try {
				post = clientUtil.post(
						getResources().getString(R.string.balance_url), params2);
				Log.i(TAG, post);
				Gson gson = new Gson();
				// The reply is parsed as a Student, and its getLongTime value becomes the result;
				// any exception leaves the result at 0.
				Student student = gson.fromJson(post, Student.class);
				response = student.getLongTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void onPostExecute(Integer response) {
			// Example: a result of 5 shows 5 followed by the MONTH suffix; a failed lookup shows
			// 0.
			banlance.setText(response + MONTH);
		}
	};

	@SuppressLint("WrongViewCast")
	@Override
	protected void initView(View view) {
		showUserInfo(view);
		showMonthChose(view);
		showUniopayButtion(view);

		// show pay info.
		buttonRecharge = (Button) view.findViewById(R.id.buttonRecharge);
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The amount is read back from the view text, so it must still be in the format
				// showPayInfo wrote.
				amountTextView = (TextView) view.getRootView().findViewById(
						R.id.amountTxtView);
				String amount = amountTextView.getText().toString();
				if (!amount.equals("")) {
					// Builds a character class of the currency symbol, comma, space, whitespace
					// and dot, then strips them all. Example: a price shown as the symbol and
					// 30.00 becomes "3000", the price in hundredths.
					String match = String.format("[%s, \\s.]",
							NumberFormat.getCurrencyInstance(Locale.CHINA)
									.getCurrency()
									.getSymbol(Locale.CHINA));
					String replaceAll = amount.replaceAll(match, "");
					amount = new BigDecimal(replaceAll).toString();

					Order order = new Order();
					order.setAmount(Integer.parseInt(amount));
					order.setStudentName(config.getLoginUserName());
					order.setClientIp("127.0.0.1");
					order.setSubject("示例课程服务费用");
					order.setBody("示例课程服务费用");
					order.setChannel(CHANNEL_UPMP);
					// A new task is made for each click, since an AsyncTask can run only once.
					new PaymentTask().execute(order);
				}
			}
		};
		buttonRecharge.setOnClickListener(onClickListener);
	}

	/**
	 * Relabels the recharge button only when the plugin is missing; what a click does stays the
	 * same.
	 */
	private void showUniopayButtion(View view) {
		if (!isUnionpayInstalled()) {
			Button button = (Button) view.findViewById(R.id.buttonRecharge);
			button.setText(getResources().getString(
					R.string.install_unionpay_service));
		}
	}

	private void showMonthChose(View view) {
		NumberPicker mNumberPicker = (NumberPicker) view
				.findViewById(R.id.show_num_picker);
		mNumberPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {
						showPayInfo((TextView) picker.getRootView()
								.findViewById(R.id.amountInfo),
								(TextView) picker.getRootView().findViewById(
										R.id.amountTxtView), newVal);
					}
				});
		mNumberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {

			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {
			}
		});
		int max = 12;
		int min = 1;
		mNumberPicker.setMaxValue(max);
		mNumberPicker.setMinValue(min);
		mNumberPicker.setValue(max);
		// There must be max - min + 1 = 12 labels; index 0 labels value 1, so idx 11 reads 12 plus
		// MONTH.
		String[] months = new String[max];
		for (int idx = 0; idx < max; idx++) {
			months[idx] = (idx + 1) + MONTH;
		}
		mNumberPicker.setDisplayedValues(months);

		// NumberPicker.setValue does not notify the change listener, so the price for the starting
		// value of 12 is drawn here directly.
		showPayInfo((TextView) view.findViewById(R.id.amountInfo),
				(TextView) view.findViewById(R.id.amountTxtView), max);
	}

	/**
	 * Computes the price in hundredths, formats it as currency for Locale.CHINA into
	 * amountTextView and keeps it in currentAmount.
	 */
	private void showPayInfo(TextView amountView, TextView amountTextView,
			int num) {
		// charged months are capped at 10
		int month = num > 10 ? 10 : num;
		int amountPerMonth = 3;
		// Example: num 12 is capped to 10, 10 * 3 * 100 = 3000, shown as 30.00; num 4 gives 1200,
		// shown as 12.00.
		double amount = month * amountPerMonth * 100;

		String format = NumberFormat.getCurrencyInstance(Locale.CHINA).format(
				amount / 100);
		currentAmount = format;
		amountTextView.setText(format);

		// The label uses the picked num, not the capped month, so picking 12 reads 12 while the
		// price covers 10.
		amountView
				.setText(getResources().getString(R.string.amountInfo) + num
						+ "个月，需要支付");
	}

	private void showUserInfo(View view) {
		// check balance.
		banlance = (TextView) view.findViewById(R.id.balance);
		BalanceTask balanceTask = new BalanceTask();
		balanceTask.execute();

		// welcome
		TextView userName = (TextView) view.findViewById(R.id.userName);
		// config is filled by BaseFragment.onCreate, which runs before the view is created.
		userName.setText(config.getLoginUserName());
	}

	@Override
	protected int fragmentLayout() {
		return R.layout.fragment_account;
	}

	/**
	 * only for this fragment ,it deal request code
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is restored first, for any result, which ends the lock set in
		// PaymentTask.onPreExecute.
		buttonRecharge.setOnClickListener(onClickListener);
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				// The payment activity reports through the pay_result, error_msg and extra_msg
				// extras. An empty error_msg means no error, and pay_result then tells whether the
				// payment succeeded.
				String result = data.getExtras().getString("pay_result");
				String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
				String extraMsg = data.getExtras().getString("extra_msg");
				Log.i(TAG, "errorMsg is " + errorMsg);
				Log.i(TAG, "extraMsg is " + extraMsg);
				if ("".equals(errorMsg)) {// 正常处理,
					if ("success".equals(result)) {// 支付成功
						showMsg("您已完成支付", "", "");
					} else {
						showMsg(result, "", "");
					}
				} else if ("unionpay_plugin_not_found".equals(errorMsg)) {// 走的是银联
					unionpayPluginInstall();
				} else if ("user_cancelled".equals(errorMsg)) {
					showMsg("01:您已取消付款", "", "");
					// The host activity must be MainActivity, or this cast throws.
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.showAccountFragment();
				} else if ("channel_returns_fail".equals(errorMsg)) {
					showMsg("银联支付失败,请确认你的银行卡正常", "", "");
				} else {
					showMsg(errorMsg, "", "");
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				showMsg("02:您已取消付款", "", "");
			}
		}
	}

	/**
	 * Joins the title with msg1 and msg2 on new lines, skipping empty parts, and shows the text in
	 * a one-button dialog; msg1 and msg2 must not be null because their length is read.
	 */
	public void showMsg(String title, String msg1, String msg2) {
		String str = title;
		if (msg1.length() != 0) {
			str += "\n" + msg1;
		}
		if (msg2.length() != 0) {
			str += "\n" + msg2;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(str);
		builder.setTitle("提示");
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	public static final String UPPAY_PLUGIN_EX_PRO3_0_APK = "UPPayPluginExPro3.0.apk";

	/**
	 * If the plugin is missing, copies the bundled APK from the assets to the app directory and
	 * opens it with the package-archive MIME type, so the system installer handles it.
	 */
	private void unionpayPluginInstall() {
		if (!isUnionpayInstalled()) {
			Log.i(TAG, COM_UNIONPAY_UPPAY + " 没有安装");
			// 复制安装包
			String dis = AndroidUtil.getAppDir() + UPPAY_PLUGIN_EX_PRO3_0_APK;
			FileUtil.cpFromAsset(getActivity(), UPPAY_PLUGIN_EX_PRO3_0_APK,
					dis);
			// 安装
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File upayApk = new File(dis);
			intent.setDataAndType(Uri.fromFile(upayApk),
					"application/vnd.android.package-archive");
			startActivity(intent);
		} else {
			Log.i(TAG, COM_UNIONPAY_UPPAY + " 已经安装");
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * leaves installed false.
	 */
	private boolean isUnionpayInstalled() {
		boolean installed = false;
		try {
			getActivity().getPackageManager()
					.getPackageInfo(COM_UNIONPAY_UPPAY, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, COM_UNIONPAY_UPPAY + " pakage not found");
		}
		return installed;
	}
}
