/*
 * Keeps a clear icon in the right compound-drawable slot while there is text, and empties the
 * field when a touch ends over that slot. The icon is the layout's right drawable, or the system
 * delete icon if none is given.
 */
package com.dorrerel.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有内容时右边显示清除图标，点它清空内容。
 */
public class ClearEditText extends EditText {
	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 布局里没给右边图标时用系统的删除图标
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getContext().getResources().getDrawable(
					android.R.drawable.ic_delete);
		}
		// setCompoundDrawables uses the drawable's bounds as given, so the bounds must be set
		// first.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(length() > 0);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// 父类构造时也会调到这里，那时图标还没准备好
		if (mClearDrawable != null) {
			setClearIconVisible(text.length() > 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 抬起的位置落在清除图标上则清空
		if (event.getAction() == MotionEvent.ACTION_UP
				&& getCompoundDrawables()[2] != null) {
			// The band between the right padding and the drawable padding is the icon. With width
			// 400, total right padding 60 and padding 10, x must lie between 340 and 390.
			boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			if (touchable) {
				// Clearing goes through onTextChanged, which hides the icon.
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		Drawable[] drawables = getCompoundDrawables();
		if (drawables[2] != right) {
			setCompoundDrawables(drawables[0], drawables[1], right,
					drawables[3]);
		}
	}
}
