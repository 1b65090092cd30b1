/*
 * Runs a two-page withdrawal screen: page 0 is a cash-out form and page 1 is a paged history list,
 * with a ViewPager and a radio group kept in step. The form checks each field in turn, parses the
 * amount and compares it with the balance passed in the intent, then posts an "application"
 * request and broadcasts on success. Showing the history page builds a new list and adapter,
 * fetches page 1 with a "payment" request and registers refresh and load-more listeners.
 * refreshData and loadMore share page, activity_totalPage and sp, so loading more depends on a
 * first refresh having run.
 */
package com.dorrerel.activities.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.MyApplication.Success;
import com.dorrerel.adapter.PaymentDetailAdapter;
import com.dorrerel.model.PayInfo;
import com.dorrerel.utils.InputMethodUtils;
import com.dorrerel.utils.MaskDialog;
import com.dorrerel.utils.RegexUtil;
import com.dorrerel.views.CustomListView;
import com.dorrerel.views.CustomListView.OnLoadListener;
import com.dorrerel.views.CustomListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyCashActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {
	/**
	 * Index 0 is the form and index 1 the history; the pager count and the radio mapping both rely
	 * on this order.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * The next page number loadMore will request; refreshData sets it to 2 when more than one page
	 * exists.
	 */
	private int page = 1;
	/**
	 * Assigned in refreshData and read again by loadMore for the token and mobile.
	 */
	private SharedPreferences sp;
	/**
	 * Total page count from the latest response, used by loadMore to decide whether to request at
	 * all.
	 */
	private int activity_totalPage;

	private EditText account, company, name, amount;
	private PaymentDetailAdapter adapter;
	private Double applyAmount, balance;
	private TextView btnBack;
	private Button btnCommit;
	private RadioGroup group;
	private List<PayInfo> list;
	private CustomListView listView;
	private Context mContext;
	private ViewPager viewPager;
	private RadioButton applyCash, cashInfo;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_cash);
		mContext = ApplyCashActivity.this;
		// Defaults to 0.0 when the extra is missing, so any positive amount then fails the balance
		// check.
		balance = getIntent().getDoubleExtra("balance", 0.0);
		initView();
	}

	private void initView() {
		// Both pages are inflated with no parent; the pager adapter attaches them when asked.
		View formView = LayoutInflater.from(ApplyCashActivity.this).inflate(
				R.layout.applycash_left, null);
		View historyView = LayoutInflater.from(ApplyCashActivity.this).inflate(
				R.layout.applycash_right, null);
		views.add(formView);
		views.add(historyView);
		listView = (CustomListView) historyView.findViewById(R.id.listview);
		// Placeholder adapter; initData replaces both list and adapter whenever the history page
		// is selected.
		adapter = new PaymentDetailAdapter(list, mContext, "cashinfo");
		listView.setAdapter(adapter);
		account = (EditText) formView.findViewById(R.id.account);
		company = (EditText) formView.findViewById(R.id.company);
		name = (EditText) formView.findViewById(R.id.name);
		amount = (EditText) formView.findViewById(R.id.amount);
		btnCommit = (Button) formView.findViewById(R.id.btn_commit);
		btnCommit.setOnClickListener(this);
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		group = (RadioGroup) findViewById(R.id.radio_group);
		group.setOnCheckedChangeListener(this);
		applyCash = (RadioButton) findViewById(R.id.apply_cash);
		cashInfo = (RadioButton) findViewById(R.id.apply_cash_info);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Each page is the pre-built view itself: instantiateItem adds it and returns it as the
		// key, and isViewFromObject matches by identity.
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}
		});
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Swiping updates the radio buttons so the tab highlight follows the visible page.
				switch (position) {
				case 0:
					applyCash.setChecked(true);
					break;
				case 1:
					// the history page loads its list each time it is shown
					cashInfo.setChecked(true);
					initData();
					registEvents();
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void initData() {
		// A fresh list and adapter are made on every visit, so earlier history is dropped before
		// the reload.
		list = new ArrayList<PayInfo>();
		adapter = new PaymentDetailAdapter(list, mContext, "paymentdetail");
		listView.setAdapter(adapter);
		refresh("first");
	}

	private void refresh(String flag) {
		// Only "first" passes through as "first"; any other flag becomes "refresh", and only
		// "first" triggers the list's initial refresh indicator.
		if (flag.equals("first")) {
			refreshData("first");
		} else {
			refreshData("refresh");
		}
	}

	private void refreshData(final String type) {
		// The list is emptied and redrawn before the request, so the old rows disappear while it
		// is in flight.
		list.clear();
		adapter.notifyDataSetChanged();
		if ("first".equals(type))
			listView.initRefresh();
		Map<String, String> map = new HashMap<String, String>();
		sp = getSharedPreferences("login", MODE_PRIVATE);
		map.put("token", sp.getString("token", ""));
		map.put("mobile", sp.getString("mobile", ""));
		map.put("act", "payment");
		// A refresh always asks for page 1; loadMore continues from the page field.
		map.put("page", "1");
		MyApplication.getApp().postDatas(
				"http://203.0.113.10/sfuncs/askprice_mob/flow.php", map,
				new MyApplication.Datas<PayInfo>() {

					@Override
					public void error(int code, String msg) {
						Log.e("log", "msg:" + msg);
						listView.onLoadComplete();
						listView.onRefreshComplete();
					}

					@Override
					public void onDatas(List<PayInfo> data, int totalPage) {
						Log.e("log", "applycash result totalPage:" + totalPage
								+ "data" + data);
						// Stored so later loadMore calls can compare it against page.
						activity_totalPage = totalPage;
						listView.onRefreshComplete();
						listView.onLoadComplete();
						// With data and totalPage 1 the list shows onTooLess and page is
						// unchanged; with totalPage 3 page becomes 2 for the next load; an empty
						// result also shows onTooLess.
						if (data.size() != 0) {
							if (activity_totalPage == 1) {
								listView.onTooLess();
							} else {
								page = 2;
							}
							list.addAll(data);
							adapter.notifyDataSetChanged();
						} else 
							listView.onTooLess();
					}

				}, PayInfo.class);
	}

	private void registEvents() {
		listView.setonRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// onTooLess is applied before reloading, so the footer state is reset before
				// refreshData runs.
				listView.onTooLess();
				refresh("refresh");
			}

		});
		listView.setonLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				loadMore();
			}
		});
	}

	private void loadMore() {
		// A request is sent only while page does not exceed the known total; for example total 3
		// and page 2 fetches page 2.
		if (activity_totalPage >= page) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", sp.getString("token", ""));
			map.put("mobile", sp.getString("mobile", ""));
			map.put("act", "payment");
			map.put("page", page + "");
			MyApplication.getApp().postDatas(
					"http://203.0.113.10/sfuncs/askprice_mob/flow.php", map,
					new MyApplication.Datas<PayInfo>() {

						@Override
						public void error(int code, String msg) {
							listView.onLoadComplete();
							listView.onNoMore();
							listView.onRefreshComplete();
						}

						@Override
						public void onDatas(List<PayInfo> data, int totalPage) {
							listView.onLoadComplete();
							list.addAll(data);
							adapter.notifyDataSetChanged();
							Log.i("tag", "totalPage：" + totalPage + "；page："
									+ page);
							// After page 2 of 3, page moves to 3; after page 3 of 3 the footer
							// shows onNoMore and page stays 3.
							if (totalPage > page) {
								Log.i("tag", "总页数：" + totalPage + "，当前页数："
										+ page);
								++page;
							} else {
								listView.onNoMore();
							}
						}

					}, PayInfo.class);
		} else {
			listView.onNoMore();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_commit:
			// The checks run in order and the first failure shows a toast and stops; the account
			// must pass either the email or the cellphone check.
			if (TextUtils.isEmpty(account.getText())) {
				Toast.makeText(mContext, "支付宝帐号不能为空！", Toast.LENGTH_LONG).show();
			} else if (!RegexUtil.checkEmail(account.getText() + "")
					&& !RegexUtil.checkCellphone(account.getText() + "")) {
				Toast.makeText(mContext, "帐号填写错误，只能为手机号或邮箱！",
						Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(name.getText())) {
				Toast.makeText(mContext, "开户名不能为空！", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(company.getText())) {
				Toast.makeText(mContext, "收款单位不能为空！", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(amount.getText())) {
				Toast.makeText(mContext, "提现金额不能为空！", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(amount.getText())) {
				Toast.makeText(mContext, "提现金额不能为空！", Toast.LENGTH_LONG).show();
			} else {
				try {
					// Non-numeric text shows a toast and breaks out of the switch before the
					// balance check; "12.5" parses to 12.5.
					applyAmount = Double.parseDouble(amount.getText() + "");
				} catch (NumberFormatException e) {
					Toast.makeText(mContext, "提现金额只能为数字！", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// Only amounts above the balance are refused, so with a balance of 100 an amount
				// of 100 passes and 100.01 does not.
				if (applyAmount > balance) {
					Toast.makeText(mContext, "余额不足！", Toast.LENGTH_SHORT).show();

				} else {
					applyCash();
				}
			}
			break;
		}
	}

	private void applyCash() {
		Map<String, String> map = new HashMap<String, String>();
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		map.put("token", sp.getString("token", ""));
		map.put("mobile", sp.getString("mobile", ""));
		map.put("act", "application");
		// The amount is sent as the typed text, not the parsed double.
		map.put("money", amount.getText() + "");
		map.put("card", account.getText() + "");
		map.put("countname", name.getText() + "");
		// The dialog is shown after the map is built and dismissed in both callbacks.
		final Dialog dialog = MaskDialog.show(mContext);
		MyApplication.getApp().postData(
				"http://203.0.113.10/sfuncs/askprice_mob/flow.php", map,
				new Success() {

					@Override
					public void success(String msg) {
						dialog.dismiss();
						Toast.makeText(mContext, "申请成功！", Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent();
						// On success it sends the apply_cash broadcast and leaves the activity
						// open.
						intent.setAction("com.dorrerel.action.apply_cash");
						sendBroadcast(intent);

					}

					@Override
					public void error(int code, String msg) {
						Log.e("log", "error:" + msg);
						dialog.dismiss();
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * Tapping a tab moves the pager. The apply tab focuses the account field and passes true to
	 * openInputMethod. The history tab calls onTooLess and passes false to openInputMethod.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.apply_cash:
			account.requestFocus();
			InputMethodUtils.openInputMethod(ApplyCashActivity.this, true,
					account);
			viewPager.setCurrentItem(0);
			break;
		case R.id.apply_cash_info:
			listView.onTooLess();
			InputMethodUtils.openInputMethod(ApplyCashActivity.this, false,
					account);
			viewPager.setCurrentItem(1);
			break;
		}
	}

}
