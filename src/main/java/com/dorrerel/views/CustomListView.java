/*
 * Adds a pull-down refresh header and a load-more footer to a ListView. Touch moves turn finger
 * travel into header top padding and step the header through DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING. Releasing in RELEASE_TO_REFRESH calls the refresh listener,
 * and the header stays open until onRefreshComplete. When scrolling stops with the footer row on
 * screen and the footer in MORE, the footer turns LOADING and the load listener runs. It stays
 * LOADING until onLoadComplete, onNoMore or onTooLess is called.
 */
package com.dorrerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melreza.askprice.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 头部（list_head）是列表的第一行，底部（listfooter_more）是最后一行。
 */
public class CustomListView extends ListView implements OnScrollListener {
	// 头部状态
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 底部状态
	private static final int MORE = 0;
	private static final int LOADING = 1;
	private static final int NO_MORE = 2;
	private static final int TOO_LESS = 3;
	// 手指移动距离与头部露出距离之比
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Natural header height, measured once; a top padding of minus this hides the header.
	 */
	private int headHeight;
	private int state = DONE;

	private View footView;
	private View footContent;
	private ProgressBar footProgress;
	private TextView footText;
	private int footState = MORE;

	// 本次触摸是否已记录起点
	private boolean isRecored;
	/**
	 * Finger y where recording began; pull distance is measured from here.
	 */
	private int startY;
	// 松手时刚结束下拉，这次滚动停止不加载更多
	private boolean skipLoad;

	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadListener {
		public void onLoad();
	}

	public CustomListView(Context context) {
		super(context);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.list_head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// UNSPECIFIED specs give the header its natural height before it is attached.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// Not selectable, so taps on the header are not item clicks; header and footer both count
		// in getCount.
		addHeaderView(headView, null, false);

		footView = inflater.inflate(R.layout.listfooter_more, null);
		footContent = footView.findViewById(R.id.load_more);
		footProgress = (ProgressBar) footView.findViewById(R.id.loading);
		footText = (TextView) footView.findViewById(R.id.msg);
		addFooterView(footView, null, false);

		setOnScrollListener(this);
		changeHeaderView();
		changeFooterView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			skipLoad = false;
			// Recording starts here only when the header row is the first visible row.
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
			if (isRecored && state != REFRESHING) {
				// With RATIO 3 and a 60 px header, a 90 px drag gives pull 30 and padding -30,
				// half showing. A 180 px drag gives pull 60, RELEASE_TO_REFRESH and padding 0, and
				// a 300 px drag gives padding 40, stretching the header.
				int pull = (tempY - startY) / RATIO;
				if (pull <= 0) {
					setState(DONE);
				} else if (pull >= headHeight) {
					setState(RELEASE_TO_REFRESH);
				} else {
					setState(PULL_TO_REFRESH);
				}
				if (state != DONE) {
					// DONE keeps the hiding padding already set by changeHeaderView.
					headView.setPadding(0, pull - headHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
				// Marks this release so the scroll stop it causes does not also start a load.
				skipLoad = true;
				if (state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					onRefresh();
				} else {
					// A release short of the full header height cancels the pull.
					setState(DONE);
				}
			}
			isRecored = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
				setState(DONE);
			}
			isRecored = false;
			break;
		}
		// skipLoad is cleared right after super handles the event, so only scroll-state changes
		// reported during this event see it.
		boolean result = super.onTouchEvent(ev);
		skipLoad = false;
		return result;
	}

	private void setState(int newState) {
		// Repeated moves within one state do not redraw the header.
		if (state == newState) {
			return;
		}
		state = newState;
		changeHeaderView();
	}

	// 按状态改变头部
	private void changeHeaderView() {
		switch (state) {
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			break;
		case REFRESHING:
			// Refreshing shows the header at full height, however far it was pulled.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -headHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	// 按状态改变底部
	private void changeFooterView() {
		switch (footState) {
		case MORE:
			footContent.setVisibility(View.VISIBLE);
			footProgress.setVisibility(View.GONE);
			footText.setText("加载更多");
			break;
		case LOADING:
			footContent.setVisibility(View.VISIBLE);
			footProgress.setVisibility(View.VISIBLE);
			footText.setText("正在加载...");
			break;
		case NO_MORE:
			footContent.setVisibility(View.VISIBLE);
			footProgress.setVisibility(View.GONE);
			footText.setText("没有更多了");
			break;
		case TOO_LESS:
			footContent.setVisibility(View.GONE);
			break;
		}
	}

	private void setFootState(int newState) {
		footState = newState;
		changeFooterView();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动停止时底部露出则加载更多
		if (scrollState == SCROLL_STATE_IDLE && !skipLoad && getAdapter() != null
				&& footState == MORE && state != REFRESHING
				&& getLastVisiblePosition() == getCount() - 1) {
			// The last position is the footer row, so the footer must be on screen. Since only
			// MORE passes, one load runs at a time, and none runs during a refresh or without an
			// adapter.
			setFootState(LOADING);
			if (loadListener != null) {
				loadListener.onLoad();
			}
		}
	}

	/**
	 * Required by OnScrollListener; loading is decided only when scrolling stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setonLoadListener(OnLoadListener loadListener) {
		this.loadListener = loadListener;
	}

	// 显示正在刷新
	public void initRefresh() {
		// Opens the header as if refreshing, without calling the refresh listener.
		setState(REFRESHING);
	}

	// 刷新完成
	public void onRefreshComplete() {
		// The time label changes only when a refresh completes, formatted as month-day
		// hour:minute.
		lastUpdatedTextView.setText("最近更新:"
				+ new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
		setState(DONE);
	}

	// 加载完成，可以再加载
	public void onLoadComplete() {
		// Back to MORE, so the next stop at the bottom loads again.
		setFootState(MORE);
	}

	// 没有更多数据
	public void onNoMore() {
		setFootState(NO_MORE);
	}

	// 数据太少，不显示底部
	public void onTooLess() {
		// TOO_LESS hides the footer content and, not being MORE, stops further loads.
		setFootState(TOO_LESS);
	}
}
