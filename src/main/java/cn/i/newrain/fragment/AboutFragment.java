/*
 * Shows the about screen by loading a web page into the WebView of the fragment_about layout.
 */
package cn.i.newrain.fragment;

import android.view.View;
import android.webkit.WebView;

import cn.i.newrain.R;

public class AboutFragment extends BaseFragment {
	@Override
	protected int fragmentLayout() {
		return R.layout.fragment_about;
	}

	@Override
	protected void initView(View view) {
		// About this app.
		WebView webView = (WebView) view.findViewById(R.id.aboutWebView);
		// The address comes from the about_url string resource, not from code.
		webView.loadUrl(getResources().getString(R.string.about_url));
	}

}
