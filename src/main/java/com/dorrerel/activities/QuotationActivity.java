/*
 * Shows the logged-in user's quotation replies as a paged list, loaded from a reply endpoint with
 * the mobile and token saved in the "login" preferences. initData always asks for page 1 and
 * builds a new adapter; it runs at start and on pull-to-refresh. loadData appends the next page to
 * that same adapter when the list asks for more. The two share page, the next page to fetch, and
 * totalPage, the server's page count. loadData needs initData to have set the adapter and
 * totalPage first. Tapping a row opens ChatActivity with that item's fields.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.adapter.QuotationAdapter;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.model.OfferpriceEntity;
import com.dorrerel.views.CustomListView;

import java.util.HashMap;
import java.util.Map;

public class QuotationActivity extends Activity implements View.OnClickListener {
	/**
	 * After a first page, initData sets this to 2 only when totalPage exceeds 1. loadData then
	 * raises it by one after each successful page.
	 */
	protected int page = 1; // 当前页
	/**
	 * Stays 0 until a successful response, so a load before then finds page 1 > 0 and only reports
	 * no more.
	 */
	protected int totalPage; // 总页数

	private TextView btnBack;
	private Context context;
	private CustomListView listView;
	private QuotationAdapter adapter;
	private AsyncTask<String, String, OfferpriceEntity> task;
	private ImageView emptyDataImage;

	private SharedPreferences sp;
	private String mobile, token;// 用户手机号码、接口安全验证token

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_offerprice);
		context = this;
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		// Empty strings stand for a user who has not logged in; loadData leaves both keys out in
		// that case.
		mobile = sp.getString("mobile", "");
		token = sp.getString("token", "");
		initView();
		// "first" starts the list's refresh indicator itself; the refresh listener passes
		// "refresh" because the list already shows it.
		initData("first");
	}

	private void initData(final String type) {
		if ("first".equals(type)) {
			listView.initRefresh();
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", mobile);
		map.put("token", token);
		// Always page 1, so a refresh replaces the shown list rather than appending to it.
		map.put("page", "1");
		Log.e("log", "我的报价 init：page=" + map.get("page"));
		MyApplication.getApp().postXmlData(
				"http://203.0.113.1/sfuncs/askprice_mob/myreply.php", map,
				new MyApplication.Data<OfferpriceEntity>() {
					@Override
					public void onData(OfferpriceEntity data) {
						// Both completion calls stop whichever indicator, refresh or load, started
						// this request.
						listView.onRefreshComplete();
						listView.onLoadComplete();
						Log.e("log", "我的报价 init：" + data);
						if (data != null) {
							if (data.getmRet().equals("1") ) {
								totalPage = data.getTotalPage();
								Log.e("log", "quotation init totalPage:"+totalPage);
								// Example: totalPage 3 gives page 2, so the next load asks for
								// page 2; totalPage 1 marks the list as too short to page.
								if (totalPage > 1) {
									page = 2;
								} else {
									listView.onTooLess();
								}
								if (data.getList() != null) {
									// A new adapter is built on every successful init, dropping
									// rows that earlier loads appended.
									adapter = new QuotationAdapter(
											data.getList(), context);
									listView.setAdapter(adapter);
								}
							} else if (data.getmRet().equals("0") && "dateempty".equals(data.getErrorMsg())) {
								// Tapping this image finishes the screen with RESULT_OK.
								emptyDataImage.setVisibility(View.VISIBLE);
								listView.onNoMore();
							}
						}
					}

					@Override
					public void error(int code, String msg) {
						Toast.makeText(QuotationActivity.this, msg,
								Toast.LENGTH_LONG).show();
						listView.onLoadComplete();
						listView.onRefreshComplete();
					}

				}, OfferpriceEntity.class);
	}

	private void initView() {
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		listView = (CustomListView) findViewById(R.id.listview);
		emptyDataImage = (ImageView) findViewById(R.id.empty_data);
		emptyDataImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		listView.setonRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initData("refresh");
			}
		});

		listView.setonLoadListener(new CustomListView.OnLoadListener() {
			@Override
			public void onLoad() {
				loadData();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are one ahead of adapter items, so position 1 is item 0; the
				// bound keeps position - 1 at or below the last index.
				if (position <= adapter.list.size()) {
					AskPriceItem askPriceItem = adapter.list.get(position - 1);

					Intent intent = new Intent(QuotationActivity.this,
							ChatActivity.class);
					intent.putExtra("from", "wybj");
					intent.putExtra("question", ""
							+ askPriceItem.getQuestionText());
					intent.putExtra("imgUrl", "" + askPriceItem.getQuestionImg());
					intent.putExtra("id", askPriceItem.getId());
                    intent.putExtra("user_id", askPriceItem.getUserId());
					intent.putExtra("nick", askPriceItem.getNick());
					intent.putExtra("head", askPriceItem.getHead());
					startActivity(intent);
				}
			}
		});

	}

	protected void loadData() {
		// Example: with totalPage 3, page 3 is still fetched, but page 4 goes straight to onNoMore
		// without a request.
		if (totalPage >= page) {
			Map<String, String> map = new HashMap<String, String>();
			// Credentials are sent only when both are present; the page number is sent either way.
			if (!"".equals(mobile) && !"".equals(token)) {
				map.put("mobile", mobile);
				map.put("token", token);
			}
			map.put("page", page + "");
			Log.e("log", "我的报价 load：page=" + map.get("page"));
			MyApplication.getApp().postXmlData(
					"http://203.0.113.1/sfuncs/askprice_mob/myreply.php", map,
					new MyApplication.Data<OfferpriceEntity>() {
						@Override
						public void onData(OfferpriceEntity data) {
							Log.e("log", "我的报价 load：" + data);
							listView.onLoadComplete();
							if (data != null) {
								if (data.getmRet().equals("1")) {
									// With a single page reported, page is left unchanged.
									if (totalPage > 1) {
										page++;
									}
									if (data.getList() != null) {
										// Appends to the adapter that initData built;
										// notifyDataSetChanged then redraws the rows.
										adapter.list.addAll(data.getList());
									}
									adapter.notifyDataSetChanged();
								} else if (data.getmRet().equals("0")) {
									if (data.getErrorMsg() != null
											&& data.getErrorMsg().equals(
													"dataempty")
											&& totalPage != 0) {
										listView.onNoMore();
									} else {
										listView.onNoMore();
									}
								} 
							}else {
								Toast.makeText(context, "服务器异常，请稍后重试",
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void error(int code, String msg) {
							// A network failure here leaves page unchanged, so the next load
							// retries the same page.
							listView.onTooLess();
						}

					}, OfferpriceEntity.class);
		} else {
			listView.onNoMore();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
}
