/*
 * Shows the user's own price inquiries in a paged list that supports pull to refresh and load
 * more, with data posted for and mapped into ShowAskPriceEntity. initAllAskPrice fetches page 1
 * and builds a fresh adapter. loadAllAskPrice then appends later pages to that adapter, driven by
 * the shared page and totalPage fields. A long press asks for confirmation and then deletes the
 * inquiry on the server with a Volley POST; the row is removed locally only when the response
 * matches an exact string. A tap opens InquiryDetailActivity with the item's fields as extras.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorrerel.MyApplication;
import com.dorrerel.adapter.InquiryAdapter;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.model.ShowAskPriceEntity;
import com.dorrerel.views.CustomListView;

import java.util.HashMap;
import java.util.Map;

public class InquiryActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Created only when a page-1 load returns a non-null list. The long-click, item-click and
	 * append paths all use it directly.
	 */
	private InquiryAdapter adapter;
	private TextView noAskprice;
	private TextView btnBack;
	private AsyncTask<String, String, ShowAskPriceEntity> task;
	private ImageView emptyDataImage;
	private CustomListView listView;
	/**
	 * Set from the most recent successful response. It is compared with page to decide whether
	 * more pages can be requested.
	 */
	protected int totalPage;
	/**
	 * The next page to request. It starts at 0 and is set to 2 after a first load that reports
	 * more than one page.
	 */
	private int page = 0;
	private SharedPreferences sp;
	private String mobile;
	private String token;
	private Activity context;
	private static final int LOAD_NEW_INFO = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.my_askprice);
		initView();
		// Must run before initAllAskPrice, which reads mobile and token. initView runs before both
		// because they use listView.
		initData();
		// "first" additionally calls listView.initRefresh. Pull to refresh passes "refresh", which
		// skips that call.
		initAllAskPrice("first");
	}

	private void initData() {
		sp = getSharedPreferences("login", MODE_PRIVATE);
		mobile = sp.getString("mobile", "");
		token = sp.getString("token", "");
	}

	private void initView() {
		noAskprice = (TextView) findViewById(R.id.no_askprice);
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		emptyDataImage = (ImageView) findViewById(R.id.empty_data);
		emptyDataImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the empty-data image returns RESULT_OK to the caller and closes this
				// screen.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		listView = (CustomListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setonRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initAllAskPrice("refresh");
			}
		});
		listView.setonLoadListener(new CustomListView.OnLoadListener() {
			@Override
			public void onLoad() {
				loadAllAskPrice();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// List positions are one ahead of adapter.list indices, so position 1 is index 0.
				// The id is captured now so the dialog callback deletes the row that was pressed.
				final String askid = adapter.list.get(position - 1).getId()
						+ "";
				new AlertDialog.Builder(InquiryActivity.this)
						.setTitle("提示")
						.setMessage("你将要删除这条问价")
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 删除
										StringRequest request = new StringRequest(
												Method.POST,
												"http://203.0.113.10/sfuncs/askprice_mob/delask.php",
												new Response.Listener<String>() {

													@Override
													public void onResponse(
															String response) {
														Log.v("main", response);
														// Only this exact response counts as a successful
														// delete. Anything else, including a differently
														// formatted success, shows the failure toast and
														// leaves the row in place.
														if ("<root ret='1'/>"
																.equals(response)) {
															// This uses the position captured at long-press
															// time. If the list changed while the dialog was
															// open, that index may now point at a different row.
															adapter.list
																	.remove(position - 1);
															adapter.notifyDataSetChanged();
															// Once the last row is removed, the empty-data image
															// is shown in place of the list.
															if (adapter.list
																	.size() == 0) {
																emptyDataImage
																		.setVisibility(View.VISIBLE);
															}
														} else {
															Toast.makeText(
																	InquiryActivity.this,
																	"删除失败",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}

												}, new Response.ErrorListener() {

													@Override
													public void onErrorResponse(
															VolleyError error) {
														Toast.makeText(
																InquiryActivity.this,
																"服务器忙",
																Toast.LENGTH_SHORT)
																.show();
													}
												}) {
											// Volley calls this when it sends the request, so the
											// POST form carries the credentials and the captured
											// askid.
											@Override
											protected Map<String, String> getParams()
													throws AuthFailureError {
												Map<String, String> map = new HashMap<String, String>();
												map.put("mobile", mobile);
												map.put("token", token);
												map.put("askid", askid);
												Log.v("main", map.keySet().toString());
												return map;
											}
										};
										// The request is queued through the application object.
										// Its listener only shows whatever message the application
										// reports.
										MyApplication.getApp().add(
												request, new MyApplication.Listener() {

													@Override
													public void error(String msg) {
														Toast.makeText(
																InquiryActivity.this,
																msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												});
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.create().show();
				// Returning true consumes the long press, so onItemClick does not also fire for
				// the same touch.
				return true;
			}
		});
	}

	/**
	 * Requests page only while totalPage >= page, and clears the loading footer before the request
	 * goes out. Example: after a first load with totalPage 3, page is 2. The next call fetches
	 * page 2 and moves page to 3, then a call fetches 3 and moves it to 4. The call after that
	 * fails the check and calls onNoMore.
	 */
	protected void loadAllAskPrice() {
		if (totalPage >= page) {
			listView.onLoadComplete();
			Map<String, String> map = new HashMap<String, String>();
			if (!mobile.equals("") && !token.equals("")) {
				map.put("mobile", mobile);
				map.put("token", token);
			}
			map.put("page", page + "");
			// Only the key names are logged, not the mobile or token values.
			Log.e("log", "loadAllAskPrice map:" + map.keySet());
			MyApplication
					.getApp()
					.postXmlData(
							"http://203.0.113.10/sfuncs/askprice_mob/myasklist.php",
							map, new MyApplication.Data<ShowAskPriceEntity>() {
								@Override
								public void onData(ShowAskPriceEntity result) {
									Log.e("log", "loadAllAskPrice result code:"
											+ result.getmRet());
									if (result.getmRet().equals("1")) {
										totalPage = result.getTotalPage();
										// page advances only when the server reports more than one
										// page. With totalPage 1 it stays put.
										if (totalPage > 1) {
											page += 1;
										}
										if (result.getList() != null) {
											// New items are appended to the existing adapter. This
											// assumes initAllAskPrice already created one.
											adapter.list.addAll(result.getList());
											adapter.notifyDataSetChanged();
										}
									} else if (result.getmRet().equals("0")
											&& result.getErrorMsg().equals(
													"dataempty")
											&& totalPage != 0) {
										listView.onNoMore();
									}
								}

								@Override
								public void error(int code, String msg) {
									Toast.makeText(InquiryActivity.this, msg,
											Toast.LENGTH_SHORT)
											.show();
									listView.onLoadComplete();
								}
							}, ShowAskPriceEntity.class);
		} else {
			listView.onNoMore();
		}
	}

	/**
	 * Always requests page 1 and, when a list comes back, replaces the whole adapter. A refresh
	 * therefore drops any pages appended earlier.
	 */
	protected void initAllAskPrice(String type) {
		if ("first".equals(type)) {
			listView.initRefresh();
		}
		Map<String, String> map = new HashMap<String, String>();
		if (!mobile.equals("") && !token.equals("")) {
			map.put("mobile", mobile);
			map.put("token", token);
		}
		map.put("page", "1");

		Log.e("tag", "我的问价 map：" + map.keySet());
		MyApplication
				.getApp()
				.postXmlData(
						"http://203.0.113.10/sfuncs/askprice_mob/myasklist.php",
						map, new MyApplication.Data<ShowAskPriceEntity>() {
							@Override
							public void onData(ShowAskPriceEntity result) {
								// Both the refresh header and the load footer are cleared before
								// the result is examined, including when the result is null.
								listView.onRefreshComplete();
								listView.onLoadComplete();
								if (result != null) {
									if (result.getmRet().equals("1")) {
										totalPage = result.getTotalPage();
										// A single page means there is nothing more to load.
										// Otherwise the next loadAllAskPrice call starts at page
										// 2.
										if (totalPage == 1) {
											listView.onNoMore();
										} else {
											page = 2;
										}
										if (result.getList() != null) {
											adapter = new InquiryAdapter(
													context, result.getList());
											listView.setAdapter(adapter);
										}

									} else if (result.getmRet().equals("0")
											&& result.getErrorMsg().equals(
													"dataempty")) {
										// "dataempty" means the user has no inquiries, so the
										// empty-data image is shown and loading more is disabled.
										emptyDataImage
												.setVisibility(View.VISIBLE);
										listView.onNoMore();
									}
								}
							}

							@Override
							public void error(int code, String msg) {
								Toast.makeText(InquiryActivity.this, msg,
										Toast.LENGTH_LONG).show();
								listView.onLoadComplete();
							}
						}, ShowAskPriceEntity.class);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows past the end of the list, such as a footer, are ignored. Example: with 3 items,
		// positions 1 to 3 open the detail screen and position 4 does nothing.
		if (position <= adapter.list.size()) {
			AskPriceItem askPriceItem = adapter.list.get(position - 1);
			Intent intent = new Intent(this, InquiryDetailActivity.class);
			// The + "" concatenations turn each value into a String extra. id is passed with its
			// own getter type.
			intent.putExtra("question",
					askPriceItem.getQuestionText() + "");
			intent.putExtra("imgUrl",
					askPriceItem.getQuestionImg() + "");
			intent.putExtra("id", askPriceItem.getId());
			intent.putExtra("user_id", askPriceItem.getUserId() + "");
			intent.putExtra("nick", askPriceItem.getNick() + "");
			intent.putExtra("head",
					askPriceItem.getHead() + "");
			startActivity(intent);
		}
	}
}
