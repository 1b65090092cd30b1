/*
 * Builds one editable row per product directly into a ViewGroup, with no view recycling: reload
 * clears the group and inflates every row again. As the user types, each row's three fields write
 * name, price and count back into the shared Product list, and price or count edits notify the
 * optional change listener. Deleting a row removes the product and rebuilds all rows, so positions
 * stay in step with the list.
 */
package com.dorrerel.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.melreza.askprice.R;
import com.dorrerel.model.Product;

import java.text.NumberFormat;
import java.util.List;

public class ProductAddAdapter {
	private Context context;
	private List<Product> datas;
	/**
	 * Grouping is off, so a value such as 1234.5 is shown without a thousands separator and can be
	 * parsed back by Double.valueOf in the watchers.
	 */
	private NumberFormat nf;
	private OnPriceOrAmountChangeListener listener;
	private ViewGroup viewGroup;

	public ProductAddAdapter(final ViewGroup viewGroup, Context context,
			List<Product> datas) {
		super();
		this.context = context;
		this.datas = datas;
		this.viewGroup = viewGroup;
		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		// This runs before any listener can be set, so the setText calls of the first build reach
		// no listener. Later reloads do notify it.
		reload();
	}

	public void setOnPriceOrAmountChangeListener(
			OnPriceOrAmountChangeListener l) {
		this.listener = l;
	}

	public void reload() {
		viewGroup.removeAllViews();
		for (int i = 0; i < datas.size(); i++) {
			viewGroup.addView(getView(i));
		}
	}

	public View getView(final int position) {
		final Product product = datas.get(position);
		View convertView;
		final Holder holder;
		convertView = LayoutInflater.from(context).inflate(
				R.layout.order_product_item, null);
		holder = new Holder();
		convertView.setTag(holder);
		holder.type = (EditText) convertView.findViewById(R.id.product_type);
		holder.price = (EditText) convertView.findViewById(R.id.product_price);
		holder.count = (EditText) convertView.findViewById(R.id.product_count);
		holder.del = (Button) convertView.findViewById(R.id.del);
		holder.type.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// All three watchers read the row index from the type field's tag. Indices past
				// the end of the list are ignored.
				int position = (Integer) holder.type.getTag();
				if (position >= datas.size()) {
					Log.e("main", "edit changed error");
					return;
				}
				datas.get(position).setName(s.toString());
			}
		});
		holder.price.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int position = (Integer) holder.type.getTag();
				if (position >= datas.size()) {
					Log.e("main", "edit changed error");
					return;
				}
				try {
					// An empty field counts as 0. Text that does not parse throws, the catch drops
					// it, and both the product and the listener are left untouched.
					double price = s.length() == 0 ? 0 : Double.valueOf(s.toString());
					datas.get(position).setPrice(price);
					if (listener != null) {
						listener.change();
					}
				} catch (Exception e) {
				}
			}
		});
		holder.count.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int position = (Integer) holder.type.getTag();
				if (position >= datas.size())
					return;
				try {
					double count = s.length() == 0 ? 0 : Double.valueOf(s.toString());
					datas.get(position).setCount(count);
					if (listener != null) {
						listener.change();
					}
				} catch (Exception e) {
				}
			}
		});
		// The tags must be set before the setText calls below, because setText fires the watchers.
		// Without the tags, getTag would return null and the Integer cast would fail.
		holder.type.setTag(position);
		holder.price.setTag(position);
		holder.count.setTag(position);
		holder.type.setText(product.getName());
		// A price or count of zero is shown as an empty field.
		holder.price
				.setText(product.getPrice() == 0.00 ? "" : nf.format(product
						.getPrice()));
		holder.count
				.setText(product.getCount() == 0.0 ? "" : nf.format(product
						.getCount()));
		// The delete button appears only when there are two or more products, so the last product
		// cannot be deleted from here. Example: deleting position 1 of three products leaves two,
		// and reload rebuilds them as positions 0 and 1.
		if (datas.size() > 1) {
			holder.del.setVisibility(View.VISIBLE);
			holder.del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					datas.remove(position);
					reload();
				}
			});
		} else {
			holder.del.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class Holder {
		EditText type;
		EditText price;
		EditText count;
		Button del;
	}

	public interface OnPriceOrAmountChangeListener {
		public void change();
	}
}
