/*
 * Paged list of the user's sold or bought orders, chosen by the "isSell" extra. load(p) posts
 * act=orders with the login mobile, token and page. It replaces the list for page 1 and appends
 * for later pages. The fields page and totalPage decide whether scrolling to the end loads more.
 * The list reloads on every onResume, and tapping a row opens OrderDetailActivity.
 */
package com.dorrerel.activities.order;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.adapter.OrderManageAdapter;
import com.dorrerel.model.Order;
import com.dorrerel.views.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单管理: isSell为true时列出卖出的订单, false时列出买入的订单
 */
public class OrderManageActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private CustomListView listView;
	private TextView btnBack, title, tip;
	private List<Order> list;
	private OrderManageAdapter adapter;
	private boolean isSell;
	/**
	 * The next page to request. It becomes p + 1 after each successful load.
	 */
	private int page = 1;
	/**
	 * The server's totalpage. It is 0 before the first reply, so a load-more then ends with
	 * onNoMore.
	 */
	private int totalPage;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_manage);
		isSell = getIntent().getBooleanExtra("isSell", false);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		initView();
		registEvents();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次回到前台都重新加载, 订单状态的变化才能显示出来
		load(1);
	}

	private void initView() {
		btnBack = (TextView) findViewById(R.id.btn_back);
		title = (TextView) findViewById(R.id.title);
		tip = (TextView) findViewById(R.id.tip);
		listView = (CustomListView) findViewById(R.id.listview);
		title.setText(isSell ? "我卖出的订单" : "我买入的订单");
		list = new ArrayList<Order>();
		adapter = new OrderManageAdapter(list, this, isSell);
		listView.setAdapter(adapter);
	}

	private void registEvents() {
		btnBack.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setonRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh loads page 1, whose reply clears the list.
				load(1);
			}
		});
		listView.setonLoadListener(new CustomListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// For example, with totalPage 3, page 3 is loaded, and once page is 4 the list
				// reports no more.
				if (totalPage >= page) {
					load(page);
				} else {
					listView.onNoMore();
				}
			}
		});
	}

	private Map<String, String> getMap(int page) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("act", "orders");
		map.put("mobile", sp.getString("mobile", ""));
		map.put("token", sp.getString("token", ""));
		map.put("sell", isSell ? "1" : "0");
		map.put("page", page + "");
		return map;
	}

	/**
	 * 加载第p页, 第1页时重新加载
	 */
	private void load(final int p) {
		MyApplication.getApp().postDatas("http://203.0.113.10/sfuncs/askprice_mob/flow.php", getMap(p), new MyApplication.Datas<Order>() {

			@Override
			public void onDatas(List<Order> data, int total) {
				// Both completion calls run whichever gesture started the load.
				listView.onRefreshComplete();
				listView.onLoadComplete();
				totalPage = total;
				if (p == 1) {
					// Only a page-1 reply clears the list, so a refresh replaces the contents and
					// later pages append.
					list.clear();
				}
				list.addAll(data);
				adapter.notifyDataSetChanged();
				tip.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
				// With p=1 and total=1, page becomes 2, which is more than 1, so onTooLess runs.
				// With p=2 and total=2, onNoMore runs instead.
				page = p + 1;
				if (totalPage < page) {
					if (p == 1) {
						listView.onTooLess();
					} else {
						listView.onNoMore();
					}
				}
			}

			@Override
			public void error(int code, String msg) {
				// On error, page and the list stay unchanged, so the next load asks for the same
				// page again.
				listView.onRefreshComplete();
				listView.onLoadComplete();
				Toast.makeText(OrderManageActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}, Order.class);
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 第0行是下拉刷新的头部
		if (position >= 1 && position <= list.size()) {
			Order order = list.get(position - 1);
			Intent intent = new Intent(this, OrderDetailActivity.class);
			intent.putExtra("order_id", order.getId());
			intent.putExtra("isSell", isSell);
			// No result is requested. The onResume reload shows any status change made in the
			// detail screen.
			startActivity(intent);
		}
	}
}
