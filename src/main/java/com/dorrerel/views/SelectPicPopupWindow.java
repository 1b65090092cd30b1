/*
 * Builds a full-width choice window from the choosepic_method layout. Cancel dismisses it, and the
 * take-photo and pick-photo buttons go to the caller's listener.
 */
package com.dorrerel.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.melreza.askprice.R;

/**
 * 选择图片的弹出窗口：拍照、从相册选择、取消。
 */
public class SelectPicPopupWindow extends PopupWindow {
	private Button btnTakePhoto, btnPickPhoto, btnCancel;
	private View mMenuView;

	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		mMenuView = LayoutInflater.from(context).inflate(
				R.layout.choosepic_method, null);
		btnTakePhoto = (Button) mMenuView.findViewById(R.id.btn_take_photo);
		btnPickPhoto = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
		btnCancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// 取消按钮关闭窗口
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 拍照、相册交给调用者
		btnTakePhoto.setOnClickListener(itemsOnClick);
		// One listener gets both buttons, so it has to tell them apart by the clicked view's id;
		// dismissing the window after those clicks is also left to it.
		btnPickPhoto.setOnClickListener(itemsOnClick);
		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 可获得焦点，点窗口外面关闭
		setFocusable(true);
		setOutsideTouchable(true);
		// Black at alpha 0xb0, about 69% opaque. A background is also what lets outside touches
		// dismiss the window on older platform versions.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
