/*
 * Shows a list of orders from either the seller or the buyer side and turns each row's status
 * button into the next step that side can take. getView fills the recycled row and takes the
 * status label from the Config.OrderStatus tables. It then hands the buttons to dealStatus, which
 * sets colours and click handlers for each status. A click either opens another screen or calls
 * confirmReceiveProduct, which posts a new state or a reminder to the server and, on success,
 * writes the status back into the shared order list and restyles the button in place.
 */
package com.dorrerel.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.Config;
import com.dorrerel.MyApplication;
import com.dorrerel.activities.order.OrderDetailActivity;
import com.dorrerel.activities.pay.PayActivity;
import com.dorrerel.broadcast.StateChangeBroadcast;
import com.dorrerel.model.Order;
import com.dorrerel.utils.DateFormat;
import com.dorrerel.utils.MaskDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderManageAdapter extends BaseAdapter {
	/**
	 * The caller's list is shared: confirmReceiveProduct changes the status of its elements, so a
	 * row shows the new state when it is drawn again.
	 */
	private List<Order> datas;
	private Context mContext;
	/**
	 * True selects the seller labels and actions, false the buyer ones. The value is unboxed in
	 * getView and dealStatus, so it must not be null.
	 */
	private Boolean isSell;
	private StateChangeBroadcast stateChangeBroadcast;
	public OrderManageAdapter(List<Order> datas, Context mContext,Boolean isSell) {
		super();
		this.datas = datas;
		this.mContext = mContext;
		this.isSell = isSell;;
	}

	@Override
	public int getCount() {
		return datas.size() == 0 ? 0 : datas.size();
	}

	@Override
	public Order getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Order order = datas.get(position);
		ViewHolder holder;
		// Rows are recycled. A null view means a fresh inflate and a new holder stored as the tag;
		// otherwise the holder is read back from the tag, so every field below must be set again
		// on each call.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.ordermanage_item, null);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.productName = (TextView) view.findViewById(R.id.product_name);
			holder.orderNo = (TextView) view.findViewById(R.id.order_no);
			holder.status = (Button) view.findViewById(R.id.order_status);
			holder.refund = (Button) view.findViewById(R.id.refund);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.time.setText(DateFormat
				.format(order.getCreateTime()));
		
		holder.productName.setText(order.getProductName());
		holder.orderNo.setText("订单号:" +  order.getOrderNo());
		// getStatus() is used directly as an index into descSell or descBuy, so it must lie within
		// those arrays. Seller status 3 is labelled as a prompt to remind the buyer, matching the
		// remind action that dealStatus attaches for it.
		if(isSell){//卖方
			if(order.getStatus() == 3){//特殊处理
				holder.status.setText("提醒买家收货");
			}else{
				holder.status.setText(Config.OrderStatus.descSell[order.getStatus()]);
			}
		}else{//买方
			holder.status.setText(Config.OrderStatus.descBuy[order.getStatus()]);
		}
		dealStatus(holder.status,order,holder.refund,order.getStatus());
		return view;
	}

	/**
	 * Because buttons come from recycled rows, each branch sets colour, background and listener
	 * for this order instead of relying on the previous row. Seller example: status 2 gives an
	 * orange button that posts state 3; after success, the redrawn row has status 3, and a click
	 * then sends a reminder as status -2.
	 */
	private void dealStatus(final Button btnStatus,final Order order, final Button refund,int status){
		Log.e("log","dealStatus---------status:"+ status);
		if(isSell) {//卖家待处理的订单
			switch (status) {
				case 1://订单未支付
				case 6:
				case 7:
					Log.e("log","sell-----------UNPAY");
					Log.e("log","sell-----------ORDER_COMPLETE");
					setTextState(btnStatus, refund);
					break;
				case 2://订单已付款[待发货]
					btnStatus.setTextColor(mContext.getResources().getColor(R.color.orange_status));
					btnStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_status));
					btnStatus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmReceiveProduct(order.getId(),3, btnStatus,null);
						}
					});
					break;
				case 3:// 订单已发货
					Log.e("log","sell-----------SHIPPED");
					btnStatus.setTextColor(mContext.getResources().getColor(R.color.orange_status));
					btnStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_status));
					btnStatus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// -2 is not an order state. confirmReceiveProduct turns it into
							// act=remind and sends no state, so no buttons are needed.
							confirmReceiveProduct(order.getId(),-2, null,null);
						}
					});
					break;
				case 4://订单完成
					Log.e("log","sell-----------ORDER_COMPLETE");
					setTextState(btnStatus, refund);
					break;
				case 5://买家申请退款[待卖家处理退款]
					btnStatus.setTextColor(mContext.getResources().getColor(R.color.orange_status));
					btnStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_status));
					btnStatus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmReceiveProduct(order.getId(),6, btnStatus,null);
						}
					});
					break;
				default:
					btnStatus.setOnClickListener(null);
					break;
			}
		}else{//买家待处理的订单
			switch (status) {
			case 1://订单未支付
				// An unpaid order cannot be refunded, so the status button becomes a pay button
				// through confirmBuy.
				refund.setVisibility(View.GONE);
				confirmBuy(btnStatus,order.getId(), 1,order);
				break;
			case 2://订单已付款[待发货]
				Log.e("log","buy---------------------PAID");
				// Paid but not yet shipped: the status button is greyed and has no action. The
				// refund button asks for confirmation and then posts state 5, passing the refund
				// button so the success handler can hide it.
				refund.setVisibility(View.VISIBLE);
				btnStatus.setTextColor(mContext.getResources().getColor(R.color.grey_common));
				btnStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_status_cancel));
				btnStatus.setOnClickListener(null);
                refund.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("提示")
                                .setMessage("您确认退款么？")
                                .setCancelable(true)
                                .setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                confirmReceiveProduct(order.getId(),5,btnStatus, refund);
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create().show();
                    }
                });
                break;
			case 3:// 订单已发货
				// Shipped: a click posts state 4 to confirm receipt.
				refund.setVisibility(View.GONE);
				btnStatus.setTextColor(mContext.getResources().getColor(R.color.orange_status));
				btnStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_status));
				btnStatus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					Log.e("log","buy-----------SHIPPED------------");
					// 执行UPDATE，变成已收货
					confirmReceiveProduct(order.getId(),4,btnStatus, null);
					}
				});
				break;
			case 5://买家申请退款[待卖家处理退款]
				// There is no break here. State 5 falls through to the terminal group, so a
				// pending refund shows as plain grey text with the refund button hidden.
				Log.e("log","buy---------------------APPLY_REFUND");

			case 0:
			case 4:
			case 6:
			case 7:
				setTextState(btnStatus, refund);
				break;
			case 9:// 等待确认的意向订单
				refund.setVisibility(View.GONE);
				confirmBuy(btnStatus, order.getId(), 9, order);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Styles the button as active and binds a click that branches on the status passed in, not on
	 * the order's current status. Status 1 serialises the whole order to JSON with the app's Gson
	 * and starts PayActivity. Status 9 starts OrderDetailActivity with the order id and isSell
	 * false.
	 */
	private void confirmBuy(final Button btnStatus, final int orderId, final int status, final Order order){
		btnStatus.setTextColor(mContext.getResources().getColor(R.color.orange_status));
		btnStatus.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_status));
		btnStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (status){
					case 1:
					{
						Intent payIntent = new Intent(mContext, PayActivity.class);
						payIntent.putExtra("data", MyApplication.getApp().defaulGson().toJson(order));
						mContext.startActivity(payIntent);
                        break;
					}
					case 3:
						confirmReceiveProduct(order.getId(),4, btnStatus,null);
                        break;
					case 9:
					{
						Intent intent = new Intent(mContext, OrderDetailActivity.class);
						intent.putExtra("isSell", false);
						intent.putExtra("order_id", order.getId());
						mContext.startActivity(intent);
                        break;
					}

				}
			}
		});
	}
	/**
	 * Used for states with no further action: hides the refund button and turns the status button
	 * into inert grey text.
	 */
	protected void setTextState(Button btnStatus,Button refund) {
		refund.setVisibility(View.GONE);
		setTextStateCommon(btnStatus);
	}
	protected void setTextStateCommon(Button btnStatus) {
		btnStatus.setTextColor(Color.GRAY);
		// The listener is cleared because the button may come from a recycled row that had an
		// action bound.
		btnStatus.setBackgroundDrawable(null);
		btnStatus.setOnClickListener(null);
	}
    // 修改订单状态
	protected void confirmReceiveProduct(final int orderId,final int status, final Button btnStatus,final Button refund) {
		Map<String, String> map = new HashMap<String, String>();
		SharedPreferences sp = mContext.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		map.put("token", sp.getString("token", ""));
		map.put("mobile", sp.getString("mobile", ""));
		if(status == -2){
			map.put("act", "remind");
		}else{
			map.put("act", "click");
			map.put("state", status + "");
		}

		map.put("order_id", orderId + "");
		final Dialog dialog = MaskDialog.show(mContext);
		MyApplication
				.getApp()
				.postData(
						"http://203.0.113.10/sfuncs/askprice_mob/flow.php",
						map,new MyApplication.Success() {
							@Override public void success(
									String response) {
								dialog.dismiss();
								// Only orders with the matching id change, and a reminder leaves
								// the status as it is.
								for (Order o : datas) {// 记下新状态, 行再显示时才不回到旧状态
									if (o.getId() == orderId && status != -2) {
										o.setStatus(status);
									}
								}
								// Text goes onto the button captured at click time. Other statuses
								// get only the list update and the closed mask dialog.
								switch (status){
									case -2://提醒收货
										Toast.makeText(mContext, "提醒成功！", Toast.LENGTH_SHORT).show();
										break;
									case 6:
										btnStatus.setText("退款中");
										setTextStateCommon(btnStatus);
										break;
									case 5:
										refund.setVisibility(View.GONE);
										btnStatus.setText("申请成功");
										setTextStateCommon(btnStatus);
										break;
									case 4:
										btnStatus.setText("已收货");
										setTextStateCommon(btnStatus);
										break;
									case 3:
										btnStatus.setText("已发货");
										setTextStateCommon(btnStatus);
										break;
								}
									}

								@Override
								public void error(int code, String msg) {
									dialog.dismiss();
									// Shows the server's message; the order list and the button
									// stay as they were.
									Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
								}
							});
	}
	public class ViewHolder{
		TextView time;
		TextView productName;
		TextView orderNo;
		Button status;
		Button refund;
	}
}
