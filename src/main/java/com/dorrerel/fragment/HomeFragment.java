/*
 * Home-tab fragment with a single button. It inflates its layout, and a click asks the hosting
 * MainActivity to show the SHOW_WENJIA page.
 */
package com.dorrerel.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melreza.askprice.R;
import com.dorrerel.activities.MainActivity;

/**
 * 首页：我要问价。
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
	private Button btnAskPrice;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflating with a null parent means the root view's layout parameters are not resolved
		// against a container.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.askprice_btn0_f, null);
		btnAskPrice = (Button) view.findViewById(R.id.btn_askprice);
		btnAskPrice.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The cast requires the host activity to be a MainActivity, otherwise it throws
		// ClassCastException.
		switch (v.getId()) {
		case R.id.btn_askprice:
			// 打开问价页
			((MainActivity) getActivity()).show(MainActivity.SHOW_WENJIA);
			break;
		}
	}
}
