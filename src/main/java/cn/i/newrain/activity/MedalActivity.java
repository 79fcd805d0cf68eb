package cn.i.newrain.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cn.i.newrain.R;
import cn.i.newrain.bean.Medal;

/**
 * Shows the saved billboard page of a medal; its images are inlined already.
 */
public class MedalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// The sender must put the Medal under exactly this key; without it medal is null and the
		// next line throws.
		Medal medal = (Medal) getIntent().getSerializableExtra("MEDAL");
		setTitle(medal.getType() + " " + medal.getDate());
		((WebView) findViewById(R.id.webView)).loadUrl("file://" + medal.getLocalPath());
	}
}
