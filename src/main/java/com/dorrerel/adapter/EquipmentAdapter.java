/*
 * Backs a list that always reports exactly four rows. Each row is inflated from equipment_item
 * with a ViewHolder holding its image and name views; the entity list passed to the constructor is
 * stored but not read by these methods.
 */
package com.dorrerel.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreza.askprice.R;
import com.dorrerel.model.ShowAskPriceEntity;

import java.util.ArrayList;
import java.util.Map;

public class EquipmentAdapter extends BaseAdapter {

	private Activity mContext;
	public ArrayList<ShowAskPriceEntity> list;
	private AsyncTask<String, String, Map<String, Object>> task;

	public EquipmentAdapter(Activity context, ArrayList<ShowAskPriceEntity> arrayList) {
		mContext = context;
		list = arrayList;

	}

	@Override
	public int getCount() {
		// The count is fixed, so an empty list or a longer one still yields four rows.
		return 4;
	}

	@Override
	public Object getItem(int position) {
		// No item or id is exposed: getItem is null and every position has id 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is returned exactly as it is. Nothing is bound to the holder's views, so
		// each row shows the layout's own contents.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.equipment_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.equipmentName = (TextView) convertView
					.findViewById(R.id.equipmentName);
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}

		return convertView;
	}

	public class ViewHolder {
		ImageView img;
		TextView equipmentName;
	}
}
