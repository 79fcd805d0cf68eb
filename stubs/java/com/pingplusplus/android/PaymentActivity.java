package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the payment SDK's activity. It reads the charge and answers unpaid, as RESULT_OK
 * with pay_result, error_msg and extra_msg: "unionpay_plugin_not_found" when the charge's channel
 * is upmp and the UnionPay plugin (com.unionpay.uppay) is not installed, else "user_cancelled".
 */
public class PaymentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String error = "user_cancelled";
		try {
			JSONObject charge = new JSONObject(getIntent().getStringExtra(PaymentActivity.class.getName() + ".CHARGE"));
			if ("upmp".equals(charge.optString("channel"))) {
				getPackageManager().getPackageInfo("com.unionpay.uppay", 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
			error = "unionpay_plugin_not_found";
		} catch (JSONException e) {
			error = "invalid_charge";
		}
		Intent result = new Intent();
		// Always cancel here; the real SDK answers success once paid.
		result.putExtra("pay_result", "cancel");
		result.putExtra("error_msg", error);
		result.putExtra("extra_msg", "");
		setResult(RESULT_OK, result);
		finish();
	}
}
