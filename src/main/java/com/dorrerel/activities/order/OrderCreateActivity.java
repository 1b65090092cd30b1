/*
 * Edits the order for one inquiry and either saves it locally as a draft or submits it to the
 * server. With no "order_id" extra, the draft is restored from default preferences under
 * "order_<inquiry id>"; otherwise the order is fetched from the server. A fetched order whose
 * status is not 9 is handed to OrderDetailActivity, and this screen finishes when that one
 * returns. Product rows are drawn by ProductAddAdapter into a LinearLayout, and any price or
 * amount change recomputes the total field. Submitting validates the form and builds flat form
 * parameters, including goods[i][...] entries, then posts them with act "update" or "done".
 */
package com.dorrerel.activities.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.MyApplication;
import com.dorrerel.adapter.ProductAddAdapter;
import com.dorrerel.model.Order;
import com.dorrerel.model.Product;
import com.dorrerel.utils.MaskDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderCreateActivity extends Activity {

    private EditText receiverName,receiverMobile,receiverAddress,receiveTime,remark,orderInfo;
    private LinearLayout orderListView;
    /**
     * Shared by every method here: set in initDatas or the fetch callback, read by save,
     * judgeOrder, getOrderParams and getTotalPrice, and its product list is the one the add button
     * inserts into.
     */
    private Order order;
    private Button create,save;
    private ImageButton add;
    private TextView back;
    private ProductAddAdapter adapter;
    private static final int REQUEST_SEND_MESSAGE = 100;
    private static final int REQUEST_DETAIL_ORDER = 101;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_sheet_create);
        // initView must run before initDatas, because initDatas changes the create and save
        // buttons and initWithOrder fills the views.
        initView();
        initDatas();
        registEvents();
    }

    /**
     * Builds the row adapter over the order's product list and fills the fields. The total is
     * shown with two decimals, so 12.5 appears as "12.50". Any later price or amount change
     * overwrites the total field with a freshly computed sum, replacing whatever was typed there.
     */
    private void initWithOrder(Order order) {
        adapter = new ProductAddAdapter(orderListView,this,order.getProducts());
        receiverName.setText(order.getReceiverName());
        receiverMobile.setText(order.getReceiverMobile());
        receiverAddress.setText(order.getReceiverAddress());
        receiveTime.setText(order.getReceiveTime());
        remark.setText(order.getRemark());
        orderInfo.setText(String.format("%.02f", order.getTotalPrice()));
        adapter.setOnPriceOrAmountChangeListener(new ProductAddAdapter.OnPriceOrAmountChangeListener() {
            @Override
            public void change() {
                double totalPrice = getTotalPrice();
                orderInfo.setText(String.format("%.02f", totalPrice));
            }
        });
    }

    private void initDatas() {
        Intent intent = getIntent();
        // -1 marks "no existing order", which selects the local-draft path.
        int orderId = intent.getIntExtra("order_id", -1);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (orderId == -1) {
            // A missing inquiry id falls back to 0, so the draft key becomes "order_0".
            int id = intent.getIntExtra("id", 0);
            String orderStr = sp.getString("order_" + id, null);
            if (orderStr != null) {
                order = MyApplication.getApp().defaulGson().fromJson(orderStr, Order.class);
            }
            // The order is still null here when no draft was stored or parsing produced nothing,
            // so a blank order is used.
            if (order == null) {
                order = new Order();
            }
            order.setInquiryId(id);
            order.setBuyers_id(intent.getIntExtra("buyer_id", 0));
            // Guarantees at least one empty product row, so the list always shows a row to fill
            // in.
            if (order.getProducts() == null || order.getProducts().size()==0) {
                List<Product> pros = new ArrayList<>();
                pros.add(new Product());
                order.setProducts(pros);
            }
            initWithOrder(order);
        } else {
            // Edit mode: the create button is relabelled before the fetch returns.
            create.setText("完成修改");
            Map<String, String> map = new HashMap<>();
            map.put("order_id", orderId + "");
            map.put("act", "select");
            MyApplication.getApp().postData("http://203.0.113.1/sfuncs/askprice_mob/flow.php", map, new MyApplication.Data<Order>() {
                @Override
                public void onData(Order order) {
                    OrderCreateActivity.this.order = order;
                    // Only status 9 is edited on this screen; any other status opens the detail
                    // screen with isSell set.
                    if (order.getStatus() != 9) {
                        Intent intent = new Intent(OrderCreateActivity.this,OrderDetailActivity.class);
                        intent.putExtra("order_id",order.getId());
                        intent.putExtra("isSell", true);
                        startActivityForResult(intent, REQUEST_DETAIL_ORDER);
                    } else {
                        // Editing a fetched order offers only the submit button, not the local
                        // draft save.
                        save.setVisibility(View.GONE);
                        initWithOrder(order);
                    }
                }

                @Override
                public void error(int code, String msg) {
                    Toast.makeText(OrderCreateActivity.this,msg,Toast.LENGTH_SHORT).show();
                    // A failed fetch leaves nothing to edit, so the screen closes after showing
                    // the message.
                    finish();
                }
            },Order.class);
        }
    }

    private void initView() {
        back = (TextView) findViewById(R.id.btn_back);
        add = (ImageButton) findViewById(R.id.btn_add);
        create = (Button) findViewById(R.id.create);

        receiverName = (EditText) findViewById(R.id.receiver_name);
        receiverMobile = (EditText) findViewById(R.id.receiver_mobile);
        receiverAddress = (EditText) findViewById(R.id.receiver_address);
        orderListView = (LinearLayout) findViewById(R.id.orders_listview);
        receiveTime = (EditText) findViewById(R.id.receive_time);
        remark = (EditText) findViewById(R.id.remark);
        save = (Button) findViewById(R.id.save);
        orderInfo = (EditText) findViewById(R.id.order_info);
    }

    private void registEvents() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row is only added once every existing row is complete; it goes in at index
                // 0, so it appears at the top after reload.
                if(judgeOrder()) {
                    order.getProducts().add(0, new Product());
                    adapter.reload();
                }
            }
        });
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeat taps; createOrder re-enables it when validation fails
                // and in both server callbacks.
                create.setEnabled(false);
                createOrder();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                // Saves the draft without any validation, then closes.
                finish();
            }
        });
    }

    private boolean judgeOrder() {
        for (Product p : order.getProducts()) {
            // A row is incomplete if its name is empty, or its price or count equals 0.
            if (TextUtils.isEmpty(p.getName())||p.getPrice()==0|| p.getCount()==0) {
                Toast.makeText(this,"确保每个订单型号不空,且单价数量不为0",Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the form into the order and stores it as JSON under "order_<inquiry id>", the key
     * initDatas reads. A total field that does not parse stores 0.
     */
    private void save() {
        order.setReceiverName(receiverName.getText().toString());
        order.setReceiverMobile(receiverMobile.getText().toString());
        order.setReceiverAddress(receiverAddress.getText().toString());
        order.setReceiveTime(receiveTime.getText().toString());
        order.setRemark(remark.getText().toString());
        double totalPrice = 0;
        try {
            totalPrice  = Double.valueOf(orderInfo.getText().toString());
        } catch (Exception e) {
        }
        order.setTotalPrice(totalPrice);
        String orderStr = MyApplication.getApp().defaulGson().toJson(order);
        sp.edit().putString("order_" + order.getInquiryId(),orderStr).commit();
    }

    /**
     * Returns null after showing a toast as soon as one check fails. The checks run in this order:
     * name, mobile, address, product rows, receive time, then total. The typed fields are copied
     * into the order before checking, so the order keeps them even when validation fails.
     */
    private Map<String,String> getOrderParams() {
        Map<String,String> map = null;
        order.setReceiverName(receiverName.getText().toString());
        order.setReceiverMobile(receiverMobile.getText().toString());
        order.setReceiverAddress(receiverAddress.getText().toString());
        order.setReceiveTime(receiveTime.getText().toString());
        order.setRemark(remark.getText().toString());

        if(TextUtils.isEmpty(order.getReceiverName())){
            Toast.makeText(this,"收货人姓名不能为空",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(order.getReceiverMobile())){
            Toast.makeText(this,"收货人联系方式不能为空",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(order.getReceiverAddress())){
            Toast.makeText(this,"收货人地址不能为空",Toast.LENGTH_SHORT).show();
        }else if (judgeOrder()){
            if(TextUtils.isEmpty(order.getReceiveTime())){
                Toast.makeText(this,"收货时间不能为空",Toast.LENGTH_SHORT).show();
            }else{
                double totalPrice;
                try {
                    totalPrice = Double.valueOf(orderInfo.getText().toString())    ;
                    // Accepted totals run from 0.01 to 99999999.99; "0.005" is rejected as too
                    // small, "100" passes, and non-numeric text hits the catch.
                    if (totalPrice < 0.01) {
                        Toast.makeText(this,"总金额至少一分",Toast.LENGTH_SHORT).show();
                        return  map;
                    }
                    if (totalPrice > 99999999.99) {
                        Toast.makeText(this,"总金额过大",Toast.LENGTH_SHORT).show();
                        return  map;
                    }
                } catch (Exception e) {
                    Toast.makeText(this,"总金额输入格式有误",Toast.LENGTH_SHORT).show();
                    return  map;
                }
                map = new HashMap<String,String>();
                SharedPreferences spLogin = getSharedPreferences("login", MODE_PRIVATE);
                // Token and mobile come from the "login" preferences and default to an empty
                // string when absent.
                map.put("token",spLogin.getString("token", ""));
                map.put("mobile",spLogin.getString("mobile", ""));
                map.put("buyers_id",order.getBuyers_id() + "");
                map.put("inquiry_id",order.getInquiryId()+"");
                order.setTotalPrice(totalPrice);
                // The raw field text is sent, not a reformatted number, so "12.5" goes out as
                // "12.5".
                map.put("total_price",orderInfo.getText().toString());
                map.put("buyer_mobile",order.getReceiverMobile()+"");
                map.put("order_id",order.getId()+"");
                map.put("address",order.getReceiverAddress());
                map.put("name",order.getReceiverName());
                map.put("receive_time",order.getReceiveTime());
                map.put("description",order.getRemark());
                // One group of four keys per product: two products yield goods[0][goods_name]
                // through goods[1][price]. The unit is always the same fixed value.
                for (int i=0;i<order.getProducts().size();i++) {
                    Product p = order.getProducts().get(i);
                    map.put("goods[" + i + "][goods_name]", p.getName());
                    map.put("goods[" + i + "][amount]",p.getCount()+"");
                    map.put("goods[" + i + "][unit]","个");
                    map.put("goods[" + i + "][price]", p.getPrice() + "");
                }
            }
        }
        return  map;
    }

    private void createOrder() {
        Map<String, String> map = getOrderParams();
        if (map == null) {
            create.setEnabled(true);
            return;
        }
        final Dialog dialog = MaskDialog.show(this);
        // An order that already has an order number is updated; otherwise it is submitted as new.
        if (order.getOrderNo() != null) {
            map.put("act","update");
        } else {
            map.put("act","done");
        }
        MyApplication.getApp().postData("http://203.0.113.1/sfuncs/askprice_mob/flow.php", map, new MyApplication.Success() {
            @Override
            public void success(String string) {
                dialog.dismiss();
                create.setEnabled(true);
                Toast.makeText(OrderCreateActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void error(int code,String msg) {
                dialog.dismiss();
                create.setEnabled(true);
                Toast.makeText(OrderCreateActivity.this,msg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEND_MESSAGE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                create.setText("修改订单");
            }
        } else if (requestCode == REQUEST_DETAIL_ORDER) {
            finish();
        }
    }

    /**
     * 计算订单总金额
     */
    private double getTotalPrice() {
        // Sums count times price over all rows: 2 × 3.5 plus 1 × 10 gives 17.0.
        double totalPrice = 0;
        for (Product p : order.getProducts()) {
            totalPrice += p.getCount()*p.getPrice();
        }
        return totalPrice;
    }

    @Override
    public void onBackPressed() {
        orderInfo.clearFocus();
        super.onBackPressed();
    }
}
