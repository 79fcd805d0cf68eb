/*
 * Drives MainActivity through its drawer. Each test starts the activity, opens a screen by drawer
 * position and checks the views, the stored Config, toasts, dialogs or started intents. Position 5
 * is account, 6 is settings and 7 is about; the account tests run against the app server.
 */
package cn.i.newrain.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import cn.i.newrain.AppTestBase;
import cn.i.newrain.R;
import cn.i.newrain.fragment.AccountFragment;
import cn.i.newrain.fragment.Mp3Fragment;
import cn.i.newrain.stub.Host;
import cn.i.newrain.util.AndroidUtil;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {

	@Test
	public void opensOnRecordingsAndEachDrawerItemShowsItsScreen() {
		MainActivity activity = startMain();
		// With fresh singletons the first screen is the recordings list, titled by its drawer
		// entry.
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Mp3Fragment);
		assertEquals("课程录音", activity.getActionBar().getTitle());

		String[] titles = activity.getResources().getStringArray(R.array.drawer_item);
		String[] fragments = activity.getResources().getStringArray(R.array.drawer_fragment);
		// the last item, exit, ends the process
		for (int i = titles.length - 2; i >= 0; i--) {
			openDrawerItem(activity, i);
			// Each drawer_fragment entry is compared with the shown fragment's class name, and
			// each title with the action bar's title.
			assertEquals(fragments[i],
					activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass().getName());
			assertEquals(titles[i], activity.getActionBar().getTitle());
		}
	}

	@Test
	public void settingsShowAndStoreTheConfig() {
		// Set before start so the settings screen reads them when it is built; the stored reason
		// "2" selects spinner position 2.
		config.setLoginUserName("tom");
		config.setConfigReason("2");
		MainActivity activity = startMain();
		openDrawerItem(activity, 6);
		EditText userName = (EditText) activity.findViewById(R.id.userName);
		EditText password = (EditText) activity.findViewById(R.id.password);
		Spinner reason = (Spinner) activity.findViewById(R.id.reason_select);
		CheckBox wifi = (CheckBox) activity.findViewById(R.id.wifi_sett_checkbox);
		assertEquals("tom", userName.getText().toString());
		assertEquals(2, reason.getSelectedItemPosition());
		assertFalse(wifi.isChecked());

		// The checkbox stores its value and toasts at once, without the save button.
		wifi.performClick();
		assertTrue(config.getUpdataWifiOnly());
		assertTrue(ShadowToast.showedToast("仅在WIFI下下载课程录音"));
		reason.setSelection(1);
		// The spinner's selection reaches its listener only through the looper, hence the idle
		// before the config is read.
		idle();
		assertEquals(1, config.getConfigReason());

		userName.setText("amy");
		password.setText("secret");
		((Button) activity.findViewById(R.id.buttonOk)).performClick();
		// Saving stores the typed name and password, toasts and returns to the recordings screen.
		idle();
		assertEquals("amy", config.getLoginUserName());
		assertEquals("secret", config.getPassword());
		assertTrue(ShadowToast.showedToast("设置已保存"));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Mp3Fragment);
	}

	@Test
	public void accountShowsBalanceAndPriceAndRechargeEndsUnpaid() throws Exception {
		startAppServer();
		config.setLoginUserName("tom");
		MainActivity activity = startMain();
		openDrawerItem(activity, 5);
		TextView balance = (TextView) activity.findViewById(R.id.balance);
		// The balance comes from the app server on another thread, so the test waits for non-empty
		// text.
		waitFor(() -> balance.getText().length() > 0);
		assertEquals("tom", ((TextView) activity.findViewById(R.id.userName)).getText().toString());
		assertEquals("0 个月", balance.getText().toString());

		TextView amount = (TextView) activity.findViewById(R.id.amountTxtView);
		TextView amountInfo = (TextView) activity.findViewById(R.id.amountInfo);
		// Twelve months are preselected and priced ¥30.00, that is 3000 fen.
		assertEquals("¥30.00", amount.getText().toString());
		assertEquals("您选择购买12个月，需要支付", amountInfo.getText().toString());
		NumberPicker picker = (NumberPicker) activity.findViewById(R.id.show_num_picker);
		// NumberPicker offers no getter for its listener, so it is read by reflection and called
		// with old and new values: 12 to 3 months shows ¥9.00, and 3 to 11 shows ¥30.00 again.
		NumberPicker.OnValueChangeListener listener = ReflectionHelpers.getField(picker, "mOnValueChangeListener");
		listener.onValueChange(picker, 12, 3);
		assertEquals("¥9.00", amount.getText().toString());
		listener.onValueChange(picker, 3, 11);
		assertEquals("¥30.00", amount.getText().toString());

		Button recharge = (Button) activity.findViewById(R.id.buttonRecharge);
		assertEquals("安装银联支付服务并充值", recharge.getText().toString());
		recharge.performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent pay = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// The pay intent carries the charge JSON; its amount of 3000 fen matches the ¥30.00 shown.
		assertTrue(pay.getStringExtra(AccountFragment.COM_PINGPLUSPLUS_ANDROID_PAYMENT_ACTIVITY + ".CHARGE")
				.contains("\"amount\":3000"));
		Host.returnResult(activity);

		// After the result, the pay plugin apk is written to the app folder and an ACTION_VIEW
		// install intent for it is started.
		File plugin = new File(AndroidUtil.getAppDir() + AccountFragment.UPPAY_PLUGIN_EX_PRO3_0_APK);
		assertTrue(plugin.isFile());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(plugin.getPath(), install.getData().getPath());
	}

	@Test
	public void userCancelledPaymentShowsItsMessage() throws Exception {
		startAppServer();
		MainActivity activity = startMain();
		openDrawerItem(activity, 5);
		AccountFragment account = (AccountFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		// Called directly with request code 1: a cancel result shows the coded cancel message and
		// a success result shows the completion message, each in an alert dialog.
		account.onActivityResult(1, android.app.Activity.RESULT_OK,
				new Intent().putExtra("pay_result", "cancel").putExtra("error_msg", "user_cancelled"));
		idle();
		assertEquals("01:您已取消付款",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		account.onActivityResult(1, android.app.Activity.RESULT_OK,
				new Intent().putExtra("pay_result", "success").putExtra("error_msg", ""));
		assertEquals("您已完成支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aboutLoadsTheAboutPage() {
		MainActivity activity = startMain();
		openDrawerItem(activity, 7);
		WebView webView = (WebView) activity.findViewById(R.id.aboutWebView);
		// The about screen loads its page from the app's assets.
		assertEquals("file:///android_asset/about.html", shadowOf(webView).getLastLoadedUrl());
	}
}
