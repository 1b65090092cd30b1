/*
 * Shows one of two HTML pages bundled in the app's assets inside a WebView, with a matching title.
 * The page is chosen by the "from" intent extra. The back button finishes the activity.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melreza.askprice.R;

/**
 * 关于我们 / 用户协议，页面随应用打包在 assets 里。
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {
	private TextView btnBack, title;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		webView = (WebView) findViewById(R.id.webview);
		// Putting the constant first handles a missing extra (null): anything other than "policy"
		// shows the about page.
		if ("policy".equals(getIntent().getStringExtra("from"))) {
			title.setText("用户协议");
			webView.loadUrl("file:///android_asset/policy.html");
		} else {
			title.setText("关于我们");
			webView.loadUrl("file:///android_asset/about.html");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
