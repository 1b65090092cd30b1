/*
 * Lists the user's price questions with their answers. Each row shows the question text and image,
 * then either an answer thumbnail that opens a zoom screen or the answer text. Images load through
 * Universal Image Loader with the options built in the constructor, and rows are recycled through
 * a ViewHolder.
 */
package com.dorrerel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreza.askprice.R;
import com.dorrerel.model.AnswerItem;
import com.dorrerel.model.AskPriceItem;
import com.dorrerel.model.Message;
import com.dorrerel.utils.BitmapUtil;
import com.dorrerel.views.ImageZoomActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class QuotationAdapter extends BaseAdapter {

	private DisplayImageOptions options;
	/**
	 * Read directly by getCount and getView. getItem does not expose elements because it returns
	 * null, and getItemId is always 0.
	 */
	public ArrayList<AskPriceItem> list;
	private Context context;

	public QuotationAdapter(ArrayList<AskPriceItem> list, Context context) {
		this.list = list;
		this.context = context;

		// The answer_default drawable is shown while loading, for an empty URI and on failure.
		// Loading waits 1000 ms, and images are cached on disk only, not in memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.answer_default) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.answer_default) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.answer_default) // 设置图片加载或解码过程中发生错误显示的图片
				.resetViewBeforeLoading(false)  // default 设置图片在下载前是否重置，复位
				.delayBeforeLoading(1000)
				.cacheInMemory(false) // default
				.cacheOnDisc(true)
				.build(); // 创建配置过的DisplayImageOption对象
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.my_offerprice_item, null);

			holder.questionImg = (ImageView) convertView
					.findViewById(R.id.questionImg);
			holder.questionText = (TextView) convertView
					.findViewById(R.id.questionText);
			holder.answer = (TextView) convertView.findViewById(R.id.answer);
			holder.answerImg = (ImageView) convertView
					.findViewById(R.id.answerimg);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String question = list.get(position).getQuestionText();
		if (!TextUtils.isEmpty(question)) {
			holder.questionText.setText(question);
		} else {
			holder.questionText.setText("");
		}
		// Appending "" turns a null image value into the string "null", which is why that literal
		// hides the image.
		String url = list.get(position).getQuestionImg() + "";
		Log.e("log", "quotation adapter："+ url);
		if (!TextUtils.isEmpty(url)){
			if ("null".equals(url)) {
				holder.questionImg.setVisibility(View.GONE);
			}
			else {
				holder.questionImg.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(url,
						holder.questionImg, options);
			}
		}

		final AnswerItem answerItem = list.get(position).getAnswerItem();
		if (answerItem != null) {
			// The same conversion applies here: appending "" turns null into "null", so only an
			// empty answer text takes the image branch.
			String answer = answerItem.getAnswerText() + "";
			String answerImage = answerItem.getAnswerImg() + "";
			if (TextUtils.isEmpty(answer)) {
				holder.answerImg.setVisibility(View.VISIBLE);
				holder.answer.setVisibility(View.GONE);
				// The list shows a thumbnail URL from BitmapUtil.thumbUrl, while a click passes
				// the raw answer image value to ImageZoomActivity as imageUrl.
				ImageLoader.getInstance().displayImage(
						BitmapUtil.thumbUrl(answerImage), holder.answerImg,
						options);
				holder.answerImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								ImageZoomActivity.class);
						intent.putExtra("imageUrl", answerItem.getAnswerImg());
						context.startActivity(intent);
					}
				});
			} else {
				holder.answerImg.setVisibility(View.GONE);
				// When Message.isOrder2 accepts the answer, the text is blanked and coloured red
				// instead of shown. Other answers use default_black, which also resets a red
				// colour left by a recycled row.
				if (Message.isOrder2(answer)) {
					holder.answer.setText("");
					holder.answer.setTextColor(Color.RED);
				} else {
					holder.answer.setText(answer);
					holder.answer
							.setTextColor(context.getResources().getColor(
									R.color.default_black));
				}
				holder.answer.setVisibility(View.VISIBLE);
			}
		} else {
			// A question with no answer item hides both answer views.
			holder.answer.setVisibility(View.GONE);
			holder.answerImg.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView questionImg;
		TextView questionText;
		TextView answer;
		ImageView answerImg;
	}

}
