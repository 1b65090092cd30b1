/*
 * Shows the image at the "imageUrl" extra through the shared ImageLoader on a screen without a
 * title bar, and closes when the image is tapped.
 */
package com.dorrerel.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.melreza.askprice.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图，点一下关闭。
 */
public class ImageZoomActivity extends Activity {
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_zoom);
		image = (ImageView) findViewById(R.id.image);
		ImageLoader.getInstance().displayImage(
				getIntent().getStringExtra("imageUrl"), image);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
