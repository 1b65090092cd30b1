/*
 * Binds AskPriceItem entries to list rows inside a Fragment: time, question text, quote count,
 * nickname, avatar and a thumbnail of the question image loaded through Universal Image Loader.
 * Tapping the image opens a zoom screen on the full URL. The offer button sends a logged-out user
 * to login, refuses a quote on the user's own question, and otherwise opens the chat screen for a
 * result. Rows are recycled through ViewHolder tags, and the public list can be swapped with
 * setList.
 */
package com.dorrerel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.activities.ChatActivity;
import com.dorrerel.activities.LoginActivity;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.utils.BitmapUtil;
import com.dorrerel.views.ImageZoomActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

@SuppressLint("NewApi")
public class AskPriceAdapter extends BaseAdapter {
	private Fragment mFragment;
	private AsyncTask<String, String, Map<String, Object>> task;
	/**
	 * Question images use the answer placeholder and are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	private DisplayImageOptions optionsUser;
	public ArrayList<AskPriceItem> list;
	private SharedPreferences sp;

	public ArrayList<AskPriceItem> getList() {
		return list;
	}

	public void setList(ArrayList<AskPriceItem> list) {
		this.list = list;
	}

	public AskPriceAdapter(Fragment fragment, ArrayList<AskPriceItem> list) {
		this.mFragment = fragment;
		this.list = list;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.answer_default)
				.showImageForEmptyUri(R.drawable.answer_default)
				.showImageOnFail(R.drawable.answer_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).build();

		// Avatars use the user placeholder and are cached only in memory.
		optionsUser = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.showImageOnFail(R.drawable.user_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(false).build();
	}

	@Override
	public int getCount() {

		// A null list shows zero rows.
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
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AskPriceItem askPriceItem = list.get(position);
		ViewHolder holder;
		// Inflates and looks up child views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mFragment.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.askprice_item, null);

			holder.questionImg = (ImageView) convertView
					.findViewById(R.id.question_img);
			holder.questionText = (TextView) convertView
					.findViewById(R.id.question_text);
			holder.head = (ImageView) convertView.findViewById(R.id.head_img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.btnOfferPrice = (Button) convertView
					.findViewById(R.id.btn_offerprice);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The text fields are filled only for a non-null item.
		if (askPriceItem != null) {
			holder.time.setText(askPriceItem.getTime());

			holder.questionText.setText(askPriceItem.getQuestionText());
			holder.num.setText(askPriceItem.getAnswerNum() + "报价");
			holder.name.setText(list.get(position).getNick()+"");
		}
		// The avatar is loaded for every bound row, and resetViewBeforeLoading clears the recycled
		// row's old image first.
		final String headUrl = list.get(position).getHead();
		ImageLoader.getInstance().displayImage(headUrl, holder.head,
				optionsUser);
		// Appending "" turns a null URL into the text "null", which is why the click check below
		// also rejects "null".
		final String url = askPriceItem.getQuestionImg()+"";
		// The row shows the thumbnail URL, while the zoom screen and the chat screen get the full
		// URL.
		ImageLoader.getInstance().displayImage(BitmapUtil.thumbUrl(url), holder.questionImg,
				options);
		holder.questionImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(url) && !"null".equals(url)) {
					Intent intent = new Intent(mFragment.getActivity(),
							ImageZoomActivity.class);
					intent.putExtra("imageUrl", url);
					mFragment.startActivity(intent);
				}
			}
		});
		holder.btnOfferPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login preferences are read at click time, so a login or logout made after the
				// row was bound still applies.
				sp = mFragment.getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
				// An empty token is treated as logged out.
				if (sp.getString("token", "").equals("")) {
					Intent intent = new Intent(mFragment.getActivity(),
							LoginActivity.class);
					mFragment.startActivity(intent);
				} else {
					Log.v("main",askPriceItem+"");
					// Compares both ids as strings: a stored uid of "42" and a getUserId() of 42
					// both become "42", so the user gets the own-question toast.
					if (sp.getString("uid", "").equals(askPriceItem.getUserId()+"")) {
						Toast.makeText(mFragment.getActivity(), "不能对自己的问价进行报价",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						Intent intent = new Intent(mFragment.getActivity(),
							ChatActivity.class);
						intent.putExtra("from", "wybj");
						intent.putExtra("question", askPriceItem.getQuestionText()+"");
						intent.putExtra("imgUrl", url);
						intent.putExtra("id", askPriceItem.getId());
						intent.putExtra("user_id",askPriceItem.getUserId());
						intent.putExtra("nick", askPriceItem.getNick());
						intent.putExtra("head", askPriceItem.getHead());
						// The request code encodes the row, so row 3 gives 1004.
						mFragment.startActivityForResult(intent, position+1001);
					}
				}
			};
		});
		return convertView;
	}

	public class ViewHolder {
		ImageView questionImg;
		TextView questionText;
		ImageView head;
		TextView name;
		Button btnOfferPrice;
		TextView time;
		TextView num;
	}
}
