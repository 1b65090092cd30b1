package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * 后端替身 (测试与启动器用): 代表应用自己的后端 (203.0.113.1 与 203.0.113.10, 同一个后端) 和
 * www.vendor.example (更新检查、启动统计), 不是真正的服务器. 所有状态 (用户、验证码、问价、
 * 对话、订单、余额、图片、版本文件……) 存于内存, 每个回复都由此前收到的请求算出. 短信网关也是
 * 替身: 验证码打印到标准输出. 本类: HTTP、账户 (/jsTools)、图片与 vendor 路径; 问价与对话见
 * Asks, 订单与钱见 Flow.
 */
public class BackendServer {
	static final Gson GSON = new Gson();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer server;
	private final ExecutorService executor;
	private final Map<String, Function<Req, Reply>> routes = new HashMap<String, Function<Req, Reply>>();
	final Asks asks = new Asks(this);
	final Flow flow = new Flow(this);

	// 用户, 以手机号为键
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private int userSeq;
	// 最近发到各手机号的验证码, 及 getverify 给出的 token
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> verifyTokens = new HashMap<String, String>();
	// 找回/修改密码的 key (手机号 → key), 及已通过验证码验证的 key
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Set<String> verifiedKeys = new HashSet<String>();
	// 收到的图片, 以文件名为键
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private int pictureSeq;
	private final List<String> feedback = new ArrayList<String>();
	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	// 提供的新版本 (无则 release 为 null)
	private int releaseCode;
	private String releaseName, releaseDesc;
	private byte[] release;

	static final class User {
		int uid;
		String mobile, psw, token, photo;
		String nick = "", intro = "", card = "", countname = "";
		double balance;
	}

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private BackendServer(int port) throws IOException {
		String js = "/jsTools/", mob = "/sfuncs/askprice_mob/";
		routes.put(js + "quickMobileLogin/php/getverify.php", this::getverify);
		routes.put(js + "quickMobileLogin/php/regist.php", this::regist);
		routes.put(js + "quickMobileLogin/php/setpwd.php", this::setpwd);
		routes.put(js + "quickMobileLogin/php/mobquicklogin.php", this::login);
		routes.put(js + "quickMobileLogin/php/forgetpwd.php", this::forgetpwd);
		routes.put(js + "percenter/resetpwd.php", this::resetpwd);
		routes.put(js + "percenter/renick.php", this::renick);
		routes.put(js + "percenter/question.php", this::question);
		routes.put(js + "percenter/toggleheadpho.php", this::headPhoto);
		routes.put(mob + "askup.php", asks::askup);
		routes.put(mob + "asklist.php", asks::asklist);
		routes.put(mob + "myasklist.php", asks::myasklist);
		routes.put(mob + "delask.php", asks::delask);
		routes.put(mob + "myask.php", asks::myask);
		routes.put(mob + "myreply.php", asks::myreply);
		for (String chat : new String[] { "inquirytoask", "afterorbeforesupply", "asktoinquiry", "afterorbeforeask" }) {
			routes.put(mob + chat + ".php", asks::chat);
		}
		routes.put(mob + "replyquestion.php", asks::reply);
		routes.put(mob + "adopt.php", asks::adopt);
		routes.put(mob + "flow.php", flow::handle);
		routes.put("/askprice/version/get_version.php", this::version);
		routes.put("/stat/webservice.php", this::report);

		// The server binds to the loopback address only; port 0 lets the system pick a free port,
		// which url reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::exchange);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.url());
	}

	/** 最近发到该手机号的验证码 (代表用户读短信), 没有则为 null */
	public synchronized String smsCode(String mobile) {
		return codes.get(mobile);
	}

	/** 支付宝的付款通知: 状态 1 (待付款) 的订单变为 2 (已付款) */
	public synchronized void markPaid(int orderId) {
		flow.markPaid(orderId);
	}

	/** 更新检查提供的版本及其文件 (默认没有) */
	public synchronized void setRelease(int verCode, String verName, String desc, byte[] file) {
		releaseCode = verCode;
		releaseName = verName;
		releaseDesc = desc;
		release = file;
	}

	/** 收到的启动统计, 每次一个参数表 */
	public synchronized List<Map<String, String>> reports() {
		return new ArrayList<Map<String, String>>(reports);
	}

	// ---------- HTTP ----------

	/** 一次请求: 路径、参数 (查询串、表单或 multipart 的文字部分)、文件部分、本服务器的地址 */
	static final class Req {
		final String path, base;
		final Map<String, String> p = new HashMap<String, String>();
		final List<byte[]> files = new ArrayList<byte[]>();
		final List<String> fileNames = new ArrayList<String>();

		Req(String path, String base) {
			this.path = path;
			this.base = base;
		}

		String s(String key) {
			String v = p.get(key);
			return v == null ? "" : v.trim();
		}

		double d(String key) {
			try {
				return Double.parseDouble(s(key));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		int i(String key) {
			return (int) d(key);
		}
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Reply xml(String text) {
		return new Reply(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Reply json(Object o) {
		return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	/** 账户接口的回复: {"success": word, 其余键值成对} */
	static Reply success(String word, Object... more) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("success", word);
		for (int i = 0; i + 1 < more.length; i += 2) {
			m.put((String) more[i], more[i + 1]);
		}
		return json(m);
	}

	private void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = respond(read(ex));
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", "服务器错误".getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(reply.body);
		}
		ex.close();
	}

	private Req read(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		Req req = new Req(ex.getRequestURI().getPath(), host != null ? "http://" + host : url());
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			form(query, req.p);
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
			Multipart.parse(body, Multipart.param(type, "boundary"), req);
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8), req.p);
		}
		return req;
	}

	private static void form(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Because respond is synchronized on this server, requests are handled one at a time even
	 * though the executor has many threads, and the Asks handlers reached through routes run under
	 * that same lock.
	 */
	private synchronized Reply respond(Req r) {
		if (r.path.startsWith("/upload/")) {
			// 图片, 缩略图 (thumb_ 前缀) 给同一张图
			String name = r.path.substring("/upload/".length());
			byte[] data = pictures.get(name.startsWith("thumb_") ? name.substring(6) : name);
			if (data != null) {
				return new Reply(200, name.endsWith(".png") ? "image/png" : "image/jpeg", data);
			}
		} else if (release != null && r.path.equals(releasePath())) {
			return new Reply(200, "application/vnd.android.package-archive", release);
		} else if (routes.containsKey(r.path)) {
			return routes.get(r.path).apply(r);
		}
		return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	// ---------- 共用 ----------

	/** 手机号与 token 相符的用户, 否则 null */
	User user(Req r) {
		User u = users.get(r.s("mobile"));
		return u != null && u.token != null && u.token.equals(r.s("token")) ? u : null;
	}

	User byUid(int uid) {
		for (User u : users.values()) {
			if (u.uid == uid) {
				return u;
			}
		}
		return null;
	}

	/** 保存收到的图片, 返回其文件名 */
	String keep(byte[] data, String fileName) {
		String name = "p" + (++pictureSeq) + (fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".jpg");
		pictures.put(name, data);
		return name;
	}

	static String picUrl(Req r, String name) {
		return name == null ? "" : r.base + "/upload/" + name;
	}

	String photo(User u, Req r) {
		return u == null ? "" : picUrl(r, u.photo);
	}

	static String nick(User u) {
		return u == null ? "" : u.nick;
	}

	static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(millis);
	}

	static int pages(int count, int size) {
		return (count + size - 1) / size;
	}

	static <T> List<T> page(List<T> all, int page, int size) {
		int from = (Math.max(page, 1) - 1) * size;
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(from + size, all.size()));
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static boolean mobileOk(String mobile) {
		return mobile.matches("1\\d{10}");
	}

	// 短信网关替身: 生成验证码并打印
	private void sms(String mobile) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		codes.put(mobile, code);
		System.out.println("[短信] " + mobile + " 验证码: " + code);
	}

	// 验证码与 getverify 给出的 token 都相符
	private boolean verified(Req r) {
		String mobile = r.s("mobile");
		return codes.containsKey(mobile) && codes.get(mobile).equals(r.s("verify"))
				&& verifyTokens.containsKey(mobile) && verifyTokens.get(mobile).equals(r.s("token"));
	}

	// ---------- 账户 /jsTools ----------

	private Reply getverify(Req r) {
		String mobile = r.s("mobile");
		if (!mobileOk(mobile)) {
			return success("mobileInvalid");
		}
		sms(mobile);
		String token = newToken();
		verifyTokens.put(mobile, token);
		return success("1", "token", token);
	}

	private Reply regist(Req r) {
		String mobile = r.s("mobile");
		if (!mobileOk(mobile)) {
			return success("mobileInvalid");
		}
		if (users.containsKey(mobile)) {
			return success("user exist");
		}
		if (!verified(r)) {
			return success("keyerror");
		}
		User u = new User();
		u.uid = ++userSeq;
		u.mobile = mobile;
		u.token = newToken();
		users.put(mobile, u);
		return success("regist success", "token", u.token);
	}

	private Reply setpwd(Req r) {
		User u = users.get(r.s("mobile"));
		if (u == null) {
			return success("mobileInvalid");
		}
		if (!u.token.equals(r.s("token")) || r.s("psw").isEmpty()) {
			return success("faile");
		}
		u.psw = r.s("psw");
		if (r.p.containsKey("nick")) {
			u.nick = r.s("nick");
		}
		return success("success", "token", u.token);
	}

	private Reply login(Req r) {
		User u = users.get(r.s("mobile"));
		if (u == null) {
			return success("user not exist");
		}
		if (u.psw == null || !u.psw.equals(r.s("psw"))) {
			return success("password error");
		}
		return success("success", "token", u.token, "nick", u.nick, "uid", String.valueOf(u.uid), "photo", photo(u, r), "info", u.intro);
	}

	private Reply forgetpwd(Req r) {
		String mobile = r.s("mobile");
		User u = users.get(mobile);
		if (r.p.containsKey("psw")) {
			// 第二步: 凭第一步给的 key 设新密码
			String key = keys.get(mobile);
			if (u == null || key == null || !key.equals(r.s("key")) || !verifiedKeys.contains(key) || r.s("psw").isEmpty()) {
				return success("keyerror");
			}
			u.psw = r.s("psw");
			keys.remove(mobile);
			verifiedKeys.remove(key);
			return success("password success");
		}
		if (!mobileOk(mobile)) {
			return success("mobileInvalid");
		}
		if (u == null) {
			return success("user not null");
		}
		if (!verified(r)) {
			return success("keyerror");
		}
		String key = newToken();
		keys.put(mobile, key);
		verifiedKeys.add(key);
		return success("success", "key", key);
	}

	private Reply resetpwd(Req r) {
		User u = user(r);
		if (u == null) {
			return success("tokenerror");
		}
		String key = keys.get(u.mobile);
		boolean keyOk = key != null && key.equals(r.s("key"));
		switch (r.s("type")) {
		case "1":
			// 发验证码, 给一个待验证的 key
			sms(u.mobile);
			if (key != null) {
				verifiedKeys.remove(key);
			}
			key = newToken();
			keys.put(u.mobile, key);
			return success("1", "key", key);
		case "2":
			String code = codes.get(u.mobile);
			if (!keyOk || code == null || !code.equals(r.s("verify"))) {
				return success("keyerror");
			}
			verifiedKeys.add(key);
			return success("success");
		case "3":
			if (!keyOk || !verifiedKeys.contains(key) || r.s("psw").isEmpty()) {
				return success("keyerror");
			}
			u.psw = r.s("psw");
			keys.remove(u.mobile);
			verifiedKeys.remove(key);
			return success("password success");
		default:
			return success("typeerror");
		}
	}

	private Reply renick(Req r) {
		User u = user(r);
		if (u == null) {
			return success("tokenerror");
		}
		u.nick = r.s("nick");
		u.intro = r.s("intro");
		return success("success");
	}

	private Reply question(Req r) {
		User u = user(r);
		if (u == null && r.p.containsKey("mobile")) {
			return success("tokenerror");
		}
		feedback.add((u == null ? "" : u.mobile) + ": " + r.s("text"));
		return success("success");
	}

	private Reply headPhoto(Req r) {
		User u = user(r);
		if (u == null) {
			return success("tokenerror");
		}
		if (r.files.isEmpty()) {
			return success("faile");
		}
		u.photo = keep(r.files.get(0), r.fileNames.get(0));
		return success("headsuccess", "photopath", photo(u, r));
	}

	// ---------- www.vendor.example ----------

	private String releasePath() {
		return "/askprice/version/askprice_" + releaseCode + ".apk";
	}

	private Reply version(Req r) {
		StringBuilder x = new StringBuilder("<root>");
		if (release != null && releaseCode > r.i("ver_code")) {
			x.append("<result>1</result><ver_code>").append(releaseCode).append("</ver_code><ver_name>").append(esc(releaseName))
					.append("</ver_name><desc>").append(esc(releaseDesc)).append("</desc><file_url>").append(esc(r.base + releasePath()))
					.append("</file_url>");
		} else {
			x.append("<result>0</result>");
		}
		return xml(x.append("</root>").toString());
	}

	private Reply report(Req r) {
		reports.add(new LinkedHashMap<String, String>(r.p));
		return new Reply(200, "text/plain; charset=utf-8", "1".getBytes(StandardCharsets.UTF_8));
	}

	// ---------- multipart/form-data ----------

	/** multipart/form-data 的解析 (Apache httpmime MultipartEntity 所发的格式) */
	static final class Multipart {
		static String param(String header, String name) {
			for (String part : header.split(";")) {
				String p = part.trim();
				if (p.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
					String v = p.substring(name.length() + 1).trim();
					return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
				}
			}
			return null;
		}

		static void parse(byte[] body, String boundary, Req into) {
			if (boundary == null) {
				return;
			}
			byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			// 第一个分隔行前面没有 CRLF
			int pos = indexOf(body, delim, 0, 2);
			while (pos != -1) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start, 0);
				int headEnd = headStart < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart, 0);
				int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4, 0);
				if (next < 0) {
					break;
				}
				String name = null, fileName = null, type = null;
				String head = new String(body, headStart + 2, Math.max(headEnd - headStart - 2, 0), StandardCharsets.UTF_8);
				for (String line : head.split("\r\n")) {
					String lower = line.toLowerCase(Locale.ROOT);
					if (lower.startsWith("content-disposition:")) {
						name = param(line, "name");
						fileName = param(line, "filename");
					} else if (lower.startsWith("content-type:")) {
						type = line.substring("content-type:".length()).trim();
					}
				}
				byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
				if (fileName != null || (type != null && !type.toLowerCase(Locale.ROOT).startsWith("text/"))) {
					into.files.add(data);
					into.fileNames.add(fileName);
				} else if (name != null) {
					String charset = type == null ? null : param(type, "charset");
					Charset cs = StandardCharsets.UTF_8;
					try {
						if (charset != null) {
							cs = Charset.forName(charset);
						}
					} catch (Exception e) {
					}
					into.p.put(name, new String(data, cs));
				}
				pos = next;
			}
		}

		// 在 body 中从 from 起找 what; skip>0 时也允许开头缺少的前 skip 个字节 (首个分隔行)
		private static int indexOf(byte[] body, byte[] what, int from, int skip) {
			if (skip > 0 && body.length >= what.length - skip) {
				boolean at0 = true;
				for (int j = skip; j < what.length; j++) {
					if (body[j - skip] != what[j]) {
						at0 = false;
						break;
					}
				}
				if (at0) {
					return -skip;
				}
			}
			outer: for (int i = from; i <= body.length - what.length; i++) {
				for (int j = 0; j < what.length; j++) {
					if (body[i + j] != what[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}
