/*
 * Shows one saved homework page: the HomeWork extra sets the title to teacher and date, and its
 * local path is loaded into the WebView.
 */
package cn.i.newrain.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cn.i.newrain.R;
import cn.i.newrain.bean.HomeWork;

/**
 * Shows the saved page of a homework; its images are inlined already.
 */
public class HomeWorkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// Without this extra the bean is null and the next line throws.
		HomeWork homeWork = (HomeWork) getIntent().getSerializableExtra("HomeWorkActivity.HOME_WORKS");
		setTitle(homeWork.getTeacher() + " " + homeWork.getDate());
		((WebView) findViewById(R.id.webView)).loadUrl("file://" + homeWork.getLocalPath());
	}
}
