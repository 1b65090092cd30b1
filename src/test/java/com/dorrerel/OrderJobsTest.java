/*
 * Tests order creation, editing, listing, acceptance, refusal and sending into a chat, with
 * OrderDeal at the end as the shared base that both order and money tests extend. deal() creates a
 * buyer b and a seller s and posts the buyer's inquiry, keeping its id in ask; every other helper
 * needs that state. order(status) creates a 30.00 order through the flow endpoint and replays the
 * state changes needed to reach the given status. Tests drive the screens through their views, and
 * hand results between screens by hand through the shadows. They then compare what is shown, via
 * shown() and row(), with the server's record from select().
 */
package com.dorrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrerel.activities.ChatActivity;
import com.dorrerel.activities.MainActivity;
import com.dorrerel.activities.order.OrderCreateActivity;
import com.dorrerel.activities.order.OrderDetailActivity;
import com.dorrerel.activities.order.OrderManageActivity;
import com.dorrerel.activities.order.SendOrderActitity;
import com.dorrerel.activities.pay.PayActivity;
import com.dorrerel.views.CustomListView;
import com.melreza.askprice.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Config(qualifiers = "w480dp-h2400dp")
public class OrderJobsTest extends OrderDeal {
	// 13: the seller makes an order in the chat (products, total, draft, submit); the buyer sees it
	@Test
	public void sellerMakesOrderInChat() {
		deal();
		as(s);
		ChatActivity chat = start(ChatActivity.class, chat(b, true));
		// Waits until no dialog is showing, so that the click reaches the chat itself.
		settle();
		click(chat, R.id.right_order);
		// The order button starts its screen for a result, so the intent is kept and used later to
		// hand the result back.
		Intent create = shadowOf(chat).getNextStartedActivityForResult().intent;
		OrderCreateActivity oc = start(OrderCreateActivity.class, create);
		LinearLayout rows = oc.findViewById(R.id.orders_listview);
		product(rows, 0, "M8螺丝", "0.3", "100");
		// 0.3 × 100 = 30.00.
		assertEquals("30.00", text(oc, R.id.order_info));
		// Each add inserts the new blank row at index 0, so product() always fills child 0.
		click(oc, R.id.btn_add);
		product(rows, 0, "M6螺母", "0.5", "20");
		click(oc, R.id.btn_add);
		product(rows, 0, "垫片", "1", "5");
		assertEquals(3, rows.getChildCount());
		// 30 + 0.5 × 20 + 1 × 5 = 45.00.
		assertEquals("45.00", text(oc, R.id.order_info));
		// Deleting child 0 drops the newest row (1 × 5), leaving 40.00 and the two older rows in
		// the saved order below.
		assertTrue(rows.getChildAt(0).findViewById(R.id.del).performClick());
		assertEquals(2, rows.getChildCount());
		assertEquals("40.00", text(oc, R.id.order_info));
		type(oc, R.id.receiver_name, "张三");
		// Saving keeps a draft and closes the screen; reopening it with the same intent restores
		// the rows, the receiver and the total.
		click(oc, R.id.save);
		assertTrue(oc.isFinishing());
		oc = start(OrderCreateActivity.class, create);
		assertEquals("M6螺母 0.5 20;M8螺丝 0.3 100;", products(oc.findViewById(R.id.orders_listview)));
		assertEquals("张三", text(oc, R.id.receiver_name));
		assertEquals("40.00", text(oc, R.id.order_info));
		type(oc, R.id.receiver_mobile, "13900000000");
		type(oc, R.id.receiver_address, "北京路1号");
		type(oc, R.id.receive_time, "周五");
		click(oc, R.id.create);
		waitForToast("提交成功");
		assertEquals(Activity.RESULT_OK, shadowOf(oc).getResultCode());
		assertTrue(oc.isFinishing());
		// The result is delivered by hand, after which the chat relabels its order button.
		shadowOf(chat).receiveResult(create, Activity.RESULT_OK, null);
		waitFor(() -> "编辑订单".equals(text(chat, R.id.right_order)));
		as(b);
		ChatActivity buyer = start(ChatActivity.class, chat(s, false));
		// Reads the order that is attached to this inquiry and this pair of users.
		String o = field(flow(b, "act", "hiddenorder", "askid", ask + "", "askuserid", b[2], "suppliersid", s[2]), "data");
		// The buyer's chat shows the product names joined by a comma, next to the order number.
		waitFor(() -> shown(buyer).contains("|M6螺母,M8螺丝|" + field(o, "order_sn") + "|"));
		assertEquals("查看订单", text(buyer, R.id.right_order));
		// The server keeps the total as "40", without decimals.
		assertEquals("40", field(o, "total_price"));
	}

	// 13: each refusal of the order form; nothing reaches the server
	@Test
	public void orderFormRefusals() {
		deal();
		as(s);
		// Opened with only the inquiry and buyer ids, as a new order.
		OrderCreateActivity oc = start(OrderCreateActivity.class,
				new Intent().putExtra("id", ask).putExtra("buyer_id", Integer.parseInt(b[2])));
		// Adding a row while the existing one is still empty is refused, with the same toast as on
		// submit.
		click(oc, R.id.btn_add);
		waitForToast("确保每个订单型号不空,且单价数量不为0");
		// The checks fire in order: name, mobile, address, products, receive time, then the
		// total's range and format.
		refused(oc, "收货人姓名不能为空");
		type(oc, R.id.receiver_name, "张三");
		refused(oc, "收货人联系方式不能为空");
		type(oc, R.id.receiver_mobile, "13900000000");
		refused(oc, "收货人地址不能为空");
		type(oc, R.id.receiver_address, "北京路1号");
		refused(oc, "确保每个订单型号不空,且单价数量不为0");
		product(oc.findViewById(R.id.orders_listview), 0, "M8螺丝", "0.3", "100");
		refused(oc, "收货时间不能为空");
		type(oc, R.id.receive_time, "周五");
		// The total field is editable, so it can be overridden past the computed value.
		type(oc, R.id.order_info, "0.001");
		refused(oc, "总金额至少一分");
		type(oc, R.id.order_info, "100000000");
		refused(oc, "总金额过大");
		type(oc, R.id.order_info, "1.2.3");
		refused(oc, "总金额输入格式有误");
		// The create button stays usable after every refusal.
		assertTrue(oc.findViewById(R.id.create).isEnabled());
		// The seller's first sell page is still empty, so no refused submit created an order.
		assertTrue(flow(s, "act", "orders", "sell", "1", "page", "1").contains("\"data\":[]"));
	}

	// 13: the seller changes an intent order from the chat; once the buyer accepted, a change is refused; a missing order closes the screen
	@Test
	public void sellerChangesOrder() {
		deal();
		// Status 9 skips every step, leaving the order as created and not yet accepted by the
		// buyer.
		int id = order(9);
		as(s);
		ChatActivity chat = start(ChatActivity.class, chat(b, true));
		waitFor(() -> "编辑订单".equals(text(chat, R.id.right_order)));
		click(chat, R.id.right_order);
		// The edit screen is started asynchronously; peeking does not consume the intent taken
		// next.
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent edit = shadowOf(chat).getNextStartedActivity();
		OrderCreateActivity oc = start(OrderCreateActivity.class, edit);
		waitFor(() -> "张三".equals(text(oc, R.id.receiver_name)));
		// In edit mode the button is relabelled and the draft button is hidden.
		assertEquals("完成修改", text(oc, R.id.create));
		assertEquals("M8螺丝 0.3 100;", products(oc.findViewById(R.id.orders_listview)));
		assertEquals(View.GONE, oc.findViewById(R.id.save).getVisibility());
		product(oc.findViewById(R.id.orders_listview), 0, "M8螺丝", "0.4", "100");
		// 0.4 × 100 = 40.00.
		assertEquals("40.00", text(oc, R.id.order_info));
		click(oc, R.id.create);
		waitForToast("提交成功");
		assertEquals("40", field(select(id), "total_price"));
		// A second edit screen, loaded before the buyer accepts, so its data goes stale.
		OrderCreateActivity late = start(OrderCreateActivity.class, edit);
		waitFor(() -> "张三".equals(text(late, R.id.receiver_name)));
		// The buyer accepts on the server behind the open screen's back.
		flow(b, "act", "click", "order_id", id + "", "state", "1");
		click(late, R.id.create);
		waitForToast("买家已确认, 订单不能再修改");
		// A refused change keeps the screen open.
		assertFalse(late.isFinishing());
		OrderCreateActivity gone = start(OrderCreateActivity.class, new Intent().putExtra("order_id", 99999));
		waitForToast("订单不存在");
		assertTrue(gone.isFinishing());
	}

	// 14: both order lists and each status button; a row shown again keeps its new status; a reloaded row's intent order has no action
	@Test
	public void orderListsAndStatusButtons() {
		deal();
		// order(n) replays the steps for status n: 1 is accepted, 2 is also paid, 3 is also
		// shipped by the seller.
		int unpaid = order(1), paid = order(2), shipped = order(3), toShip = order(2), toRemind = order(3);
		as(b);
		OrderManageActivity buy = start(OrderManageActivity.class, fromMe(R.id.order_manage_buyer));
		ListView lv = buy.findViewById(R.id.listview);
		waitFor(() -> row(lv, toRemind) != null);
		assertEquals("我买入的订单", text(buy, R.id.title));
		assertTrue(shown(row(lv, unpaid)).contains("|M8螺丝|付款|"));
		assertTrue(row(lv, unpaid).findViewById(R.id.order_status).performClick());
		Intent pay = shadowOf(buy).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		// The pay intent carries the order as the "data" extra, which includes its number.
		assertTrue(pay.getStringExtra("data").contains(sn(unpaid)));
		assertTrue(row(lv, paid).findViewById(R.id.refund).performClick());
		// Confirms the refund dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shown(row(lv, paid)).contains("|申请成功|"));
		assertEquals(View.GONE, row(lv, paid).findViewById(R.id.refund).getVisibility());
		assertTrue(row(lv, shipped).findViewById(R.id.order_status).performClick());
		waitFor(() -> shown(row(lv, shipped)).contains("|已收货|"));
		View got = row(lv, shipped);
		// Rebinds the row through the adapter with itself as convertView, as scrolling does; the
		// false click below shows that the rebound received row has no button action.
		lv.getAdapter().getView(lv.getPositionForView(got), got, lv);
		assertFalse(got.findViewById(R.id.order_status).performClick());
		assertTrue(lv.performItemClick(row(lv, unpaid), lv.getPositionForView(row(lv, unpaid)), 0));
		Intent detail = shadowOf(buy).getNextStartedActivity();
		assertEquals(unpaid, detail.getIntExtra("order_id", 0));
		// The default of true would make a missing extra fail.
		assertFalse(detail.getBooleanExtra("isSell", true));
		as(s);
		OrderManageActivity sell = start(OrderManageActivity.class, fromMe(R.id.order_manage_seller));
		ListView sv = sell.findViewById(R.id.listview);
		waitFor(() -> row(sv, toRemind) != null);
		assertTrue(shown(row(sv, unpaid)).contains("|待付款|"));
		assertTrue(shown(row(sv, shipped)).contains("|已完成|"));
		click(row(sv, toShip), R.id.order_status, "|已发货|");
		click(row(sv, paid), R.id.order_status, "|退款中|");
		// The reminder leaves the row unchanged; only the toast confirms it.
		assertTrue(row(sv, toRemind).findViewById(R.id.order_status).performClick());
		waitForToast("提醒成功！");
		// Statuses in argument order: 1 unchanged, 6 after the refund, 4 received, 3 newly
		// shipped, 3 unchanged after the reminder.
		assertEquals(" 1 6 4 3 3", status(unpaid, paid, shipped, toShip, toRemind));
		int intent = order(9);
		// Reloads the seller list so that the new order appears.
		InquiryJobsTest.pull(sv);
		waitFor(() -> row(sv, intent) != null);
		// Rows for orders not yet accepted have no status action.
		assertFalse(row(sv, intent).findViewById(R.id.order_status).performClick());
	}

	// 14: a stale button is refused by the server; no orders shows the tip; more than a page loads on
	@Test
	public void orderListRules() {
		deal();
		as(b);
		OrderManageActivity empty = start(OrderManageActivity.class, new Intent().putExtra("isSell", false));
		// A buyer with no orders gets the tip view.
		waitFor(() -> empty.findViewById(R.id.tip).getVisibility() == View.VISIBLE);
		// One paid order plus ten unaccepted ones, so the seller's list runs past one page.
		int paid = order(2);
		for (int i = 0; i < 10; i++) {
			order(9);
		}
		as(s);
		OrderManageActivity sell = start(OrderManageActivity.class, new Intent().putExtra("isSell", true));
		ListView lv = sell.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == 12);
		// The oldest order, the paid one, is not laid out until the next page loads and the list
		// scrolls to its end.
		assertNull(row(lv, paid));
		more(lv);
		waitFor(() -> lv.getAdapter().getCount() == 13 && shown(sell).contains("|没有更多了|"));
		lv.setSelection(lv.getCount() - 1);
		waitFor(() -> row(lv, paid) != null);
		// The buyer moves the order to 5 on the server, so the row's button is now stale.
		flow(b, "act", "click", "order_id", paid + "", "state", "5");
		assertTrue(row(lv, paid).findViewById(R.id.order_status).performClick());
		waitForToast("订单状态已变, 请刷新");
	}

	// 15: the buyer opens an intent order from the chat and accepts it; the chat gets the new status
	@Test
	public void buyerAcceptsOrder() {
		deal();
		int id = order(9);
		as(b);
		ChatActivity chat = start(ChatActivity.class, chat(s, false));
		waitFor(() -> chat.findViewById(R.id.right_order).getVisibility() == View.VISIBLE);
		click(chat, R.id.right_order);
		// The detail screen is started for a result; the same intent is used to deliver it.
		Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
		OrderDetailActivity d = start(OrderDetailActivity.class, open);
		waitFor(() -> "确认订单".equals(text(d, R.id.status)));
		assertTrue(shown(d).contains("|订单号：" + sn(id) + "|"));
		assertEquals("M8螺丝    ￥0.30 × 100", text(d, R.id.product_name));
		assertTrue(shown(d).contains("|￥30.00|收货人：|张三|联系电话：|13900000000|收货地址：|北京路1号|收货时间：|周五|"));
		click(d, R.id.confirm);
		waitForToast("已确认订单");
		assertEquals("付款", text(d, R.id.status));
		assertEquals(View.GONE, d.findViewById(R.id.bottom_buy).getVisibility());
		// Acceptance sets result code 1, which is handed to the chat below so that it relabels its
		// button.
		assertEquals(1, shadowOf(d).getResultCode());
		assertEquals("1", field(select(id), "status"));
		shadowOf(chat).receiveResult(open, 1, null);
		assertEquals("查看订单", text(chat, R.id.right_order));
	}

	// 15: the buyer refuses an intent order; the seller gets no buttons; a missing order closes the screen
	@Test
	public void orderDetailRules() {
		deal();
		int id = order(9);
		as(s);
		// From the seller's side the action bar stays hidden.
		OrderDetailActivity seller = start(OrderDetailActivity.class, new Intent().putExtra("order_id", id).putExtra("isSell", true));
		waitFor(() -> "待买家确认".equals(text(seller, R.id.status)));
		assertEquals(View.GONE, seller.findViewById(R.id.bottom_buy).getVisibility());
		as(b);
		// With no isSell extra the screen shows the buyer's buttons.
		OrderDetailActivity d = start(OrderDetailActivity.class, new Intent().putExtra("order_id", id));
		waitFor(() -> d.findViewById(R.id.bottom_buy).getVisibility() == View.VISIBLE);
		click(d, R.id.cancel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("已拒绝订单");
		// A refusal leaves result code 0, and the server sets status "0".
		assertEquals(0, shadowOf(d).getResultCode());
		assertEquals("0", field(select(id), "status"));
		OrderDetailActivity none = start(OrderDetailActivity.class, new Intent().putExtra("order_id", 99999));
		waitForToast("订单不存在");
		assertTrue(none.isFinishing());
	}

	// 19: the seller sends an order into the chat again; the draft is removed
	@Test
	public void sendOrderIntoChat() {
		deal();
		int id = order(9);
		as(s);
		// Drafts are kept in the default preferences under "order_" plus the inquiry id.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		OrderCreateActivity draft = start(OrderCreateActivity.class,
				new Intent().putExtra("id", ask).putExtra("buyer_id", Integer.parseInt(b[2])));
		type(draft, R.id.receiver_name, "李四");
		click(draft, R.id.save);
		assertTrue(prefs.contains("order_" + ask));
		// Swaps the order id in the record's text for one that does not exist; this relies on
		// select() giving exactly "order_id":id followed by a comma.
		SendOrderActitity bad = start(SendOrderActitity.class, new Intent().putExtra("data", select(id).replace("\"order_id\":" + id + ",", "\"order_id\":99999,")));
		click(bad, R.id.submit);
		waitForToast("订单不存在");
		// A failed send keeps the screen open.
		assertFalse(bad.isFinishing());
		SendOrderActitity send = start(SendOrderActitity.class, new Intent().putExtra("data", select(id)));
		assertEquals(sn(id) + " M8螺丝 ￥30.00", text(send, R.id.order_no) + " " + text(send, R.id.product_name) + " " + text(send, R.id.order_total_amount));
		click(send, R.id.submit);
		waitFor(send::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		// Sending the order removes this inquiry's draft.
		assertFalse(prefs.contains("order_" + ask));
		String talk = post("/sfuncs/askprice_mob/asktoinquiry.php", "mobile", b[0], "token", b[1], "askid", ask + "", "suppliersid", s[2], "page", "1");
		// Three pieces mean the tag occurs twice on the conversation's first page.
		assertEquals(3, talk.split("<is_order>").length);
	}

	/**
	 * Submits the order form and waits for the given refusal toast.
	 */
	private static void refused(OrderCreateActivity oc, String toast) {
		click(oc, R.id.create);
		waitForToast(toast);
	}

	/**
	 * Only setText is used, and callers read the updated total straight after, with no wait.
	 */
	private static void product(LinearLayout rows, int i, String name, String price, String count) {
		View r = rows.getChildAt(i);
		((TextView) r.findViewById(R.id.product_type)).setText(name);
		((TextView) r.findViewById(R.id.product_price)).setText(price);
		((TextView) r.findViewById(R.id.product_count)).setText(count);
	}

	/**
	 * Joins each row as "name price count;" in child order; with no rows the result is "".
	 */
	private static String products(LinearLayout rows) {
		String all = "";
		for (int i = 0; i < rows.getChildCount(); i++) {
			View r = rows.getChildAt(i);
			all += text(r, R.id.product_type) + " " + text(r, R.id.product_price) + " " + text(r, R.id.product_count) + ";";
		}
		return all;
	}

	/**
	 * Requires the click to be handled, then waits until the row's text contains the expected
	 * fragment.
	 */
	private static void click(View row, int id, String after) {
		assertTrue(row.findViewById(id).performClick());
		waitFor(() -> shown(row).contains(after));
	}

	private static void settle() {
		// A null latest dialog means none was ever shown.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}
}

/**
 * Holds the buyer, the seller and the inquiry for one test; deal() must run before any helper that
 * reads b, s or ask.
 */
abstract class OrderDeal extends AppTestBase {
	/**
	 * Path of the order endpoint used by flow() and select().
	 */
	static final String FLOW = "/sfuncs/askprice_mob/flow.php";
	/**
	 * User arrays: 0 is the mobile, 1 the token, 2 the numeric user id, 3 the nickname.
	 */
	String[] b, s;
	int ask;

	void deal() {
		b = user("买家");
		s = user("卖家");
		post("/sfuncs/askprice_mob/askup.php", "mobile", b[0], "token", b[1], "asktext", "要M8螺丝");
		// The first id='digits' on the buyer's first list page is taken as the new inquiry.
		Matcher m = Pattern.compile("id='(\\d+)'").matcher(post("/sfuncs/askprice_mob/myasklist.php", "mobile", b[0], "token", b[1], "page", "1"));
		assertTrue(m.find());
		ask = Integer.parseInt(m.group(1));
	}

	/**
	 * Prepends u's mobile and token, so kv must alternate between key and value; flow(s, "act",
	 * "binding") posts mobile, s[0], token, s[1], act, binding.
	 */
	static String flow(String[] u, String... kv) {
		String[] all = new String[kv.length + 4];
		System.arraycopy(new String[] { "mobile", u[0], "token", u[1] }, 0, all, 0, 4);
		System.arraycopy(kv, 0, all, 4, kv.length);
		return post(FLOW, all);
	}

	int order(int status) {
		// The seller creates a 30.00 order of 100 × 0.3, and its id is read from the nested data
		// field.
		String id = field(field(flow(s, "act", "done", "buyers_id", b[2], "inquiry_id", ask + "", "total_price", "30", "name", "张三",
				"buyer_mobile", "13900000000", "address", "北京路1号", "receive_time", "周五", "description", "",
				"goods[0][goods_name]", "M8螺丝", "goods[0][amount]", "100", "goods[0][unit]", "个", "goods[0][price]", "0.3"), "data"), "order_id");
		// Steps indexed by status; state 2 is set through server.markPaid, state 3 is clicked by
		// the seller and the others by the buyer, so order(3) runs buyer 1, paid, seller 3. Status
		// 9 skips every step, and any other value outside 0 to 5 fails on the index.
		int[][] steps = { { 0 }, { 1 }, { 1, 2 }, { 1, 2, 3 }, { 1, 2, 3, 4 }, { 1, 2, 5 } };
		for (int to : status == 9 ? new int[0] : steps[status]) {
			if (to == 2) {
				server.markPaid(Integer.parseInt(id));
			} else {
				flow(to == 3 ? s : b, "act", "click", "order_id", id, "state", to + "");
			}
		}
		return Integer.parseInt(id);
	}

	static String select(int id) {
		// Posted without a mobile or token.
		return field(post(FLOW, "act", "select", "order_id", id + ""), "data");
	}

	static String sn(int id) {
		return field(select(id), "order_sn");
	}

	static String status(int... ids) {
		String all = "";
		for (int id : ids) {
			// Each status is prefixed with a space, so two ids give " 1 3".
			all += " " + field(select(id), "status");
		}
		return all;
	}

	Intent chat(String[] other, boolean seller) {
		// "wybj" opens the seller's side and "reply" the buyer's; user_id and nick name the other
		// party.
		return new Intent().putExtra("from", seller ? "wybj" : "reply").putExtra("id", ask).putExtra("question", "要M8螺丝")
				.putExtra("imgUrl", "").putExtra("user_id", Integer.parseInt(other[2])).putExtra("nick", other[3]);
	}

	static View row(ListView lv, int id) {
		// Only rows laid out as children are searched, so an off-screen order gives null; each
		// call also posts select() to read the number.
		String no = "订单号:" + sn(id);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.order_no);
			if (t != null && no.equals(t.getText().toString())) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	static void more(ListView lv) {
		lv.setSelection(lv.getCount() - 1);
		waitFor(() -> true);
		((CustomListView) lv).onScrollStateChanged(lv, 0);
	}

	static String shown(Object in) {
		// Gives "|" followed by each visible TextView's text and "|" in depth-first order, so two
		// texts "x" and "y" give "|x|y|", and a "|a|b|" check matches adjacent texts exactly.
		return "|" + texts(in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in);
	}

	private static String texts(View v) {
		// A view that is not visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			// Any TextView subclass, buttons and edit fields included, is a leaf.
			return ((TextView) v).getText() + "|";
		}
		String all = "";
		// The loop condition guards the cast for views that are not groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all += texts(((ViewGroup) v).getChildAt(i));
		}
		return all;
	}

	static Intent fromMe(int id) {
		MainActivity main = start(MainActivity.class, new Intent());
		// Opens the second menu tab, waits for the target entry, taps it and returns the intent it
		// started.
		main.findViewById(R.id.bt_menu_2).performClick();
		waitFor(() -> main.findViewById(id) != null);
		click(main, id);
		return shadowOf(main).getNextStartedActivity();
	}
}
