/*
 * Grid adapter over a list of image file paths, plus one final cell showing the add-photo image.
 * Cells are square, with a side of 80dp converted to pixels once in the constructor. Each photo is
 * decoded downsampled through FileUtils.readBitMap, on every getView call.
 */
package com.dorrerel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorrerel.utils.FileUtils;
import com.melreza.askprice.R;

import java.util.List;

/**
 * 问价图片网格：每张图一格，最后一格是“添加图片”。
 */
public class PhotoGridViewAdapter extends BaseAdapter {
	// 格子边长(dp)
	private static final int CELL_SIZE = 80;

	private Context mContext;
	private List<String> paths;
	private int cellSize;

	public PhotoGridViewAdapter(Context context, List<String> paths) {
		mContext = context;
		this.paths = paths;
		// Converts dp to pixels. At density 2.0 this gives 160 px.
		cellSize = (int) (CELL_SIZE * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		// The extra cell is the add button, so an empty path list still shows one cell.
		return paths.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no path and returns null.
		return position < paths.size() ? paths.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only ImageView convert views are reused. A new one gets its size and crop mode once.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		if (position == paths.size()) {
			// 添加图片
			imageView.setImageResource(R.drawable.publish_camera_bg);
		} else {
			// Decoding runs on the calling thread. When the file cannot be read the bitmap is
			// null, and the cell shows no image.
			imageView.setImageBitmap(FileUtils.readBitMap(paths.get(position), cellSize, cellSize));
		}
		return imageView;
	}
}
