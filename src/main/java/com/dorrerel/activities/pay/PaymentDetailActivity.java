/*
 * Shows a paged list of account transactions, filtered by a radio group into all, income or
 * expenses, and loads ten rows per page from the server. refreshData reloads page 1 and loadMore
 * appends the next page. Both share page, activity_totalPage, the login preferences in sp and the
 * request counter, which tags each reload so replies from a replaced reload are dropped.
 * Pull-to-refresh and filter changes go through refresh, and the list's load listener drives
 * loadMore. loadMore reads sp, which refreshData assigns, so a reload must run before any load.
 */
package com.dorrerel.activities.pay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.adapter.PaymentDetailAdapter;
import com.dorrerel.model.PayInfo;
import com.dorrerel.views.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentDetailActivity extends Activity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
     private Context mContext;  
     private CustomListView listView;
     /**
      * Next page for loadMore: becomes 2 after a first page with more pages to come, and goes up
      * by one after each appended page.
      */
     private int page=1;     
     /**
      * Total page count from the last accepted first-page reply; loadMore asks for more only while
      * page does not exceed it.
      */
     private int activity_totalPage;
     private List <PayInfo> list;
     private PaymentDetailAdapter adapter;
     private TextView btnBack;
     private RadioGroup group;
     private SharedPreferences sp;
     private int state_type=0;//支出和收益类型,0=全部，1=收益，2=支出
     /**
      * First-page results cached per filter, keyed by the type as a string, such as "1".
      */
     private Map <String,List<PayInfo>> payinfoMap;
     private int request;//最近一次刷新的序号, 之前请求的回复不再用
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_detail);
        payinfoMap=new HashMap<String, List<PayInfo>>();
        mContext=this;
        initView();
        initData();
        registEvents();
    }
	
    private void registEvents() {
			listView.setonRefreshListener(new CustomListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					listView.onTooLess();
					refresh("refresh");
				}
			});
			listView.setonLoadListener(new CustomListView.OnLoadListener() {
				
				@Override
				public void onLoad() {
					loadMore();
				}
			});
	}


	/**
	 * Creates a fresh list and adapter, replacing those made in initView, then starts the first
	 * load; the fetch callbacks write into this list.
	 */
	private void initData() {
        list = new ArrayList<PayInfo>();
        adapter = new PaymentDetailAdapter(list,mContext,"paymentdetail");
        listView.setAdapter(adapter);
        refresh("first");
    }


	/**
	 * "first" comes from onCreate and from filter changes, and may use the cache; any other flag,
	 * as sent by pull-to-refresh, always refetches.
	 */
	private void refresh(String flag) {
		if(flag.equals("first")){
		    if(payinfoMap.get(state_type)  == null){
		    	refreshData("first");
			}else{

				list.add((PayInfo) payinfoMap.get(state_type));
				adapter.notifyDataSetChanged();
			}
		}else{
			refreshData("refresh");
		}
	}


	private void refreshData(String type) {
		// Clears the rows first, so rows from the previous filter are not shown while the request
		// is pending.
		list.clear();
		adapter.notifyDataSetChanged();
		if ("first".equals(type)) {
			listView.initRefresh();
		}
		Map<String, String> map = new HashMap<String, String>();
		sp = this.getSharedPreferences("login", MODE_PRIVATE);
		map.put("token", sp.getString("token", ""));
		map.put("mobile", sp.getString("mobile", ""));
		map.put("type", ""+state_type);
		map.put("act", "acc");
		// A reload always asks for page 1 with 10 rows per page.
		map.put("page", "1");
		map.put("size", "10");
		// Each reload takes a new number. Switching filters twice gives 1 and then 2, so a late
		// reply for 1 fails the check below and is ignored.
		final int current = ++request;
		MyApplication.getApp().postDatas("http://203.0.113.10/sfuncs/askprice_mob/flow.php", map, new MyApplication.Datas<PayInfo>() {

			@Override
			public void error(int code, String msg) {
				Log.e("log", "msg:" + msg);
				listView.onTooLess();
				listView.onRefreshComplete();
			}

			@Override
			public void onDatas(List<PayInfo> data, int totalPage) {
				if (current != request) {
					return;
				}
				activity_totalPage = totalPage;
				listView.onRefreshComplete();
				listView.onLoadComplete();
				if (data.size() != 0) {
					// With a single page the list is marked as having no more; otherwise loadMore
					// continues from page 2.
					if (activity_totalPage == 1) {
						listView.onNoMore();
					} else {
						page = 2;
					}
					payinfoMap.put(state_type+"",data);
					list.addAll(data);
					adapter.notifyDataSetChanged();
				} else {
					// An empty first page leaves the list cleared.
					listView.onTooLess();
				}
			}
		}, PayInfo.class);
	}


	private void initView(){
        listView=(CustomListView) findViewById(R.id.listview);

        list = new ArrayList<PayInfo>();
        adapter = new PaymentDetailAdapter(list,mContext,"paymentdetail");
        listView.setAdapter(adapter);
        btnBack=(TextView) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        group=(RadioGroup) findViewById(R.id.radio_group);
        group.setOnCheckedChangeListener(this);
    }
    
    private void loadMore() {
		// With totalPage 3 and page 2, page 2 is requested and the reply moves page to 3; the next
		// load requests page 3, and 3 > 3 fails, so the list is marked as having no more.
		if (activity_totalPage >= page) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("page", page + "");
			Log.i("tag","page"+page);
			map.put("mobile", sp.getString("mobile", ""));
			map.put("token", sp.getString("token", ""));
			map.put("type", ""+state_type);
			map.put("act", "acc");
			map.put("size", "10");
			// Takes the current reload's number without incrementing it, so a reload started while
			// this page is pending makes its reply stale.
			final int current = request;
			MyApplication.getApp().postDatas("http://203.0.113.10/sfuncs/askprice_mob/flow.php", map, new MyApplication.Datas<PayInfo>() {

				@Override
				public void error(int code, String msg) {
					listView.onLoadComplete();
					listView.onRefreshComplete();
					Toast.makeText(PaymentDetailActivity.this, msg, Toast.LENGTH_SHORT)
							.show();
				}

				@Override
				public void onDatas(List<PayInfo> data, int totalPage) {
					if (current != request) {
						return;
					}
					listView.onLoadComplete();
					// Appends behind the rows already shown.
					list.addAll(data);
					adapter.notifyDataSetChanged();
					if (totalPage > page) {
						page += 1;
					} else {
						listView.onNoMore();
					}
				}
			}, PayInfo.class);
		}else{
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


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than the three buttons leave state_type unchanged.
		switch (checkedId) {
		case R.id.all:
			state_type=0;
			break;
		case R.id.income://收入
			state_type=PayInfo.TYPE_SHOURU;
			break;
		case R.id.expenses://支出
			state_type=PayInfo.TYPE_ZHICHU;
			break;
		}
		listView.onTooLess();
		// Every filter change reloads through the "first" path.
		refresh("first");
	}
   
}
