/*
 * Lists the signed-in user's own price inquiries. Every row shows the same avatar and nickname,
 * read once from the "login" SharedPreferences in the constructor, next to the item's question
 * text, time, answer count and an optional question image. Rows are recycled through a ViewHolder
 * tag: the per-user parts are filled only at inflation, while item fields are rebound on every
 * call. A question image appears as a thumbnail and opens ImageZoomActivity with the full URL when
 * tapped.
 */
package com.dorrerel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreza.askprice.R;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.utils.BitmapUtil;
import com.dorrerel.views.ImageZoomActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class InquiryAdapter extends BaseAdapter {
	/**
	 * Question thumbnails use answer_default as the placeholder and are cached on disk; the avatar
	 * options below use user_default and cache in memory only.
	 */
	private DisplayImageOptions options;
	private DisplayImageOptions optionsUser;
	private Activity mContext;
	/**
	 * Read directly by getCount and getView; a null list counts as zero rows.
	 */
	public ArrayList<AskPriceItem> list;
	private AsyncTask<String, String, Map<String, Object>> task;
	private String headUrl;
	private String name;

	public InquiryAdapter(Activity context, ArrayList<AskPriceItem> arrayList) {
		mContext = context;
		list = arrayList;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.answer_default)
		.showImageForEmptyUri(R.drawable.answer_default)
		.showImageOnFail(R.drawable.answer_default)
		.resetViewBeforeLoading(false) 
		.cacheInMemory(true)  
		.cacheOnDisc(true) 
		.build();
		
		optionsUser = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.showImageOnFail(R.drawable.user_default)
				.resetViewBeforeLoading(false)  
				.cacheInMemory(true) 
				.cacheOnDisc(false) 
				.build();
		// The head and nick keys become null when absent; the avatar options then fall back to the
		// user_default placeholder.
		SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		headUrl = sp.getString("head", null);
		name = sp.getString("nick", null);
	}
	
	public ArrayList<AskPriceItem> getList() {
		return list;
	}

	public void setList(ArrayList<AskPriceItem> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		 return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are reached only through list, so getItem returns null and every id is 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_askprice_item,null);
			holder.questionImg = (ImageView) convertView.findViewById(R.id.question_img);
			holder.questionText = (TextView) convertView.findViewById(R.id.question_text);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			holder.head = (ImageView) convertView.findViewById(R.id.head_img);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			
			// Set once at inflation because every row belongs to the same user.
			ImageLoader.getInstance().displayImage(headUrl,holder.head,optionsUser);
			holder.name.setText(name);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.questionText.setText(list.get(position).getQuestionText());
		holder.time.setText(list.get(position).getTime());
		// Shows the answer count followed by a fixed suffix, e.g. 3 becomes "3报价".
		holder.num.setText(list.get(position).getAnswerNum()+"报价");
		
		final String url = list.get(position).getQuestionImg();
		Log.i("log", "MY askprice url:----------------"+url);
		// The literal string "null" also counts as no image, as well as an empty or null value.
		if(!TextUtils.isEmpty(url) && !"null".equals(url)){
			// The row shows a thumbnail, but the zoom screen receives the full URL.
			ImageLoader.getInstance().displayImage(BitmapUtil.thumbUrl(url), holder.questionImg,options);
			holder.questionImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mContext, ImageZoomActivity.class);
					intent.putExtra("imageUrl", url);
					mContext.startActivity(intent);
				}
			});
		}else{
			// Resets the image and removes the click listener so a recycled row does not keep the
			// previous question's image or zoom action.
			holder.questionImg.setImageResource(R.drawable.answer_default);
			holder.questionImg.setOnClickListener(null);
		}

		return convertView;
	}

	public class ViewHolder {
		ImageView questionImg;
		TextView questionText;
		TextView name;
		TextView num;
		ImageView head;
		TextView time;
	}
}
