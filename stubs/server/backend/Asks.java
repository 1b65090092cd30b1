/*
 * Keeps inquiries and conversation messages in two in-memory lists, each numbered from its own
 * counter, and builds every reply by scanning them in insertion order. BackendServer routes
 * requests here and supplies the shared helpers for users, paging, escaping and picture URLs. Flow
 * is asked only whether an order exists, for the adopt flag in myask. A conversation is the set of
 * messages that share an inquiry id and a seller uid, so a seller's latest answer is simply the
 * last matching entry in msgs.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;
import backend.BackendServer.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 后端替身的问价与对话 (/sfuncs/askprice_mob/ 下除 flow.php 以外的路径), 回复是 XMLParser 所读的
 * XML. 一个对话由问价和一位卖家 (报价的人) 确定; 问价人的消息是 ask, 卖家的是 ans.
 */
final class Asks {
	static final class Inquiry {
		int id, uid;
		String text;
		List<String> pics = new ArrayList<String>();
		long time;
	}

	static final class Msg {
		int id, ask, seller;
		boolean fromAsker, order, adopted;
		String text;
		List<String> pics = new ArrayList<String>();
		long time;
	}

	private final BackendServer s;
	private final List<Inquiry> inquiries = new ArrayList<Inquiry>();
	private final List<Msg> msgs = new ArrayList<Msg>();
	private int askSeq, msgSeq;

	Asks(BackendServer s) {
		this.s = s;
	}

	Inquiry find(int id) {
		for (Inquiry q : inquiries) {
			if (q.id == id) {
				return q;
			}
		}
		return null;
	}

	/** 往对话里加一条消息 */
	Msg post(int ask, int seller, boolean fromAsker, String text, List<String> pics, boolean order) {
		Msg m = new Msg();
		m.id = ++msgSeq;
		m.ask = ask;
		m.seller = seller;
		m.fromAsker = fromAsker;
		m.text = text;
		m.pics.addAll(pics);
		m.order = order;
		m.time = System.currentTimeMillis();
		msgs.add(m);
		return m;
	}

	private static Reply fail(String word) {
		return BackendServer.xml("<root ret='0'><mes>" + word + "</mes></root>");
	}

	private static String first(Req r, List<String> pics) {
		return BackendServer.esc(pics.isEmpty() ? "" : BackendServer.picUrl(r, pics.get(0)));
	}

	private static StringBuilder ok(int totalPage) {
		return new StringBuilder("<root ret='1'><totalpage>").append(totalPage).append("</totalpage>");
	}

	// 各卖家 (seller 不为 0 时只那一位) 在该问价下的最后一条回答, 最新的在前
	private List<Msg> lastAnswers(int ask, int seller) {
		Map<Integer, Msg> last = new LinkedHashMap<Integer, Msg>();
		for (Msg m : msgs) {
			if (m.ask == ask && !m.fromAsker && (seller == 0 || m.seller == seller)) {
				last.remove(m.seller);
				last.put(m.seller, m);
			}
		}
		List<Msg> list = new ArrayList<Msg>(last.values());
		Collections.reverse(list);
		return list;
	}

	// ---------- 问价 ----------

	Reply askup(Req r) {
		User u = s.user(r);
		if (u == null) {
			return fail("tokenerror");
		}
		if (r.s("asktext").isEmpty() && r.files.isEmpty()) {
			return fail("dataempty");
		}
		Inquiry q = new Inquiry();
		q.id = ++askSeq;
		q.uid = u.uid;
		q.text = r.s("asktext");
		for (int i = 0; i < r.files.size(); i++) {
			q.pics.add(s.keep(r.files.get(i), r.fileNames.get(i)));
		}
		q.time = System.currentTimeMillis();
		inquiries.add(q);
		return BackendServer.xml("<root ret='1'/>");
	}

	Reply asklist(Req r) {
		return list(r, 0);
	}

	Reply myasklist(Req r) {
		User u = s.user(r);
		return u == null ? fail("tokenerror") : list(r, u.uid);
	}

	// 问价列表 (uid 为 0 时是全部), 最新的在前, 每页 10 条
	private Reply list(Req r, int uid) {
		List<Inquiry> all = new ArrayList<Inquiry>();
		for (int i = inquiries.size() - 1; i >= 0; i--) {
			if (uid == 0 || inquiries.get(i).uid == uid) {
				all.add(inquiries.get(i));
			}
		}
		List<Inquiry> rows = BackendServer.page(all, r.i("page"), 10);
		if (rows.isEmpty()) {
			return fail("dataempty");
		}
		StringBuilder x = ok(BackendServer.pages(all.size(), 10));
		for (Inquiry q : rows) {
			User a = s.byUid(q.uid);
			x.append("<r id='").append(q.id).append("'><ask time='").append(BackendServer.time(q.time)).append("'><text>")
					.append(BackendServer.esc(q.text)).append("</text><file_url>").append(first(r, q.pics))
					.append("</file_url></ask><askuserid>").append(q.uid).append("</askuserid><asknick>")
					.append(BackendServer.esc(BackendServer.nick(a))).append("</asknick><askphoto>")
					.append(BackendServer.esc(s.photo(a, r))).append("</askphoto><totalsuppliers>")
					.append(lastAnswers(q.id, 0).size()).append("</totalsuppliers></r>");
		}
		return BackendServer.xml(x.append("</root>").toString());
	}

	Reply delask(Req r) {
		User u = s.user(r);
		if (u == null) {
			return fail("tokenerror");
		}
		Inquiry q = find(r.i("askid"));
		if (q == null || q.uid != u.uid) {
			return fail("dataempty");
		}
		inquiries.remove(q);
		return BackendServer.xml("<root ret='1'/>");
	}

	/** 问价人看自己一条问价下的各位卖家 */
	Reply myask(Req r) {
		User u = s.user(r);
		if (u == null) {
			return fail("tokenerror");
		}
		Inquiry q = find(r.i("askid"));
		if (q == null || q.uid != u.uid) {
			return fail("dateempty");
		}
		// 首次请求带 size=5, 翻页时不带: 默认同为 5
		int size = r.i("size") > 0 ? r.i("size") : 5;
		List<Msg> all = lastAnswers(q.id, 0);
		List<Msg> rows = BackendServer.page(all, r.i("page"), size);
		if (rows.isEmpty()) {
			return fail("dateempty");
		}
		StringBuilder x = ok(BackendServer.pages(all.size(), size));
		for (Msg m : rows) {
			User seller = s.byUid(m.seller);
			x.append("<r id='").append(m.id).append("'><ans time='").append(BackendServer.time(m.time)).append("'><text>")
					.append(BackendServer.esc(m.text)).append("</text></ans><inquiryid>").append(m.seller)
					.append("</inquiryid><inquiryphoto>").append(BackendServer.esc(s.photo(seller, r)))
					.append("</inquiryphoto><inquirynick>").append(BackendServer.esc(BackendServer.nick(seller)))
					.append("</inquirynick><adopt>").append(s.flow.hasOrder(q.id, q.uid, m.seller) ? 1 : 0).append("</adopt></r>");
		}
		return BackendServer.xml(x.append("</root>").toString());
	}

	/** 卖家看自己回答过的问价, 各带自己的最后一条回答 */
	Reply myreply(Req r) {
		User u = s.user(r);
		if (u == null) {
			return fail("tokenerror");
		}
		List<Msg> all = new ArrayList<Msg>();
		for (Inquiry q : inquiries) {
			all.addAll(lastAnswers(q.id, u.uid));
		}
		Collections.sort(all, (a, b) -> b.id - a.id);
		List<Msg> rows = BackendServer.page(all, r.i("page"), 10);
		if (rows.isEmpty()) {
			return fail("dateempty");
		}
		StringBuilder x = ok(BackendServer.pages(all.size(), 10));
		for (Msg m : rows) {
			Inquiry q = find(m.ask);
			User a = s.byUid(q.uid);
			x.append("<r id='").append(q.id).append("'><ask time='").append(BackendServer.time(q.time)).append("'><text>")
					.append(BackendServer.esc(q.text)).append("</text><file_url>").append(first(r, q.pics))
					.append("</file_url></ask><inquiryphoto>").append(BackendServer.esc(s.photo(a, r)))
					.append("</inquiryphoto><inquirynick>").append(BackendServer.esc(BackendServer.nick(a)))
					.append("</inquirynick><inquiryid>").append(q.uid).append("</inquiryid><ans time='")
					.append(BackendServer.time(m.time)).append("'><text>").append(BackendServer.esc(m.text)).append("</text>");
			if (!m.pics.isEmpty()) {
				x.append("<file_url>").append(first(r, m.pics)).append("</file_url>");
			}
			x.append("</ans></r>");
		}
		return BackendServer.xml(x.append("</root>").toString());
	}

	// ---------- 对话 ----------

	// 请求者是问价人时, 卖家是 suppliersid; 否则请求者自己就是卖家
	private static int seller(Inquiry q, User u, Req r) {
		return u.uid == q.uid ? r.i("suppliersid") : u.uid;
	}

	/**
	 * 问价人与一位卖家的对话, 最新的在前 (应用会倒过来). 不带 type 或 type 1: messageid 之前 (为 0
	 * 时从最新起) 的 10 条; type 2: messageid 之后的全部.
	 */
	Reply chat(Req r) {
		User u = s.user(r);
		if (u == null) {
			return fail("tokenerror");
		}
		Inquiry q = find(r.i("askid"));
		if (q == null) {
			return fail("dataempty");
		}
		int seller = seller(q, u, r), type = r.i("type"), from = r.i("messageid");
		List<Msg> conv = new ArrayList<Msg>(), rows = new ArrayList<Msg>();
		for (int i = msgs.size() - 1; i >= 0; i--) {
			Msg m = msgs.get(i);
			if (m.ask == q.id && m.seller == seller) {
				conv.add(m);
				if (type == 2 ? m.id > from : (from <= 0 || m.id < from) && rows.size() < 10) {
					rows.add(m);
				}
			}
		}
		if (rows.isEmpty()) {
			return fail("dataempty");
		}
		StringBuilder x = ok(BackendServer.pages(conv.size(), 10));
		for (Msg m : rows) {
			x.append("<r id='").append(m.id).append("'><").append(m.fromAsker ? "ask" : "ans").append(" time='")
					.append(BackendServer.time(m.time)).append("'/><text>").append(BackendServer.esc(m.text)).append("</text>");
			for (String pic : m.pics) {
				x.append("<file_url>").append(BackendServer.esc(BackendServer.picUrl(r, pic))).append("</file_url>");
			}
			if (m.order) {
				x.append("<is_order>1</is_order>");
			}
			x.append("</r>");
		}
		return BackendServer.xml(x.append("</root>").toString());
	}

	/** 发一条消息 (文字, 或 multipart 带图片); 发送者是问价人还是卖家由问价的主人决定 */
	Reply reply(Req r) {
		User u = s.user(r);
		if (u == null) {
			return BackendServer.success("tokenerror");
		}
		Inquiry q = find(r.i("inid"));
		int seller = q == null ? 0 : seller(q, u, r);
		if (q == null || seller == q.uid || s.byUid(seller) == null || (r.s("replytext").isEmpty() && r.files.isEmpty())) {
			return BackendServer.success("dataempty");
		}
		List<String> pics = new ArrayList<String>();
		for (int i = 0; i < r.files.size(); i++) {
			pics.add(s.keep(r.files.get(i), r.fileNames.get(i)));
		}
		Msg m = post(q.id, seller, u.uid == q.uid, r.s("replytext"), pics, false);
		return BackendServer.success("upsuccess", "messageid", m.id);
	}

	/** 问价人标记 (blur=1 取消标记) 一条回答 */
	Reply adopt(Req r) {
		User u = s.user(r);
		if (u == null) {
			return BackendServer.success("tokenerror");
		}
		Inquiry q = find(r.i("askid"));
		for (Msg m : msgs) {
			if (q != null && q.uid == u.uid && m.ask == q.id && m.id == r.i("mesid") && !m.fromAsker) {
				m.adopted = !"1".equals(r.s("blur"));
				return BackendServer.success("success");
			}
		}
		return BackendServer.success("dataempty");
	}
}
