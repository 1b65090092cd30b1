/*
 * Runs a chat screen about one ask-price question between the asker and a supplier. The role, the
 * two endpoints and the question come from the launching intent. On start the screen loads the
 * history once from the initial endpoint. While the activity is resumed it polls the other
 * endpoint every second for newer messages, and pull-to-refresh fetches older ones. Text is sent
 * with Volley and images with a background upload. An order button queries the order tied to the
 * question and routes to the create or detail screen, whose results update the button. When
 * something was sent, finish reports RESULT_OK to the caller.
 */
package com.dorrerel.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorrerel.MyApplication;
import com.dorrerel.activities.order.OrderCreateActivity;
import com.dorrerel.activities.order.OrderDetailActivity;
import com.dorrerel.adapter.ChatAdapter;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.model.ChatMessageEntity;
import com.dorrerel.model.Message;
import com.dorrerel.model.Order;
import com.dorrerel.utils.BitmapUtil;
import com.dorrerel.utils.FileUtils;
import com.dorrerel.utils.InputMethodUtils;
import com.dorrerel.utils.MaskDialog;
import com.dorrerel.utils.NetWorkUtils;
import com.dorrerel.utils.UpData;
import com.dorrerel.utils.XMLParser;
import com.dorrerel.views.ImageZoomActivity;
import com.dorrerel.views.talk.MsgListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the back, send and attach buttons, and its own
 * refresh listener for the message list.
 */
@SuppressLint("NewApi")
public class ChatActivity extends Activity implements OnClickListener,MsgListView.IXListViewListener {

	private MsgListView listView;
	/**
	 * Backs the adapter in chronological display order. Refresh loads insert at index 0 and poll
	 * loads append, so the first and last ids mark the loaded range.
	 */
	private List<Message> msgList = new ArrayList<Message>();
	private ChatAdapter adapter;
	private Button btnSend, btnAdd;
	private EditText inputText;
	private Intent intent;
	private LinearLayout questionLayout;
	private TextView  questionText;
	private String meNick , meHead,url;
	/**
	 * Holds whichever history load was started last; the initial load, refresh and poll all reuse
	 * this field.
	 */
	private AsyncTask<String,String,ChatMessageEntity> task;
	private AsyncTask<String,String,String> uploadTask;
	private int totalPage;
	private SharedPreferences sp;
	private String mobile, token;
	private TextView btnBack,pickImage,takePhoto;
	private LinearLayout photoLayout;
	private Button btnOrder;
	/**
	 * Folder for camera captures and for the re-saved copies of images that are uploaded.
	 */
	private static final String PATH_HEAD = Environment.getExternalStorageDirectory().getPath() + "/sampleapp/img/";

	private Handler mHandler = new Handler();
	/**
	 * Set once a message or order has been created here, and read by finish to report RESULT_OK.
	 */
	private Boolean updateAnsNum = false;
	/**
	 * Page number sent with refresh and poll loads; the initial load sets it to 1 when more than
	 * one page exists.
	 */
	private int page = 0;
	private AskPriceItem askPriceItem;
	/**
	 * True only when the launch extra selects the supplier role. It decides header placement,
	 * order routing and which id fills each order query field.
	 */
	private boolean isSeller = false;
	/**
	 * Kept in a field because the camera writes to this path and onActivityResult request 1 reads
	 * it back.
	 */
	private String tempImagePath = null;
	private String initUrl;
	/**
	 * Null until the order query succeeds; order clicks fetch it first while it is still null.
	 */
	private Order order;

	/**
	 * Request codes 1 and 2 are used for camera and gallery, so the order screens use 100 and 101.
	 */
	private final static int REQUEST_CREATE_ORDER = 100;
	private final static int REQUEST_DETAIL_ORDER = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_answer);
		// Views are bound first because initData writes to them. registEvents comes after initData
		// because it needs the adapter built there.
		initView();
		initData();
		registEvents();
		initAllAskPrice("first");
	}
	
	private void initData(){
		// The user's credentials and profile come from the login preferences; missing keys default
		// to empty strings.
		sp=getSharedPreferences("login", Context.MODE_PRIVATE);
		mobile = sp.getString("mobile","");
		token = sp.getString("token","");
		meNick=sp.getString("nick", "");
		meHead=sp.getString("head", "");
		
		intent=getIntent();
		
		askPriceItem = new AskPriceItem();
		askPriceItem.setQuestionImg(intent.getStringExtra("imgUrl"));
		askPriceItem.setQuestionText(intent.getStringExtra("question"));
		// A missing id or user_id extra becomes 0, and that 0 is what the order and chat requests
		// then send.
		askPriceItem.setId(intent.getIntExtra("id", 0));
		askPriceItem.setNick(intent.getStringExtra("nick"));
		askPriceItem.setHead(intent.getStringExtra("head"));
		askPriceItem.setUserId(intent.getIntExtra("user_id", 0));
		adapter=new ChatAdapter(ChatActivity.this, R.layout.msg_item_layout, msgList);
		// The adapter is given both parties' nick and head so each row can show the right avatar.
		adapter.setMe(meNick, meHead);
		adapter.setOther(askPriceItem.getNick(), askPriceItem.getHead());
		questionText.setText(askPriceItem.getQuestionText());
		if(TextUtils.isEmpty(askPriceItem.getQuestionText())){
			questionLayout.setVisibility(View.GONE);
		}
		
		listView.setAdapter(adapter);
		String from = intent.getStringExtra("from");
		// The launch extra picks the poll endpoint (url) and the initial-history endpoint
		// (initUrl), and marks the supplier role.
		if(from.equals("wybj")){
			url = "http://203.0.113.10/sfuncs/askprice_mob/afterorbeforesupply.php";
			initUrl = "http://203.0.113.10/sfuncs/askprice_mob/inquirytoask.php";
			isSeller = true;
		}else if(from.equals("reply")){
			url = "http://203.0.113.10/sfuncs/askprice_mob/afterorbeforeask.php";
			initUrl = "http://203.0.113.10/sfuncs/askprice_mob/asktoinquiry.php";
			((TextView)findViewById(R.id.title)).setText(askPriceItem.getNick()+"的回答");
			btnOrder.setVisibility(View.GONE);
		}
		// Non-sellers start with the button hidden; initOrder shows it only after an order is
		// found.
		if(!isSeller){
			btnOrder.setVisibility(View.GONE);
		}
		// Queries the order without opening it, only to set the button label and visibility.
		initOrder(false);
		initHeadView();
	}
	/**
	 * 列表头部：显示提问内容
	 */
	private void initHeadView(){
		// Puts the question itself at the top of the list as a message row: on the left for a
		// supplier (it comes from the other party), on the right with the user's own avatar for
		// the asker.
		View v=LayoutInflater.from(this).inflate(R.layout.msg_item_layout, null);
		DisplayImageOptions optionUser = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.user_default)
		.showImageForEmptyUri(R.drawable.user_default)
		.showImageOnFail(R.drawable.user_default)
		.resetViewBeforeLoading(false)
		.cacheInMemory(true)
		.cacheOnDisc(true).build();
		if(isSeller){
			v.findViewById(R.id.left_layout).setVisibility(View.VISIBLE);
			TextView leftMsg = (TextView)v.findViewById(R.id.left_msg);
			ImageView leftImg = (ImageView)v.findViewById(R.id.left_img);
			
			// The row shows a thumbnail URL; tapping it opens the full image in the zoom screen.
			ImageLoader.getInstance().displayImage(BitmapUtil.thumbUrl(askPriceItem.getQuestionImg()), leftImg);
			
			leftImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatActivity.this, ImageZoomActivity.class);
					intent.putExtra("imageUrl", askPriceItem.getQuestionImg());
					startActivity(intent);
				}
			});
			
			leftMsg.setText(askPriceItem.getQuestionText());
			
			TextView nickText = (TextView)v.findViewById(R.id.left_nick);
			ImageView headImg = (ImageView)v.findViewById(R.id.left_head_img);
			nickText.setText(askPriceItem.getNick());
			ImageLoader.getInstance().displayImage(askPriceItem.getHead(), headImg,optionUser);
		}else{
			v.findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
			TextView rightMsg = (TextView)v.findViewById(R.id.right_msg);
			ImageView rightImg = (ImageView)v.findViewById(R.id.right_img);
			ImageLoader.getInstance().displayImage(BitmapUtil.thumbUrl(askPriceItem.getQuestionImg()), rightImg);
			rightMsg.setText(askPriceItem.getQuestionText());
			TextView nickText = (TextView)v.findViewById(R.id.rigth_nick);
			ImageView headImg = (ImageView)v.findViewById(R.id.right_head_img);
			nickText.setText(meNick);
			ImageLoader.getInstance().displayImage(meHead, headImg,optionUser);
			
			rightImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatActivity.this, ImageZoomActivity.class);
					intent.putExtra("imageUrl", askPriceItem.getQuestionImg());
					startActivity(intent);
				}
			});
		}
		listView.addHeaderView(v);
	}
	
	/**
	 * Posts a hiddenorder query for this question and, when click is true, opens the order once it
	 * arrives. A dimming dialog blocks input until either callback dismisses it.
	 */
	private void initOrder(final boolean click){
		final Dialog dialog = MaskDialog.show(this);
		        Map<String,String> map = new HashMap<String, String>();
				 
				 map.put("act", "hiddenorder");
				 map.put("askid", askPriceItem.getId()+"");
				 SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
				 String userId=sp.getString("uid", "");
				 // The role decides which side of the pair the stored uid fills; the other party's
				 // id comes from the question's user id.
				 if(isSeller){
					 map.put("askuserid", askPriceItem.getUserId()+"");
					 map.put("suppliersid", userId);
				 }else{
					 map.put("suppliersid", askPriceItem.getUserId()+"");
					 map.put("askuserid",userId);
				 }
				MyApplication.getApp().postData("http://203.0.113.10/sfuncs/askprice_mob/flow.php", map,new MyApplication.Data<Order>() {

			           @Override
					public void onData(Order data) {
						dialog.dismiss();
						order = data;
						if(isSeller){
							// Sellers get the edit label only at status 9 and the view label
							// otherwise; askers always get view, and the button is now shown.
							if(order.getStatus()==9){
								btnOrder.setText("编辑订单");
							}else{
								btnOrder.setText("查看订单");
							}
						}else{
							btnOrder.setVisibility(View.VISIBLE);
							btnOrder.setText("查看订单");
						}
						if(click){
							clickOrder();
						}
					}

					@Override
					public void error(int code,String msg) {
						dialog.dismiss();
						// Error code 2 hides the button for askers. For sellers it replaces the
						// listener set in registEvents, so a tap goes straight to clickOrder with
						// order still null, which opens the create screen.
						if(code==2){
							if(!isSeller){
								btnOrder.setVisibility(View.GONE);
							}else{
								btnOrder.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										clickOrder();
									}
								});
							}
						}else{
							// Any other error code only shows the server message; order stays
							// null, so the next tap queries again.
							Toast.makeText(ChatActivity.this, msg+"", Toast.LENGTH_SHORT).show();
						}
					}
				 
			 
			 }, Order.class);
				 
	}
	private void registEvents() {
		// The tag tracks the collapsed state. It starts null, so the first tap collapses the
		// question to one line, and the next tap restores up to 100 lines.
		questionLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getTag()!=null){
					questionText.setMaxLines(100);
					v.setTag(null);
				}else{
					questionText.setMaxLines(1);
					v.setTag(true);
				}
			}
		});
		
		OnClickListener itemsOnClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The folder is created before either branch, so the camera's output path and
				// later saved copies have a parent directory.
				File f = new File(PATH_HEAD);
				if(!f.exists()){
					f.mkdirs();
				}
				switch (v.getId()) {
				case R.id.tv_chatmain_affix_take_picture:
					Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Each capture gets a fresh UUID-named file. Camera results arrive as request
					// 1 and gallery picks as request 2.
					tempImagePath = PATH_HEAD + UUID.randomUUID().toString() + ".jpg";
					cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(tempImagePath)));
					startActivityForResult(cameraintent, 1);
					break;

				case R.id.tv_chatmain_affix_album:
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent, 2);
					Log.e("log", "btn_pick_photo finish");
					break;
				default:
					break;
				}
			}
		};
		takePhoto.setOnClickListener(itemsOnClick);
		pickImage.setOnClickListener(itemsOnClick);
		
		final LinearLayout activityRootView = (LinearLayout)this.findViewById(R.id.main);
		// 软键盘弹出时隐藏图片选择面板
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		  @Override
		  public void onGlobalLayout() {
		    // 根视图与布局的高度差较大时视为软键盘已弹出
		    int heightDiff = activityRootView.getRootView().getHeight()-activityRootView.getHeight();
		    if(heightDiff>100){
		    	photoLayout.setVisibility(View.GONE);
		    }
		  }
		});
		
		btnOrder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no order cached yet, the click first queries it; initOrder(true) then calls
				// clickOrder from its success callback.
				if(order == null){
					initOrder(true);
				}else{
					clickOrder();
				}
			}
		});
		
		// Order rows inside the list use the same route as the title-bar button.
		adapter.setOrderClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(order == null){
					initOrder(true);
				}else{
					clickOrder();
				}
			}
		});
	}

	private void initView() {
		questionLayout=(LinearLayout) findViewById(R.id.my_question);
		questionText=(TextView) findViewById(R.id.questionText);
		inputText = (EditText) findViewById(R.id.edt_answer_content);
		listView = (MsgListView) findViewById(R.id.listview);
		// Only pull-to-refresh is used; onLoadMore is left empty.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		btnBack=(TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnSend = (Button) findViewById(R.id.btn_commit);
		btnSend.setOnClickListener(this);
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		btnOrder = (Button) findViewById(R.id.right_order);
		photoLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		takePhoto = (TextView) findViewById(R.id.tv_chatmain_affix_take_picture);
		pickImage = (TextView) findViewById(R.id.tv_chatmain_affix_album);
	}
	 
    // 加载数据
	protected void loadAllAskPrice(final int type,final LoadMessage listener) {
		if (!NetWorkUtils.isNetworkAvailable(ChatActivity.this)) {
			Toast.makeText(ChatActivity.this, "网络不可用，请检查网络是否已连接", Toast.LENGTH_LONG)
					.show();
			listView.stopRefresh();
		} else {
			task=new AsyncTask<String, String, ChatMessageEntity>(){

				@Override
				protected ChatMessageEntity doInBackground(
						String... params) {
					List<Map<String, Object>> list= new ArrayList<Map<String,Object>>();
					Map<String, Object> orderMap = new HashMap<String, Object>();
					if(!TextUtils.isEmpty(mobile)&&!TextUtils.isEmpty(token)){
						orderMap.put("mobile", mobile);
						orderMap.put("token", token);
					}
					orderMap.put("page", page);
					orderMap.put("askid", askPriceItem.getId());
					orderMap.put("inquireid", askPriceItem.getUserId());
					orderMap.put("suppliersid", askPriceItem.getUserId());
					orderMap.put("type",type);
					// 刷新时取最早一条消息的id，否则取最新一条
					if(msgList.size()!=0){
						// Example: with ids [5, 6, 9] loaded, a refresh sends 5 and a poll sends
						// 9.
						orderMap.put("messageid", type==1?msgList.get(0).getId():msgList.get(msgList.size()-1).getId() );
					}else{
						orderMap.put("messageid", 0);
					}
					
					list.add(orderMap);
					Log.e("log", "talk load keys:"+orderMap.keySet());
					return XMLParser.getDataForPost(url, list,ChatMessageEntity.class,isSeller);
				}

				@Override
				protected void onPostExecute(ChatMessageEntity result) {
					super.onPostExecute(result);
					// The listener runs before the result is checked, so a poll reschedules itself
					// even when the response is null. Because this runs on the main thread, the
					// list update below still finishes before the next poll fires a second later.
					if(listener!=null){
						listener.success();
					}
					listView.stopRefresh();
					if(result!=null){
						if (result.getmRet().equals("1")) {
							 totalPage = result.getTotalPage();
							// Every successful load with more than one page advances page, so
							// repeated loads keep stepping forward.
							if(totalPage>1){
								page++;
							}
							
							if(result.getList()!=null){
								// The response list is reversed before insertion, so its items go
								// into msgList in the opposite order from the response.
								Collections.reverse(result.getList());
								if(type==1){
									msgList.addAll(0, result.getList());
									adapter.notifyDataSetChanged();
									
								}else{
									msgList.addAll(result.getList());
									// 只保留最新的一条订单消息
									boolean hasOrder = false;
									// Walking backward keeps only the last order message and
									// removes earlier ones; removing at i does not shift the
									// indices still to visit. Example: [A(order), B, C(order)]
									// becomes [B, C].
									for(int i=msgList.size()-1;i>=0;i--){
										Message msg = msgList.get(i);
										if(!hasOrder){
											hasOrder=msg.isOrder();
										}else{
											if(msg.isOrder()){
												msgList.remove(i);
											}
										}
									}
									adapter.notifyDataSetChanged();
									// 滚动到底部
									listView.setSelection(listView.getBottom());
								}
							}
							
						}else if(result.getmRet().equals("0")){
						}
					}else{
						Toast.makeText(ChatActivity.this, "服务器异常，请稍后重试", Toast.LENGTH_LONG)
						.show();
					}
				}
				
				
			};
			task.execute("");
		}

	}

	   // 加载数据
		protected void initAllAskPrice(final String type ) {
			if (!NetWorkUtils.isNetworkAvailable(ChatActivity.this)) {
				Toast.makeText(ChatActivity.this, "网络不可用，请检查网络是否已连接", Toast.LENGTH_LONG)
						.show();
			} else {
				task=new AsyncTask<String, String, ChatMessageEntity>(){

					@Override
					protected ChatMessageEntity doInBackground(
							String... params) {
						List<Map<String, Object>> list= new ArrayList<Map<String,Object>>();
						Map<String, Object> orderMap = new HashMap<String, Object>();
						if(!mobile.equals("")&&!token.equals("")){
							orderMap.put("mobile", mobile);
							orderMap.put("token", token);
						}
						orderMap.put("page", 0);
						orderMap.put("askid", askPriceItem.getId());
						orderMap.put("inquireid", askPriceItem.getUserId());
						orderMap.put("suppliersid", askPriceItem.getUserId());
						Log.e("log", "chat map keys "+orderMap.keySet());
						list.add(orderMap);
						return XMLParser.getDataForPost(initUrl, list,ChatMessageEntity.class,isSeller);
					}

					@Override
					protected void onPostExecute(ChatMessageEntity result) {
						super.onPostExecute(result);
						//处理数据
						if("first".equals(type)){
							
						}
						if(result!=null){
							if (result.getmRet().equals("1")) {
								 totalPage = result.getTotalPage();
								// Any total other than 1, including 0, makes later loads start
								// from page 1.
								if(totalPage!=1){
									page=1;
								}
								if(result.getList()!=null){
									Collections.reverse(result.getList());
									msgList.addAll(result.getList());
									listView.setAdapter(adapter);
									// 滚动到底部
									listView.setSelection(listView.getBottom());
								}
							}else if(result.getmRet().equals("0")){
							}
						}
						
					}
				};
				task.execute("");
			}

		}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_commit:
			// Input is trimmed, so whitespace-only text sends nothing.
			String content = inputText.getText().toString().trim();
			if (!"".equals(content)) {
				Message msg = new Message(content,1);
				sendMessage(msg);
			}
			break;
		case R.id.btn_add:
			takePhoto();
			break;
		}
	}

	// 发送消息
	public void sendMessage(final Message msg) {
		// The input is cleared as soon as sending starts, before the server answers.
		inputText.setText("");
		StringRequest request = new StringRequest(Request.Method.POST, "http://203.0.113.10/sfuncs/askprice_mob/replyquestion.php",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						Log.e("log", "onResponse"+response);
						try {
							JSONObject result = new JSONObject(response);
							if (result.get("success").equals("upsuccess")) {
								// The sent message is added here only when the list was empty,
								// together with its server id and the result flag. The poll skips
								// empty lists, so this first entry is what lets the 1-second poll
								// start fetching.
								if(msgList.size()==0){
									updateAnsNum = true;
									msgList.add(msg);
									msg.setId(result.getInt("messageid"));
									adapter.notifyDataSetChanged();
									// 滚动到底部
									listView.setSelection(listView.getBottom());
								}
							} else {
								Toast.makeText(ChatActivity.this,
										"服务器错误，发送失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(ChatActivity.this,
									"服务器错误，发送失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Toast.makeText(ChatActivity.this,
								"服务器错误，发送失败", Toast.LENGTH_SHORT).show();
					}
					
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", token);
				map.put("mobile",mobile);
				map.put("replytext", msg.getContent());
				map.put("inid", askPriceItem.getId()+"");
				map.put("suppliersid", askPriceItem.getUserId()+"");
				Log.v("main",map.keySet().toString());
				return map;
			}
		};
		MyApplication application = (MyApplication) getApplication();
		// Queued through the application object, whose listener reports queueing errors as a
		// toast.
		application.add(request,new MyApplication.Listener() {
			
			@Override
			public void error(String msg) {
				Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh asks for older messages; no listener, because nothing reschedules after
		// it.
		loadAllAskPrice(1, null);
	}

	@Override
	public void onLoadMore() {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Polling runs only between onResume and onPause; onPause also removes the pending
		// runnable.
		paused = false;
		loadMsgEverytime();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		mHandler.removeCallbacks(poll);
	}
	
	private boolean paused = false;
	private Runnable poll;
	// 页面可见时每秒轮询新消息
	private void loadMsgEverytime(){
		if(!paused){
			mHandler.removeCallbacks(poll);
			mHandler.postDelayed(poll = new Runnable() {
				
				@Override
				public void run() {
					if(msgList.size()==0 || !NetWorkUtils.isNetworkAvailable(ChatActivity.this)){
						loadMsgEverytime();
						return;
					}
					loadAllAskPrice(2,new LoadMessage() {
						@Override
						public void success() {
							loadMsgEverytime();
						}
					});
				}
			}, 1000);
		}
	}
	/**
	 * 切换拍照/相册选择面板
	 */
	private void takePhoto(){
		// Toggles the attach panel. On opening it makes the input-method call first, then shows
		// the panel 300 ms later, so the layout has settled before the layout listener, which
		// hides the panel while the gap exceeds 100, checks again.
		if(photoLayout.getVisibility() == View.GONE){
				InputMethodUtils.openInputMethod(ChatActivity.this, false, inputText);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						photoLayout.setVisibility(View.VISIBLE);
					}
				}, 300);
			
		}else{
			photoLayout.setVisibility(View.GONE);
		}
	}
	

	    
	    /**
	     * 处理拍照、选图及订单页面返回的结果
	     */
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      switch (requestCode) {
	      case 1:
	    	  // A cancelled capture is ignored, so the empty file path is never uploaded.
	    	  if(resultCode==RESULT_OK){
	    		  addPhoto(tempImagePath);
	    	  }
	    	  break;
	      case 2:
	    	  if(resultCode==RESULT_OK){
	    		  Log.e("log", "onActivityResult 2 begin");
	    		  // The gallery returns a content Uri, which FileUtils resolves to a file path
	    		  // before copying.
	    		  String path = FileUtils.getRealFilePath(this,data.getData());
	    		  addPhoto(path);
	    		  Log.e("log", "onActivityResult 2 finish");
	    	  }
	    	  break;
	      case REQUEST_CREATE_ORDER:
	    	  if(resultCode==RESULT_OK){
	    		  // After an order is created, the order is queried again for the label. With an
	    		  // empty chat the history is reloaded, and the result flag is set for the caller.
	    		  initOrder(false);
	    		  if(msgList.size()==0){
		       		  initAllAskPrice("");
		       		updateAnsNum = true;
	    		  }
	    	  }
	    	   
	    	  break;
	      case REQUEST_DETAIL_ORDER:
	    	  // The detail screen returns the new status as its result code. Only a positive code
	    	  // that differs from the cached status is applied, and any status other than 9
	    	  // switches the label to view.
	    	  if(resultCode>0 && resultCode != order.getStatus()){
	    		  order.setStatus(resultCode);
	     		  if(resultCode!=9){
	     			 btnOrder.setText("查看订单");
	     		  }
	    	  }
	    	  break;
	      }
	  }
	  
	  public void addPhoto(String path) {
		 // The image is re-saved to a new UUID-named JPEG under PATH_HEAD, and only that copy is
		 // uploaded; if saving fails, nothing is sent.
		 String aimPath = PATH_HEAD + UUID.randomUUID().toString() + ".jpeg";
		List<String> photos = new ArrayList<String>();
		if(FileUtils.saveImage(path, aimPath)){
			photos.add(aimPath);
			doPublish(photos);
		}else{
			Toast.makeText(this,"上传失败",Toast.LENGTH_SHORT).show();
		}
	}
	  
	  /**
	   * Uploads the listed image files with the same form fields as a text reply, minus the text,
	   * to the reply endpoint.
	   */
	  private void doPublish(final List<String> photos){
			uploadTask = new AsyncTask<String, String, String>(){
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
				@Override
				protected String doInBackground(String... params) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("token", token);
					map.put("mobile", mobile);
					map.put("inid", askPriceItem.getId()+"");
					map.put("suppliersid", askPriceItem.getUserId()+"");
					return UpData.upPicAndTextForPostFile2("http://203.0.113.10/sfuncs/askprice_mob/replyquestion.php", map,photos );
				} 
				@Override
				protected void onPostExecute(String resultText) {
					super.onPostExecute(resultText);
					try {
						JSONObject result = new JSONObject(resultText);
						if (result.get("success").equals("upsuccess")) {
							// As with text, a local row is added only when the list was empty. It
							// shows the first photo through a file Uri to the saved copy.
							if(msgList.size()==0){
								Message msg = new Message();
								msg.setType(1);
								msg.addPhoto(Uri.parse("file://"+photos.get(0)).toString());
								msgList.add(msg);
								msg.setId(result.getInt("messageid"));
								adapter.notifyDataSetChanged();
								// 滚动到底部
								listView.setSelection(listView.getBottom());
								updateAnsNum = true;
							}
						} else {
							Toast.makeText(ChatActivity.this,
									"服务器错误，发送失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ChatActivity.this,
								"服务器错误，发送失败", Toast.LENGTH_SHORT).show();
					}
				}
			};
			uploadTask.execute("");
		}
	  
	  @Override
	  public void onBackPressed() {
		  // Back first closes the attach panel; only a second press leaves the screen.
		  if(photoLayout.getVisibility()==View.VISIBLE){
			  photoLayout.setVisibility(View.GONE);
		  }else{
			  super.onBackPressed();
		  }
	  }
	  
	  @Override
		public void finish() {
			// The flag is cleared after use, so RESULT_OK is set at most once per raised flag.
			if(updateAnsNum){
				setResult(RESULT_OK);
			    updateAnsNum = false;
			}
			super.finish();
		}
	  /**
	   * 处理订单的点击事件
	   */
	  private void clickOrder(){
		  Intent intent = new Intent(ChatActivity.this, OrderCreateActivity.class);
			if(isSeller && order == null){
				intent.putExtra("id", askPriceItem.getId());
				intent.putExtra("buyer_id", askPriceItem.getUserId());
				startActivityForResult(intent, REQUEST_CREATE_ORDER);
			}else{
				if(isSeller && order.getStatus()==9){
					Map<String,String> map = new HashMap<String, String>();
					 
					 map.put("order_id", order.getId()+"");
					 map.put("act", "select");
					 
					MyApplication.getApp().postData("http://203.0.113.10/sfuncs/askprice_mob/flow.php", map,new MyApplication.Data<Order>() {

						@Override
						public void onData(Order o) {
							order = o;
							// The status may have changed elsewhere since the last query, so the
							// fresh copy decides the route. Only the detail path expects a result
							// back; the edit screen is started without one.
							if(o.getStatus()!=9){
								Intent intent = new Intent(ChatActivity.this, OrderDetailActivity.class);
								intent.putExtra("order_id", order.getId());
								intent.putExtra("isSell", true);
								startActivityForResult(intent, REQUEST_DETAIL_ORDER);
							}else{
								Intent intent = new Intent(ChatActivity.this, OrderCreateActivity.class);
								intent.putExtra("order_id", order.getId());
								startActivity(intent);
							}
						}

						@Override
						public void error(int code, String msg) {
							Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					 }, Order.class);
				}else{
					Intent intent2 = new Intent(ChatActivity.this, OrderDetailActivity.class);
					intent2.putExtra("order_id", order.getId());
					intent2.putExtra("isSell", isSeller);
					startActivityForResult(intent2, REQUEST_DETAIL_ORDER);
				}
				
			}
	  }
}
