package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;
import backend.BackendServer.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 后端替身的订单与钱 (flow.php, 字段 act). 成功回 {"code":1,"data":…[,"totalpage":N]}, 否则
 * {"code":C,"msg":"…"}, code 2 表示还没有订单. 付款在支付宝那边: 订单只由 markPaid 从 1 变 2.
 */
final class Flow {
	static final class Goods {
		String name, unit;
		double amount, price;
	}

	static final class Order {
		int id, ask, buyer, seller, status, reminded;
		String sn, name, mobile, address, receiveTime, description;
		double total;
		List<Goods> goods = new ArrayList<Goods>();
		long created;
	}

	// 账户记录: payType 2 收入, 1 提现 (state 1 待审核, 2 已完成)
	static final class Record {
		int uid, payType, state;
		double money, total;
		String card, countname;
		long time;
	}

	private final BackendServer s;
	private final List<Order> orders = new ArrayList<Order>();
	private final List<Record> records = new ArrayList<Record>();
	private int orderSeq;

	Flow(BackendServer s) {
		this.s = s;
	}

	void markPaid(int orderId) {
		Order o = find(orderId);
		if (o != null && o.status == 1) {
			o.status = 2;
		}
	}

	/** 该卖家是否在此问价上给此问价人下过订单 */
	boolean hasOrder(int ask, int buyer, int seller) {
		for (Order o : orders) {
			if (o.ask == ask && o.buyer == buyer && o.seller == seller) {
				return true;
			}
		}
		return false;
	}

	private Order find(int id) {
		for (Order o : orders) {
			if (o.id == id) {
				return o;
			}
		}
		return null;
	}

	private static Reply ok(JsonElement data, Integer totalPage) {
		JsonObject j = new JsonObject();
		j.addProperty("code", 1);
		j.add("data", data);
		if (totalPage != null) {
			j.addProperty("totalpage", totalPage);
		}
		return BackendServer.json(j);
	}

	private static Reply err(int code, String msg) {
		JsonObject j = new JsonObject();
		j.addProperty("code", code);
		j.addProperty("msg", msg);
		return BackendServer.json(j);
	}

	private static double cents(double d) {
		return Math.round(d * 100) / 100.0;
	}

	private static String names(Order o) {
		StringBuilder sb = new StringBuilder();
		for (Goods g : o.goods) {
			sb.append(sb.length() == 0 ? "" : ",").append(g.name);
		}
		return sb.toString();
	}

	private static JsonObject json(Order o) {
		JsonObject j = new JsonObject();
		j.addProperty("order_id", o.id);
		j.addProperty("order_sn", o.sn);
		j.addProperty("inquiry_id", o.ask);
		j.addProperty("buyers_id", o.buyer);
		j.addProperty("suppliers_id", o.seller);
		j.addProperty("status", o.status);
		j.addProperty("total_price", o.total);
		j.addProperty("name", o.name);
		j.addProperty("buyer_mobile", o.mobile);
		j.addProperty("address", o.address);
		j.addProperty("receive_time", o.receiveTime);
		j.addProperty("description", o.description);
		j.addProperty("goods_type", names(o));
		j.addProperty("create_time", BackendServer.time(o.created));
		JsonArray goods = new JsonArray();
		for (Goods g : o.goods) {
			JsonObject gj = new JsonObject();
			gj.addProperty("goods_name", g.name);
			gj.addProperty("amount", g.amount);
			gj.addProperty("unit", g.unit);
			gj.addProperty("price", g.price);
			goods.add(gj);
		}
		j.add("goods", goods);
		return j;
	}

	private static JsonObject json(Record rec) {
		JsonObject j = new JsonObject();
		j.addProperty("pay_type", rec.payType);
		j.addProperty("total", rec.total);
		j.addProperty("time", BackendServer.time(rec.time));
		j.addProperty("money", rec.money);
		j.addProperty("type", rec.state);
		return j;
	}

	// 订单消息: ChatAdapter 从中读 goods_type 与 order_sn
	private void postOrder(Order o) {
		JsonObject content = new JsonObject();
		content.addProperty("goods_type", names(o));
		content.addProperty("order_sn", o.sn);
		s.asks.post(o.ask, o.seller, false, content.toString(), new ArrayList<String>(), true);
	}

	private Record record(User u, int payType, double money, int state) {
		Record rec = new Record();
		rec.uid = u.uid;
		rec.payType = payType;
		rec.money = money;
		rec.total = u.balance;
		rec.state = state;
		rec.time = System.currentTimeMillis();
		records.add(rec);
		return rec;
	}

	private static <T> Reply list(List<T> all, Req r, java.util.function.Function<T, JsonObject> toJson) {
		int size = r.i("size") > 0 ? r.i("size") : 10;
		JsonArray data = new JsonArray();
		for (T t : BackendServer.page(all, r.i("page"), size)) {
			data.add(toJson.apply(t));
		}
		return ok(data, BackendServer.pages(all.size(), size));
	}

	Reply handle(Req r) {
		String act = r.s("act");
		if (act.equals("hiddenorder")) {
			// 该问价上此问价人与卖家之间最新的未取消订单
			for (int i = orders.size() - 1; i >= 0; i--) {
				Order o = orders.get(i);
				if (o.ask == r.i("askid") && o.buyer == r.i("askuserid") && o.seller == r.i("suppliersid") && o.status != 0) {
					return ok(json(o), null);
				}
			}
			return err(2, "暂无订单");
		}
		if (act.equals("select")) {
			Order o = find(r.i("order_id"));
			return o == null ? err(0, "订单不存在") : ok(json(o), null);
		}
		User u = s.user(r);
		if (u == null) {
			return err(0, "请先登录");
		}
		switch (act) {
		case "done":
		case "update":
			return save(r, u, act.equals("update"));
		case "send": {
			Order o = find(r.i("order_id"));
			if (o == null || o.seller != u.uid) {
				return err(0, "订单不存在");
			}
			postOrder(o);
			return ok(json(o), null);
		}
		case "click":
			return click(r, u);
		case "remind": {
			Order o = find(r.i("order_id"));
			if (o == null || o.seller != u.uid || o.status != 3) {
				return err(0, "订单未发货");
			}
			o.reminded++;
			return ok(json(o), null);
		}
		case "accmoney": {
			JsonObject j = new JsonObject();
			j.addProperty("totalmoney", String.format(Locale.ROOT, "%.2f", u.balance));
			return ok(j, null);
		}
		case "acc": {
			// type 0 全部, 1 收入 (pay_type 2), 2 支出 (pay_type 1)
			int type = r.i("type");
			List<Record> all = new ArrayList<Record>();
			for (Record rec : records) {
				if (rec.uid == u.uid && (type == 0 || rec.payType == (type == 1 ? 2 : 1))) {
					all.add(rec);
				}
			}
			Collections.reverse(all);
			return list(all, r, Flow::json);
		}
		case "payment": {
			List<Record> all = new ArrayList<Record>();
			for (Record rec : records) {
				if (rec.uid == u.uid && rec.payType == 1) {
					all.add(rec);
				}
			}
			Collections.reverse(all);
			return list(all, r, Flow::json);
		}
		case "application": {
			double money = cents(r.d("money"));
			if (money <= 0 || r.s("card").isEmpty() || r.s("countname").isEmpty()) {
				return err(0, "提现信息有误");
			}
			if (money > u.balance) {
				return err(0, "余额不足");
			}
			u.balance = cents(u.balance - money);
			Record rec = record(u, 1, money, 1);
			rec.card = r.s("card");
			rec.countname = r.s("countname");
			return ok(json(rec), null);
		}
		case "binding": {
			if (!r.s("card").isEmpty()) {
				u.card = r.s("card");
				u.countname = r.s("countname");
			}
			JsonObject j = new JsonObject();
			j.addProperty("card", u.card);
			j.addProperty("countname", u.countname);
			return ok(j, null);
		}
		case "orders": {
			// sell 1: 作为卖家的订单, 0: 作为买家的
			boolean sell = r.s("sell").equals("1");
			List<Order> all = new ArrayList<Order>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				if ((sell ? orders.get(i).seller : orders.get(i).buyer) == u.uid) {
					all.add(orders.get(i));
				}
			}
			return list(all, r, Flow::json);
		}
		default:
			return err(0, "未知操作");
		}
	}

	/** 卖家下意向订单 (状态 9) 并发订单消息, 或修改仍在 9 的订单 */
	private Reply save(Req r, User u, boolean update) {
		Asks.Inquiry q = s.asks.find(r.i("inquiry_id"));
		if (q == null || q.uid != r.i("buyers_id") || q.uid == u.uid) {
			return err(0, "问价不存在");
		}
		List<Goods> goods = new ArrayList<Goods>();
		for (int i = 0; r.p.containsKey("goods[" + i + "][goods_name]"); i++) {
			Goods g = new Goods();
			g.name = r.s("goods[" + i + "][goods_name]");
			g.amount = r.d("goods[" + i + "][amount]");
			g.unit = r.s("goods[" + i + "][unit]");
			g.price = r.d("goods[" + i + "][price]");
			goods.add(g);
		}
		double total = cents(r.d("total_price"));
		if (goods.isEmpty() || total < 0.01) {
			return err(0, "订单商品或总金额有误");
		}
		Order o;
		if (update) {
			o = find(r.i("order_id"));
			if (o == null || o.seller != u.uid || o.ask != q.id) {
				return err(0, "订单不存在");
			}
			if (o.status != 9) {
				return err(0, "买家已确认, 订单不能再修改");
			}
		} else {
			o = new Order();
			o.id = ++orderSeq;
			o.ask = q.id;
			o.buyer = q.uid;
			o.seller = u.uid;
			o.status = 9;
			o.created = System.currentTimeMillis();
			o.sn = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(o.created) + String.format(Locale.ROOT, "%04d", o.id);
		}
		o.goods = goods;
		o.total = total;
		o.name = r.s("name");
		o.mobile = r.s("buyer_mobile");
		o.address = r.s("address");
		o.receiveTime = r.s("receive_time");
		o.description = r.s("description");
		if (!update) {
			orders.add(o);
			postOrder(o);
		}
		return ok(json(o), null);
	}

	/** 订单状态变更: 买家 9→1/0, 3→4 (卖家余额加总额), 2→5; 卖家 2→3, 5→6 */
	private Reply click(Req r, User u) {
		Order o = find(r.i("order_id"));
		if (o == null || !r.p.containsKey("state")) {
			return err(0, "订单不存在");
		}
		int to = r.i("state"), from = o.status;
		boolean buyer = u.uid == o.buyer, seller = u.uid == o.seller;
		boolean allowed = buyer && (from == 9 && (to == 1 || to == 0) || from == 3 && to == 4 || from == 2 && to == 5)
				|| seller && (from == 2 && to == 3 || from == 5 && to == 6);
		if (!allowed) {
			return err(0, "订单状态已变, 请刷新");
		}
		o.status = to;
		if (to == 4) {
			User sellerUser = s.byUid(o.seller);
			sellerUser.balance = cents(sellerUser.balance + o.total);
			record(sellerUser, 2, o.total, 0);
		}
		return ok(json(o), null);
	}
}
