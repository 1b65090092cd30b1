/*
 * Renders payment history rows. Each PayInfo becomes a title, a signed amount, a date and a
 * balance, plus a withdrawal status label whose visibility depends on draw_type and on the screen
 * named by from. Rows are recycled through a ViewHolder, so each call sets again the fields it
 * uses.
 */
package com.dorrerel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melreza.askprice.R;
import com.dorrerel.model.PayInfo;
import com.dorrerel.utils.DateFormat;
import com.dorrerel.utils.NumberFormat;

import java.util.List;

public class PaymentDetailAdapter extends BaseAdapter {
	private List<PayInfo> list;
	private Context mContext;
	/**
	 * Compared with "cashinfo" in getView, so it must not be null.
	 */
	private String from;
	private TextView nodata;
	public PaymentDetailAdapter(List<PayInfo> list, Context context,String from) {
		super();
		this.list = list;
		mContext = context;
		this.from = from;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final PayInfo payinfo = list.get(position);
		Log.i("tag", "----------"+list.size());
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.paymentdetail_item, null);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.amount = (TextView) view.findViewById(R.id.amount);
			holder.balance = (TextView) view.findViewById(R.id.balance);
			holder.status = (TextView) view.findViewById(R.id.status);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		view.setBackgroundColor(Color.WHITE);
		Log.i("tag", "%%%%%%%%%%%%%"+payinfo.getType());
		// draw_type 0 is an ordinary entry with no withdrawal state. Type 1 shows as a withdrawal
		// with a minus sign and type 2 as an online payment with a plus sign. For example, money
		// 50 of type 2 shows "+" followed by the formatted 50.
		if(payinfo.getDraw_type() == 0)
		{
			Log.i("tag", "DrawType:"+payinfo.getDraw_type());
			holder.status.setVisibility(View.GONE);
			if (payinfo.getType() == 1) {
				
					holder.title.setText("提现");
					holder.amount.setText("-"
							+ NumberFormat.format(list.get(position).getMoney()));
				
			}else if(payinfo.getType() == 2){
				
				holder.title.setText("在线支付");
				holder.amount.setText("+"
						+ NumberFormat.format(list.get(position).getMoney()));
					
				}
			holder.time.setText(DateFormat.format(list.get(position).getDate()));
			holder.balance.setText("余额：" +NumberFormat.format(list.get(position).getBalance()));
			}
			else
			{
				holder.title.setText("提现");
				holder.amount.setText("-"
						+ NumberFormat.format(list.get(position).getMoney()));
				holder.time.setText(DateFormat.format(list.get(position).getDate()));
				holder.balance.setText("余额：" +NumberFormat.format(list.get(position).getBalance()));
				holder.status.setVisibility(View.VISIBLE);
				if(list.get(position).getDraw_type() == 1)
				{
					holder.status.setText("待审核");
				}
				else if(list.get(position).getDraw_type() == 2)
				{
					holder.status.setText("已完成");
				}
			}
		// The cashinfo screen shows the status label on every row, including draw_type 0 rows
		// where it was hidden above.
		if(from.equals("cashinfo")){
			holder.status.setVisibility(View.VISIBLE);
		}
		return view;

	}

	public class ViewHolder {

		// 时间
		TextView time;
		// 收/付
		TextView title;
		// 金额
		TextView amount;
		// 余额
		TextView balance;
		// 提现 状态
		TextView status;
	}
}
