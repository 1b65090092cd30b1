/*
 * Adds a pull-down header to a chat ListView for loading earlier messages. Moves while the top row
 * is visible set the header padding from the finger travel and switch between STATE_NORMAL and
 * STATE_READY. An ACTION_UP in STATE_READY moves to STATE_REFRESHING and calls the listener's
 * onRefresh, and stopRefresh closes the header. The pulling flag tells updateHeader whether the
 * touch code owns the padding.
 */
package com.dorrerel.views.talk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melreza.askprice.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天记录列表：下拉加载更早的消息，头部（xlistview_header）是列表的第一行。
 */
public class MsgListView extends ListView {
	// 头部状态
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;
	// 手指移动距离与头部露出距离之比
	private static final int RATIO = 3;

	private View headerView;
	private ImageView arrowView;
	private ProgressBar progressBar;
	private TextView hintView;
	private TextView timeView;
	/**
	 * Natural header height; a top padding of minus this hides the header.
	 */
	private int headerHeight;
	private int state = STATE_NORMAL;
	// 正在下拉
	private boolean pulling;

	private boolean isRecored;
	private int startY;

	private IXListViewListener listViewListener;

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public MsgListView(Context context) {
		super(context);
		init(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MsgListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headerView = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		arrowView = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
		progressBar = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		hintView = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		timeView = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		// Not selectable, so taps on the header are not item clicks.
		addHeaderView(headerView, null, false);
		updateHeader();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) ev.getY();
			// 滑到顶部时才开始记录
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (isRecored && state != STATE_REFRESHING) {
				// With RATIO 3 and a 60 px header, a 120 px drag gives pull 40 and padding -20. A
				// 240 px drag gives pull 80, STATE_READY and padding 20, and an upward drag hides
				// the header again.
				int pull = (tempY - startY) / RATIO;
				pulling = pull > 0;
				// Recomputed on every move, so moving back up turns READY into NORMAL before
				// release.
				state = pull >= headerHeight ? STATE_READY : STATE_NORMAL;
				headerView.setPadding(0, pulling ? pull - headerHeight : -headerHeight, 0, 0);
				updateHeader();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Without a pull, the release changes nothing.
			if (pulling) {
				pulling = false;
				// A cancel never refreshes, even in STATE_READY.
				if (state == STATE_READY && ev.getAction() == MotionEvent.ACTION_UP) {
					state = STATE_REFRESHING;
					updateHeader();
					if (listViewListener != null) {
						listViewListener.onRefresh();
					}
				} else {
					state = STATE_NORMAL;
					updateHeader();
				}
			}
			isRecored = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	// 按状态改变头部
	private void updateHeader() {
		switch (state) {
		case STATE_NORMAL:
			// While pulling, the padding set by onTouchEvent is kept.
			if (!pulling) {
				headerView.setPadding(0, -headerHeight, 0, 0);
			}
			arrowView.setVisibility(View.VISIBLE);
			arrowView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			hintView.setText("下拉查看更早的消息");
			break;
		case STATE_READY:
			arrowView.setVisibility(View.VISIBLE);
			arrowView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			hintView.setText("松开查看更早的消息");
			break;
		case STATE_REFRESHING:
			// Refreshing shows the header at full height.
			headerView.setPadding(0, 0, 0, 0);
			arrowView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			hintView.setText("正在加载...");
			break;
		}
	}

	// 聊天记录只下拉加载更早的消息, 没有上拉加载
	public void setPullLoadEnable(boolean enable) {
	}

	/**
	 * Only onRefresh is called in this class; onLoadMore never is.
	 */
	public void setXListViewListener(IXListViewListener l) {
		listViewListener = l;
	}

	// 加载完成，收起头部
	public void stopRefresh() {
		// Ignored unless refreshing, so the time label, in month-day hour:minute form, changes
		// only after a real load.
		if (state == STATE_REFRESHING) {
			timeView.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
			state = STATE_NORMAL;
			updateHeader();
		}
	}
}
