/*
 * Shows a single inquiry, with its question text and image in a list header and the answers to it
 * in a paged list below. initView rebuilds the question as askPriceItem from intent extras;
 * initHeadView and initData both depend on it, so the call order in onCreate matters. initData
 * fetches page 1 and replaces the adapter, and loadData appends later pages using the shared page
 * and totalPage fields. Tapping an answer opens ChatActivity with the question's fields plus the
 * answerer's id, nick and head.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.adapter.InquiryDetailAdapter;
import com.dorrerel.model.AnswerEntity;
import com.dorrerel.model.AnswerItem;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.utils.BitmapUtil;
import com.dorrerel.views.CustomListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InquiryDetailActivity extends Activity implements View.OnClickListener {
	private TextView btnBack;
	private Context context;
	private AsyncTask<String, String, AnswerEntity> task;
	private InquiryDetailAdapter adapter;
	private SharedPreferences sp;
	private CustomListView listView;
	private AskPriceItem askPriceItem;
	private String token;
	private String mobile;
	protected int totalPage;
	protected int page;
	private TextView tip;
	private int LOAD_NEW_INFO = 5;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myaskprice_detail);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		mobile = sp.getString("mobile", "");
		token = sp.getString("token", "");
		context = this;
		// Shows the answer_default drawable while loading, for an empty URI and on failure. Loaded
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.answer_default)
				.showImageForEmptyUri(R.drawable.answer_default)
				.showImageOnFail(R.drawable.answer_default)
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisc(true).build();
		// initView must come first: it builds askPriceItem and finds listView, and initHeadView
		// and initData both use them.
		initView();
		initHeadView();
		initData();
	}

	private void initHeadView() {
		View v = View.inflate(this, R.layout.inquiry_detail_head, null);
		// The header is added here, before initData's callback sets any adapter.
		listView.addHeaderView(v);
		TextView questionText = (TextView) v.findViewById(R.id.question);
		questionText.setText(askPriceItem.getQuestionText());
		ImageView questionImg = (ImageView) v.findViewById(R.id.question_img);
		// The image URL is passed through BitmapUtil.thumbUrl and then loaded with the options
		// built in onCreate.
		ImageLoader.getInstance().displayImage(
				BitmapUtil.thumbUrl(askPriceItem.getQuestionImg()), questionImg,
				options);
	}

	private void initData() {
		Map<String, String> map = new HashMap<String, String>();
		// askid is sent only together with the credentials. Without them the request carries just
		// size and page.
		if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(token)) {
			map.put("mobile", mobile);
			map.put("token", token);
			map.put("askid", askPriceItem.getId() + "");
		}
		// Page 1 asks for 5 answers. loadData sends no size, so later pages use whatever the
		// server defaults to.
		map.put("size", "5");
		map.put("page", "1");
		MyApplication
				.getApp()
				.postXmlData(
						"http://203.0.113.10/sfuncs/askprice_mob/myask.php",
						map, new MyApplication.Data<AnswerEntity>() {
							@Override
							public void onData(AnswerEntity result) {
								listView.onRefreshComplete();
								if (result != null) {
									Log.e("log",
											"loadMyAskPrice:" + result.getmRet());
									Log.e("log",
											"loadMyAskPrice error:"
													+ result.getErrorMsg());
									if (result.getmRet().equals("1")) {
										Log.e("result ", "list size"
												+ (result.getAnswerList() == null ? 0 : result.getAnswerList().size()));
										totalPage = result.getTotalPage();
										Log.e("log", "init totalPage:"
												+ totalPage);
										// A single page disables loading more. Otherwise the next
										// loadData call requests page 2.
										if (totalPage == 1) {
											listView.onNoMore();
										} else {
											page = 2;
										}
										if (result.getAnswerList() != null) {
											// A new adapter replaces any earlier one, because pull
											// to refresh also calls initData.
											adapter = new InquiryDetailAdapter(
													InquiryDetailActivity.this,
													result.getAnswerList(),askPriceItem);
											listView.setAdapter(adapter);
										}

									} else if (result.getmRet().equals("0")
											&& "dateempty".equals(
													result.getErrorMsg())) {

										// An empty adapter is still set, so the question header
										// appears. The tip view and listView.onTooLess mark that
										// there are no answers.
										listView.setAdapter(new InquiryDetailAdapter(
												InquiryDetailActivity.this,
												new ArrayList<AnswerItem>(),
												askPriceItem));
										tip.setVisibility(View.VISIBLE);
										listView.onTooLess();
									}
								}
							}

							@Override
							public void error(int code, String msg) {
								Toast.makeText(InquiryDetailActivity.this, msg,Toast.LENGTH_LONG).show();
								listView.onLoadComplete();
								listView.onRefreshComplete();
							}
						}, AnswerEntity.class);
	}

	private void initView() {
		askPriceItem = new AskPriceItem();
		Intent intent = getIntent();
		askPriceItem.setQuestionImg(intent.getStringExtra("imgUrl"));
		askPriceItem.setQuestionText(intent.getStringExtra("question"));
		// A missing "id" or "user_id" extra becomes 0.
		askPriceItem.setId(intent.getIntExtra("id", 0));
		askPriceItem.setNick(intent.getStringExtra("nick"));
		askPriceItem.setHead(intent.getStringExtra("head"));
		askPriceItem.setUserId(intent.getIntExtra("user_id", 0));
		listView = (CustomListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the first two rows are the list headers
				if (adapter != null && position > 1
						&& position <= adapter.getCount() + 1) {
					// The index is position - 2. Example: when adapter.getCount() is 3, positions
					// 2 to 4 map to indices 0 to 2, and position 5 and above are skipped.
					AnswerItem ansItem = adapter.getList().get(position - 2);
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("from", "reply");
					intent.putExtra("question",
							askPriceItem.getQuestionText() + "");
					intent.putExtra("imgUrl", askPriceItem.getQuestionImg());
					intent.putExtra("id", askPriceItem.getId());
					// The chat target is the person who answered, not the person who asked. Only
					// the question text, image and id come from askPriceItem.
					intent.putExtra("user_id", ansItem.getUserId());
					intent.putExtra("nick", ansItem.getNickName());
					intent.putExtra("head", ansItem.getHeadUrl());
					startActivity(intent);
				}
			}
		});
		listView.setonRefreshListener(new CustomListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull to refresh reloads page 1 and replaces the adapter.
				initData();
			}
		});
		listView.setonLoadListener(new CustomListView.OnLoadListener() {

			@Override
			public void onLoad() {
				loadData();
			}
		});
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		tip = (TextView) findViewById(R.id.tip);
	}

	/**
	 * Requests the current page, then advances page when totalPage > 1 and signals the end once
	 * page exceeds totalPage. Example: with totalPage 3 and page 2, page becomes 3 and more can
	 * still load. The next call moves page to 4, which is greater than 3, so onNoMore is called.
	 */
	protected void loadData() {
		Map<String, String> map = new HashMap<String, String>();
		if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(token)) {
			map.put("mobile", mobile);
			map.put("token", token);
			map.put("askid", askPriceItem.getId() + "");
		}
		map.put("page", page + "");
		MyApplication
				.getApp()
				.postXmlData(
						"http://203.0.113.10/sfuncs/askprice_mob/myask.php",
						map, new MyApplication.Data<AnswerEntity>() {
							@Override
							public void onData(AnswerEntity result) {
								listView.onLoadComplete();
								if (result != null) {
									if (result.getmRet().equals("1")) {
										totalPage = result.getTotalPage();
										if (totalPage > 1) {
											page += 1;
										}
										if (page > totalPage) {
											listView.onNoMore();
										}
										// Answers are appended only if initData has already
										// created an adapter. Otherwise this page's answers are
										// not shown.
										if (result.getAnswerList() != null && adapter != null) {
											adapter.list.addAll(result
													.getAnswerList());
											adapter.notifyDataSetChanged();
										}
									} else if (result.getmRet().equals("0")) {

									}
								} else {
									// A null result means the response could not be turned into an
									// AnswerEntity, so a server-error toast is shown.
									Toast.makeText(context, "服务器异常，请稍后重试",
											Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void error(int code, String msg) {
								Toast.makeText(InquiryDetailActivity.this, msg,Toast.LENGTH_LONG).show();
								listView.onLoadComplete();
							}
						}, AnswerEntity.class);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
