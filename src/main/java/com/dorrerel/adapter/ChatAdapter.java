/*
 * Renders a two-sided chat list. Each Message goes into a left-hand or right-hand bubble depending
 * on getType, and within that side it shows as text, an image thumbnail, or an order card parsed
 * from JSON content. Both sides' names and avatars come from setMe and setOther, but they are
 * written only when a row view is first inflated, so both setters should run before the list first
 * draws. Thumbnails and avatars load through the shared ImageLoader with two option sets. Tapping
 * an image opens ImageZoomActivity with the message's first photo URL.
 */
package com.dorrerel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melreza.askprice.R;
import com.dorrerel.model.Message;
import com.dorrerel.utils.BitmapUtil;
import com.dorrerel.views.ImageZoomActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends ArrayAdapter<Message> {

	/**
	 * Nickname and avatar URL for the left-hand side, set through setOther and read only while a
	 * new row is being inflated.
	 */
	private String oNick;
	private String oHead;
	/**
	 * Nickname and avatar URL for the right-hand side, set through setMe and likewise read only at
	 * inflation.
	 */
	private String meNick;
	private String meHead;
	/**
	 * Layout inflated for every new row; it is the same resource id the constructor hands to
	 * ArrayAdapter.
	 */
	private int resourceId = 0;
	/**
	 * Message thumbnail options: answer_default stands in while loading, for an empty URI and on
	 * failure, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Avatar options: user_default is the placeholder, and avatars are cached in memory only, not
	 * on disk.
	 */
	private DisplayImageOptions optionUser;
	/**
	 * Attached to both order cards only when a row is inflated, so it must be set before rows
	 * exist; rows created earlier keep whatever listener they got.
	 */
	private View.OnClickListener orderClickListener;
	public View.OnClickListener getOrderClickListener() {
		return orderClickListener;
	}
	public void setOrderClickListener(View.OnClickListener orderClickListener) {
		this.orderClickListener = orderClickListener;
	}
	public void setMe(String nick,String head){
		this.meNick=nick;
		this.meHead=head;
	}
	public void setOther(String nick,String head){
		this.oNick=nick;
		this.oHead=head;
	}
	public ChatAdapter(Context context, int textViewResourceId,List<Message> objects) {
		super(context, textViewResourceId, objects);
		resourceId=textViewResourceId;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.answer_default)
		.showImageForEmptyUri(R.drawable.answer_default)
		.showImageOnFail(R.drawable.answer_default)
		.resetViewBeforeLoading(false)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		optionUser = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.user_default)
		.showImageForEmptyUri(R.drawable.user_default)
		.showImageOnFail(R.drawable.user_default)
		.resetViewBeforeLoading(false)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.build();
	}
	/**
	 * Reuses convertView and its ViewHolder tag. The side comes from getType (0 is left, any other
	 * value right), then the content kind from getMsgType (1 image, 0 text, anything else order).
	 * Each branch sets the visibility of both the chat and order layouts for its side, so a
	 * recycled row never keeps the previous message's layout.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final Message msg = getItem(position);
		if (convertView == null) {
			view=LayoutInflater.from(getContext()).inflate(resourceId, null);
			ViewHolder viewHolder=new ViewHolder();
			viewHolder.leftLayout=(RelativeLayout) view.findViewById(R.id.left_layout);
			viewHolder.rightLayout=(RelativeLayout) view.findViewById(R.id.right_layout);
			viewHolder.leftOrderLayout=(RelativeLayout) view.findViewById(R.id.left_order_layout);
			viewHolder.rightOrderLayout=(RelativeLayout) view.findViewById(R.id.right_order);
			viewHolder.rightChatLayout=(LinearLayout) view.findViewById(R.id.right_chat);
			viewHolder.leftChatLayout=(LinearLayout) view.findViewById(R.id.left_chat);
			TextView leftNick=(TextView) view.findViewById(R.id.left_nick);
			// Nicks and avatars are applied here and never on rebinding, because they are the same
			// for every row of a side.
			leftNick.setText(oNick);
			TextView rightNick=(TextView) view.findViewById(R.id.rigth_nick);
			rightNick.setText(meNick);
			ImageView leftHead=(ImageView) view.findViewById(R.id.left_head_img);
			ImageLoader.getInstance().displayImage(oHead, leftHead, optionUser);
			ImageView rightHead=(ImageView) view.findViewById(R.id.right_head_img);
			ImageLoader.getInstance().displayImage(meHead, rightHead, optionUser);
			viewHolder.leftMsg=(TextView) view.findViewById(R.id.left_msg);
			viewHolder.rightMsg=(TextView) view.findViewById(R.id.right_msg);
			viewHolder.leftImg=(ImageView) view.findViewById(R.id.left_img);
			viewHolder.rightImg=(ImageView) view.findViewById(R.id.right_img);
			// The order labels are looked up inside their own card layouts; the right card uses
			// the _r ids.
			viewHolder.rightOrderName=(TextView) viewHolder.rightOrderLayout.findViewById(R.id.order_name_r);
			viewHolder.rightOrderNo=(TextView) viewHolder.rightOrderLayout.findViewById(R.id.order_no_r);
			viewHolder.leftOrderName=(TextView) viewHolder.leftOrderLayout.findViewById(R.id.order_name);
			viewHolder.leftOrderNo=(TextView) viewHolder.leftOrderLayout.findViewById(R.id.order_no);
			
			viewHolder.rightOrderLayout.setOnClickListener(orderClickListener);
			viewHolder.leftOrderLayout.setOnClickListener(orderClickListener);
			
			// Storing the holder lets recycled rows skip every findViewById call.
			view.setTag(viewHolder);
		} else {
			view=convertView;
		}
		ViewHolder holder=(ViewHolder) view.getTag();
		if (msg.getType() == 0) {
			holder.leftLayout.setVisibility(View.VISIBLE);
			holder.rightLayout.setVisibility(View.GONE);
			if (msg.getMsgType()==1) {//image
				holder.leftOrderLayout.setVisibility(View.GONE);
				holder.leftChatLayout.setVisibility(View.VISIBLE);
				// Clears the text bubble so a recycled row that last showed text does not keep
				// that text beside the image.
				holder.leftMsg.setText("");
				holder.leftImg.setVisibility(View.VISIBLE);
				// Image messages must carry at least one photo, because get(0) is read here and
				// again when the image is tapped.
				ImageLoader.getInstance().displayImage(BitmapUtil.thumbUrl(msg.getPhotos().get(0)), holder.leftImg, options);
			}
			else if (msg.getMsgType()==0) {
				holder.leftOrderLayout.setVisibility(View.GONE);
				holder.leftChatLayout.setVisibility(View.VISIBLE);
				holder.leftMsg.setText(msg.getContent());
				holder.leftImg.setVisibility(View.GONE);
			}else {//order
				holder.leftOrderLayout.setVisibility(View.VISIBLE);
				holder.leftChatLayout.setVisibility(View.GONE);
				try {
					// Order content is a JSON object with goods_type and order_sn. If parsing
					// fails or a key is missing, the trace is printed and the labels keep whatever
					// text the row showed before.
					JSONObject order=new JSONObject(msg.getContent());
					holder.leftOrderName.setText(order.getString("goods_type"));
					holder.leftOrderNo.setText(order.getString("order_sn"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Any type other than 0, not just 1, is drawn on the right.
			holder.leftLayout.setVisibility(View.GONE);
			holder.rightLayout.setVisibility(View.VISIBLE);
			if (msg.getMsgType()==1) {//image
				holder.rightChatLayout.setVisibility(View.VISIBLE);
				holder.rightOrderLayout.setVisibility(View.GONE);
				holder.rightMsg.setText("");
				holder.rightImg.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(BitmapUtil.thumbUrl(msg.getPhotos().get(0)), holder.rightImg, options);
			}
			else if (msg.getMsgType()==0){
				holder.rightMsg.setText(msg.getContent());
				holder.rightImg.setVisibility(View.GONE);
				holder.rightOrderLayout.setVisibility(View.GONE);
				holder.rightChatLayout.setVisibility(View.VISIBLE);
			}else {
				holder.rightOrderLayout.setVisibility(View.VISIBLE);
				holder.rightChatLayout.setVisibility(View.GONE);
				try {
					JSONObject order=new JSONObject(msg.getContent());
					holder.rightOrderName.setText(order.getString("goods_type"));
					holder.rightOrderNo.setText(order.getString("order_sn"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// A new listener is built on every bind so that it captures this row's msg; a recycled
		// view therefore opens the photo of the message it now shows.
		View.OnClickListener imageClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getContext(), ImageZoomActivity.class);
				intent.putExtra("imageUrl", msg.getPhotos().get(0));
				getContext().startActivity(intent);
			}
		};
		holder.rightImg.setOnClickListener(imageClickListener);
		holder.leftImg.setOnClickListener(imageClickListener);
		return view;
	}
	/**
	 * Caches both sides' views for one row, since each row carries the left and right variants and
	 * toggles between them.
	 */
	class ViewHolder{
		RelativeLayout leftLayout,rightLayout,leftOrderLayout,rightOrderLayout;
		LinearLayout rightChatLayout,leftChatLayout;
		TextView leftMsg,rightMsg;
		ImageView leftImg,rightImg;
		TextView rightOrderName,rightOrderNo;
		TextView leftOrderName,leftOrderNo;
	}
}
