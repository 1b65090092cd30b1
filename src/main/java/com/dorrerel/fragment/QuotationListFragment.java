/*
 * Shows a paged list of price requests fetched from the server and lets a logged-in user open a
 * chat to quote on one. initAllAskPrice posts for page 1, builds a fresh AskPriceAdapter and sets
 * page and totalPage. loadAllAskPrice then posts for the current page and appends rows until page
 * passes totalPage. Pull-to-refresh, the refresh button and a login broadcast all reload page 1. A
 * tapped item opens ChatActivity with a request code derived from its position, and
 * onActivityResult uses that code to raise the item's answer count.
 */
package com.dorrerel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.activities.ChatActivity;
import com.dorrerel.activities.LoginActivity;
import com.dorrerel.adapter.AskPriceAdapter;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.model.ShowAskPriceEntity;
import com.dorrerel.utils.NetWorkUtils;
import com.dorrerel.views.CustomListView;

import java.util.HashMap;
import java.util.Map;

public class QuotationListFragment extends Fragment implements View.OnClickListener {
	/**
	 * Message code that myHandler turns into listView.onRefreshComplete() after a page-1 reload
	 * that was not a first load returns data.
	 */
	private static final int LOAD_NEW_INFO = 5;
	private AskPriceAdapter adapter;
	private CustomListView listView;
	/**
	 * Next page number loadAllAskPrice will request. initAllAskPrice sets it to 2 when more than
	 * one page exists, and each successful append adds one.
	 */
	private int page = 0;
	/**
	 * Page count from the last successful page-1 load; loadAllAskPrice shows no-more once page
	 * exceeds it.
	 */
	private int totalPage;
	private ImageButton btnRefresh;
	private ProgressBar refreshing;
	private String mobile, token;
	private SharedPreferences sp;
	private InfoChangeReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.offerprice_btn1_f, null);
		sp = getActivity().getSharedPreferences("login",
				Context.MODE_PRIVATE);
		// initView must run before initAllAskPrice because the load toggles refreshing, btnRefresh
		// and listView.
		initView(view);
		initAllAskPrice("first");
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getActivity().getSharedPreferences("login",
				Context.MODE_PRIVATE);
		// 注册广播，登录信息变更时刷新界面
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.xiaocai.askprice.action.login");
		receiver = new InfoChangeReceiver();
		// Registered here and unregistered in onDestroy, so the receiver lives for the fragment's
		// whole lifetime, not only while its view exists.
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}

	private void initView(View view) {
		refreshing = (ProgressBar) view.findViewById(R.id.ID_REF_PRGRSSBAR);
		btnRefresh = (ImageButton) view.findViewById(R.id.ID_REF_BTN);
		btnRefresh.setOnClickListener(this);
		listView = (CustomListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a stored token the tap only opens the login screen.
				if (sp.getString("token", "").equals("")) {
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					getActivity().startActivity(intent);
				} else {
					if (position <= adapter.list.size()) {
						// The list view's header occupies position 0, so item position p maps to
						// adapter index p - 1.
						AskPriceItem askPriceItem = adapter.list
								.get(position - 1);
						// The stored uid is compared as a string with the item's user id, so a
						// user cannot quote on their own request.
						if ((sp.getString("uid", "")).equals(String.valueOf(askPriceItem
										.getUserId()))) {
							Toast.makeText(getActivity(),
									"不能对自己的问价进行报价", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(getActivity(),
									ChatActivity.class);
							intent.putExtra("from", "wybj");
							intent.putExtra(
									"question",
									String.valueOf(askPriceItem
													.getQuestionText()));
							intent.putExtra("imgUrl",
									askPriceItem.getQuestionImg());
							intent.putExtra("id", askPriceItem.getId());
							intent.putExtra("user_id", askPriceItem.getUserId());
							intent.putExtra("nick", askPriceItem.getNick());
							intent.putExtra("head", askPriceItem.getHead());
							// Example: position 3 gives request code 1003, which onActivityResult
							// turns back into adapter index 2.
							startActivityForResult(intent,position+1000);
						}
					}

				}
			}
		});
		listView.setonRefreshListener(new CustomListView.OnRefreshListener() {

			@Override public void onRefresh() {
				initAllAskPrice("refresh");
			}
		});

		listView.setonLoadListener(new CustomListView.OnLoadListener() {

			@Override
			public void onLoad() {
				loadAllAskPrice();
			}
		});

	}

	/**
	 * Example with totalPage 3: after the first load page is 2; loads fetch pages 2 and 3 and page
	 * becomes 4; the next call finds 3 >= 4 false and shows no-more.
	 */
	protected void loadAllAskPrice() {
		if (NetWorkUtils.isNetworkAvailable(getActivity())) {
			if (totalPage >= page) {
				Map<String, String> map = new HashMap<String, String>();
				mobile = sp.getString("mobile", "");
				token = sp.getString("token", "");
				// Credentials go out only when both mobile and token are stored; otherwise the
				// request carries the page alone.
				if (!mobile.equals("") && !token.equals("")) {
					map.put("mobile", mobile);
					map.put("token", token);
				}
				map.put("page", String.valueOf(page));
				MyApplication.getApp().postXmlData(
						"http://203.0.113.10/sfuncs/askprice_mob/asklist.php",
						map, new MyApplication.Data<ShowAskPriceEntity>() {
							@Override
							public void onData(ShowAskPriceEntity result) {
								// The footer's loading state is cleared before the result is
								// examined, so it ends even on a null result.
								listView.onLoadComplete();
								if (result == null) {
									Toast.makeText(getActivity(),
											"服务器异常，请稍后重试", Toast.LENGTH_LONG)
											.show();
								} else if (result.getmRet().equals("1")) {
									page += 1;
									if (result.getList() != null) {
										// Rows are appended to the adapter that initAllAskPrice
										// created, not replaced.
										adapter.list.addAll(result.getList());
									}
									adapter.notifyDataSetChanged();

								} else if (result.getmRet().equals("0")) {
									Log.e("log", "errorMsg:"+result.getErrorMsg());
									if (result.getErrorMsg() != null
											&& result.getErrorMsg().equals("dataempty")){
										// A dataempty reply shows no-more only after a page-1 load
										// has set totalPage.
										if(totalPage!=0){
											listView.onNoMore();
										}
										
									}
								}
							}

							@Override
							public void error(int code, String msg) {
								// A null message ends both refresh and load states as no-more;
								// otherwise the message is shown and only the load state ends.
								if (msg == null) {
									listView.onNoMore();
									listView.onRefreshComplete();
								} else {
									Toast.makeText(getActivity(), msg,Toast.LENGTH_LONG).show();
									listView.onLoadComplete();
								}

							}

						}, ShowAskPriceEntity.class);
			} else {
				listView.onNoMore();
			}
		} else {
			Toast.makeText(getActivity(), "网络不可用，请检查网络是否已连接",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Type "first" shows the progress bar in place of the refresh button and swaps them back when
	 * data arrives. Any other type, as from pull-to-refresh, instead posts LOAD_NEW_INFO so the
	 * pull header closes.
	 */
	protected void initAllAskPrice(final String type) {
		if (NetWorkUtils.isNetworkAvailable(getActivity())) {
			mobile = sp.getString("mobile", "");
			token = sp.getString("token", "");
			if ("first".equals(type)) {
				refreshing.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.GONE);
			}
			Map<String, String> map = new HashMap<String, String>();
			if (!mobile.equals("") && !token.equals("")) {
				map.put("mobile", mobile);
				map.put("token", token);
			}
			map.put("page", "1");
			Log.e("log", "quotationlist map keys:" + map.keySet());
			MyApplication.getApp().postXmlData(
					"http://203.0.113.10/sfuncs/askprice_mob/asklist.php",
					map, new MyApplication.Data<ShowAskPriceEntity>() {
						@Override
						public void onData(ShowAskPriceEntity result) {
							if ("first".equals(type)) {
								refreshing.setVisibility(View.GONE);
								btnRefresh.setVisibility(View.VISIBLE);
							}else{
								myHandler.sendEmptyMessage(LOAD_NEW_INFO);
							}
							listView.onLoadComplete();
							if (result != null) {
								Log.e("log", "loadAllAskPrice:"
										+ result.getmRet() + "totalPage:"
										+ result.getTotalPage());
								if (result.getmRet().equals("1")) {
									totalPage = result.getTotalPage();
									// With more than one page the next load asks for page 2; a
									// single page marks the list as having no more.
									if(totalPage>1){
										page = 2;
									}else{
										listView.onNoMore();
									}
									if (result.getList() != null) {
										// A new adapter replaces the old list wholesale, and later
										// loadAllAskPrice calls append to this one.
										adapter = new AskPriceAdapter(
												QuotationListFragment.this,
												result.getList());
										listView.setAdapter(adapter);
									}
								} else if (result.getmRet().equals("0")) {
									// An mRet of "0" on a first load shows the too-few state; on a
									// refresh it shows no-more.
									if ("first".equals(type)) {
										listView.onTooLess();
									}else{
										listView.onNoMore();
									}
								}
							} else {
								Toast.makeText(getActivity(),
										"服务器异常，请稍后重试", Toast.LENGTH_LONG)
										.show();
							}
						}

						@Override
						public void error(int code, String msg) {
							// Any failure restores the refresh button and closes both load and
							// refresh states, whatever the type.
							Toast.makeText(getActivity(), msg,Toast.LENGTH_LONG)
									.show();
							refreshing.setVisibility(View.GONE);
							btnRefresh.setVisibility(View.VISIBLE);
							listView.onLoadComplete();
							listView.onRefreshComplete();
						}
					}, ShowAskPriceEntity.class);
		} else {
			Toast.makeText(getActivity(), "网络不可用，请检查网络是否已连接",
					Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
		}
	}

	class InfoChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any login broadcast reloads page 1 as a first load, so the request picks up the
			// mobile and token now in sp.
			initAllAskPrice("first");
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_NEW_INFO:
				listView.onRefreshComplete();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ID_REF_BTN:
			initAllAskPrice("first");
			break;

		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("log", "quotationlistfragment onActivityResult");
		// Only an OK result counts as a new answer: the matching item's answer count rises by one
		// and the list redraws, while other results leave it untouched.
		if(resultCode==Activity.RESULT_OK){
			// request code is list position + 1000; the list header shifts items by one
			AskPriceItem askPriceItem = adapter.list
					.get(requestCode - 1001);
			int answernum=askPriceItem.getAnswerNum()+1;
			askPriceItem.setAnswerNum(answernum);
			adapter.notifyDataSetChanged();
		}
		
	}
}
