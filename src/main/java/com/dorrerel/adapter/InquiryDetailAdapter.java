/*
 * Shows the answers to one price inquiry and lets the user open a chat with each answerer. Each
 * row binds an AnswerItem's time, text, nickname, avatar and order status. Its reply area starts
 * ChatActivity with both the inquiry (from the AskPriceItem given to the constructor) and the
 * answerer's id, nick and avatar. setAdoptStatus posts an adopt or un-adopt request through the
 * application's add method, sending the token and mobile from the "login" preferences. It changes
 * a button's text, colour and icon only when the server answers success; adoptAnswer connects that
 * call to a checkbox's check changes.
 */
package com.dorrerel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorrerel.MyApplication;
import com.dorrerel.activities.ChatActivity;
import com.dorrerel.model.AnswerItem;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.model.Message;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryDetailAdapter extends BaseAdapter {

	private Activity mContext;
	
	public ArrayList<AnswerItem> list;
	/**
	 * The inquiry these answers belong to; it supplies the question text, image and id to chat
	 * intents and the askid request parameter.
	 */
	private AskPriceItem askPriceItem;
	private AsyncTask<String, String, Map<String, Object>> task;
	private String token;
	private String mobile;
	/**
	 * Read inside getParams rather than cached, so each request sends the token and mobile stored
	 * at that moment.
	 */
	private SharedPreferences sp;

	public InquiryDetailAdapter(Activity context, ArrayList<AnswerItem> arrayList, AskPriceItem item) {
		mContext = context;
		list = arrayList;
		askPriceItem = item;
		sp = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
	}
	
	public ArrayList<AnswerItem> getList() {
		return list;
	}

	public void setList(ArrayList<AnswerItem> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		 return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Binds the AnswerItem at position on every call, whether the view is new or recycled; only
	 * the view lookups are done once per inflated row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AnswerItem ansItem = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.answer_item, null);
			holder.head = (ImageView) convertView.findViewById(R.id.head);
			holder.answer = (TextView) convertView.findViewById(R.id.answer);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.adopt = (CheckBox) convertView.findViewById(R.id.adopt);
			holder.reply = (LinearLayout) convertView.findViewById(R.id.reply);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.time.setText(ansItem.getTime());
		// When Message.isOrder2 matches the answer text, the text is cleared and shown in red.
		// Both branches set the colour, so a recycled row does not stay red.
		if(Message.isOrder2(ansItem.getAnswerText())){
			holder.answer.setText("");
			holder.answer.setTextColor(Color.RED);
		}else{
			holder.answer.setText(ansItem.getAnswerText());
			holder.answer.setTextColor(mContext.getResources().getColor(R.color.default_black));
		}
		// The answerer's nickname followed by a fixed suffix.
		holder.name.setText((ansItem.getNickName())+" 回复你");
		// Appending "" makes the value non-null for the emptiness check, so only an empty string
		// skips loading; no display options are passed here.
		String url=list.get(position).getHeadUrl() +"";
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url,holder.head);
		}
		// Only the label text and colour reflect getAdopt; the checkbox's checked state is not
		// touched here.
		if(ansItem.getAdopt()){
			holder.adopt.setText("已收到订单");
			holder.adopt.setTextColor(mContext.getResources().getColor(R.color.red));
		}else{
			holder.adopt.setText("未收到订单");
			holder.adopt.setTextColor(mContext.getResources().getColor(R.color.default_grey));
		}
		
		// Recreated on every bind so the chat opens for the answerer this row currently shows.
		holder.reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext,ChatActivity.class);
				intent.putExtra("from", "reply");
				// Appending "" turns a null question text into the string "null" rather than a
				// missing extra.
				intent.putExtra("question", askPriceItem.getQuestionText()+"");
				intent.putExtra("imgUrl", askPriceItem.getQuestionImg());
				intent.putExtra("id", askPriceItem.getId());
				intent.putExtra("user_id", ansItem.getUserId());
				intent.putExtra("nick", ansItem.getNickName());
				intent.putExtra("head", ansItem.getHeadUrl());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	public class ViewHolder {
		ImageView head;
		TextView answer;
		TextView name;
		TextView time;
		CheckBox adopt;
		LinearLayout reply;
	}
	
	/**
	 * Each change of the checkbox's checked state sends the new state to setAdoptStatus, along
	 * with the message id.
	 */
	private void adoptAnswer(final CheckBox adopt,final String mesid){
		adopt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.e("log", "adopt:"+isChecked);
				setAdoptStatus(isChecked,mesid,adopt);
			}
		});
	}
	/**
	 * Takes a Button, so a CheckBox can be passed here: CheckBox is a CompoundButton, which is a
	 * Button. The button's look changes only after a successful response, so it keeps its previous
	 * text and icon until the server answers.
	 */
	protected void setAdoptStatus(final boolean isChecked,final String mesid, final Button adopt) {
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, "http://203.0.113.10/sfuncs/askprice_mob/adopt.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject suc = new JSONObject(response);
							// If the success key is missing, a JSONException is thrown and printed
							// below. Any value other than "success" is only logged, and the button
							// is left unchanged.
							if(suc.get("success").equals("success")){
								// Checked shows the adopted icon in blue; unchecked restores the
								// grey adopt icon.
								if(isChecked){
									adopt.setText("感兴趣");
									adopt.setTextColor(mContext.getResources().getColor(R.color.blue));
									adopt.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.adopted), null, null, null);
								}else{
									adopt.setText("标记");
									adopt.setTextColor(mContext.getResources().getColor(R.color.default_grey));
									adopt.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.adopt), null, null, null);
								}
							}
							else{
								Log.e("log", "adopt error:"+suc.get("success"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or server error, a short toast appears and the button keeps
						// its current state.
						Toast.makeText(mContext, "服务器错误，发送失败",
								Toast.LENGTH_SHORT).show();
					}
				}) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						map.put("token", sp.getString("token", ""));
						map.put("mobile", sp.getString("mobile", ""));
						map.put("mesid", mesid+"");
						map.put("askid", askPriceItem.getId()+"");
						if(!isChecked)map.put("blur", "1");
						return map;
					}
		};
		// Queues the request through the application object; its error callback shows the message
		// as a long toast.
		MyApplication.getApp().add(stringRequest, new MyApplication.Listener() {
			
			@Override
			public void error(String error) {
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
			}
		});
	}
}
