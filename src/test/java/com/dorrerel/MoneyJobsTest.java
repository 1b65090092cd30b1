/*
 * Drives the buyer's payment, the seller's balance and records, withdrawals and account binding
 * through the real screens, on top of the shared setup that OrderDeal provides. Each test first
 * builds users, an inquiry or an order on the server with deal(), order(n) or flow(). It then
 * opens each screen with start(), usually with the intent that the previous screen has just
 * launched, taken from its shadow. Results are checked in the on-screen text, in the toasts, and
 * in the server's record read back through select() or flow().
 */
package com.dorrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.dorrerel.activities.order.OrderManageActivity;
import com.dorrerel.activities.pay.ApplyCashActivity;
import com.dorrerel.activities.pay.BindAccountActivity;
import com.dorrerel.activities.pay.PayActivity;
import com.dorrerel.activities.pay.PayManageActivity;
import com.dorrerel.activities.pay.PaymentDetailActivity;
import com.dorrerel.activities.pay.TransactionDetailActivity;
import com.melreza.askprice.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The tall window lets more list rows be laid out as real children, and those children are all
 * that row() and shown() search.
 */
@Config(qualifiers = "w480dp-h2400dp")
public class MoneyJobsTest extends OrderDeal {
	// 16: the buyer pays from the order list: unpaid by default; paid when the stand-in pays
	@Test
	public void buyerPays() {
		deal();
		int id = order(1);
		as(b);
		OrderManageActivity buy = start(OrderManageActivity.class, fromMe(R.id.order_manage_buyer));
		ListView lv = buy.findViewById(R.id.listview);
		// The list loads asynchronously, so the row is only looked up once it has been bound.
		waitFor(() -> row(lv, id) != null);
		assertTrue(row(lv, id).findViewById(R.id.order_status).performClick());
		PayActivity pay = start(PayActivity.class, shadowOf(buy).getNextStartedActivity());
		assertTrue(shown(pay).contains("|订单号：" + sn(id) + "|订单型号：M8螺丝|订单总价：30.00|"));
		// Submit stays disabled until a payment method is picked.
		assertFalse(pay.findViewById(R.id.submit).isEnabled());
		pay.findViewById(R.id.alipay).performClick();
		// No result is queued yet, so this submit ends in the cancel toast, and the screen neither
		// finishes nor opens another.
		click(pay, R.id.submit);
		waitForToast("用户中途取消");
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertFalse(pay.isFinishing());
		PayTask.setNextResult("9000");
		click(pay, R.id.submit);
		waitFor(pay::isFinishing);
		// Joins every broadcast so far as action=state; state 0 marks a broadcast that has no
		// state extra.
		String sent = "";
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent += i.getAction() + "=" + i.getIntExtra("state", 0) + ";";
		}
		// Only the tail is checked because broadcasts from the earlier setup may come first; the
		// whole joined list is the failure message.
		assertTrue(sent, sent.endsWith("com.dorrerel.action.pay.succeess=2;com.dorrerel.state.change=2;"));
		TransactionDetailActivity done = start(TransactionDetailActivity.class, shadowOf(pay).getNextStartedActivity());
		assertTrue(shown(done).contains("|订单号：" + sn(id) + "|收货人：张三|收货地址：北京路1号|付款金额：30.0|"));
		// The server record stays at status 1; the new state 2 appears only in the two broadcasts.
		assertEquals("1", field(select(id), "status"));
	}

	// 17: the balance from a completed order; all / income (no withdrawal state) / expenses with paging; a quick switch shows only the last tab
	@Test
	public void balanceAndRecords() {
		deal();
		order(4);
		// Eleven withdrawal applications of 1 each take the completed order's 30 down to the 19.00
		// awaited below.
		for (int i = 0; i < 11; i++) {
			flow(s, "act", "application", "money", "1", "card", "13900000000", "countname", "卖家");
		}
		as(s);
		PayManageActivity pm = start(PayManageActivity.class, fromMe(R.id.pay_manage));
		waitFor(() -> "19.00".equals(text(pm, R.id.balance)));
		click(pm, R.id.account_balance);
		PaymentDetailActivity pd = start(PaymentDetailActivity.class, shadowOf(pm).getNextStartedActivity());
		ListView lv = pd.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == 12);
		assertTrue(shown(lv).contains("|提现|-1.00|"));
		assertTrue(shown(lv).contains("|余额：19.00|待审核|"));
		more(lv);
		// The last page is marked by the "no more" footer text, not only by the row count.
		waitFor(() -> lv.getAdapter().getCount() == 14 && shown(lv).contains("|没有更多了|"));
		assertTrue(shown(lv).contains("|在线支付|+30.00|"));
		pd.findViewById(R.id.income).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertTrue(shown(lv).contains("|在线支付|+30.00|"));
		assertTrue(shown(lv).contains("|余额：30.00|"));
		assertFalse(shown(lv).contains("待审核"));
		pd.findViewById(R.id.expenses).performClick();
		// The expenses tab has no payment rows, even after its second page loads.
		waitFor(() -> lv.getAdapter().getCount() == 12);
		more(lv);
		waitFor(() -> lv.getAdapter().getCount() == 13);
		assertFalse(shown(lv).contains("在线支付"));
		pd.findViewById(R.id.income).performClick();
		pd.findViewById(R.id.all).performClick();
		// The income and all taps come back to back, so waiting past 500 ms before matching 12
		// rows proves that the all tab's list stays shown and is not replaced by a late income
		// reply of 3 rows.
		long t = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > t && lv.getAdapter().getCount() == 12);
	}

	// 17: withdrawing: each refusal of the form, a withdrawal, the server's refusal, the new balance and the withdrawals tab
	@Test
	public void applyCash() {
		deal();
		order(4);
		as(s);
		// Opened directly with an empty intent, rather than from the menu.
		PayManageActivity pm = start(PayManageActivity.class, new Intent());
		waitFor(() -> "30.00".equals(text(pm, R.id.balance)));
		click(pm, R.id.with_draw);
		ApplyCashActivity ac = start(ApplyCashActivity.class, shadowOf(pm).getNextStartedActivity());
		// Each commit trips the first failing check, in this order: account empty, account format,
		// name, company, amount empty, amount format, balance.
		commit(ac, "支付宝帐号不能为空！");
		type(ac, R.id.account, "abc");
		commit(ac, "帐号填写错误，只能为手机号或邮箱！");
		type(ac, R.id.account, "seller@example.com");
		commit(ac, "开户名不能为空！");
		type(ac, R.id.name, "卖家");
		commit(ac, "收款单位不能为空！");
		type(ac, R.id.company, "某公司");
		commit(ac, "提现金额不能为空！");
		type(ac, R.id.amount, "1.2.3");
		commit(ac, "提现金额只能为数字！");
		// One cent over the 30.00 balance.
		type(ac, R.id.amount, "30.01");
		commit(ac, "余额不足！");
		type(ac, R.id.amount, "10");
		commit(ac, "申请成功！");
		// The still-open balance screen picks up the new amount after 10 is withdrawn.
		waitFor(() -> "20.00".equals(text(pm, R.id.balance)));
		type(ac, R.id.amount, "25");
		// 25 is over the 20.00 that is left; the awaited toast lacks the form's own trailing
		// exclamation mark.
		commit(ac, "余额不足");
		ac.findViewById(R.id.apply_cash_info).performClick();
		waitFor(() -> shown(ac).contains("|提现|-10.00|"));
		assertTrue(shown(ac).contains("|余额：20.00|待审核|"));
	}

	// 17: without a valid login the money screen refuses to go on
	@Test
	public void moneyNeedsLogin() {
		as(new String[] { "13724689999", "bad", "0", "无名" });
		PayManageActivity pm = start(PayManageActivity.class, new Intent());
		waitForToast("请先登录");
		click(pm, R.id.with_draw);
		waitForToast("没有账户信息");
		// With no account info, the withdraw button starts no screen.
		assertNull(shadowOf(pm).getNextStartedActivity());
	}

	// 18: binding an Alipay account: each refusal, then the account is bound on the server
	@Test
	public void bindAccount() {
		s = user("卖家");
		as(s);
		// Seeds a binding on the server so the screen loads with both fields filled.
		flow(s, "act", "binding", "card", "old@example.com", "countname", "旧名");
		BindAccountActivity ba = start(BindAccountActivity.class, new Intent());
		waitFor(() -> "old@example.com".equals(text(ba, R.id.account)) && "旧名".equals(text(ba, R.id.name)));
		// Both fields are cleared so that the account check fires first.
		type(ba, R.id.account, "");
		type(ba, R.id.name, "");
		commit(ba, "支付宝帐号不能为空");
		type(ba, R.id.account, "seller@example.com");
		commit(ba, "开户名不能为空");
		type(ba, R.id.name, "卖家");
		commit(ba, "账户已绑定");
		// The binding's data field is itself a record, so card and countname are read from it in a
		// second step.
		String bound = field(flow(s, "act", "binding"), "data");
		assertEquals("seller@example.com 卖家", field(bound, "card") + " " + field(bound, "countname"));
	}

	/**
	 * Both the withdrawal and binding screens use btn_commit, so one helper serves both.
	 */
	private static void commit(android.app.Activity a, String toast) {
		click(a, R.id.btn_commit);
		waitForToast(toast);
	}
}
