/*
 * Robolectric tests of the inquiry screens (asking a price, all inquiries, one's own inquiries and
 * their detail, one's quotations), plus static helpers that ChatJobsTest imports. The helpers make
 * inquiries and answers with form posts to paths under MOB and find ids by matching the server's
 * XML list replies. On the UI side they build rows through the adapter, fake pull and scroll
 * gestures, switch the shadow network state, move the paused main looper's clock and can hold
 * AsyncTasks back. The server lives for the whole run, so positions count from the newest entry
 * and not from an empty store.
 */
package com.dorrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrerel.activities.ChatActivity;
import com.dorrerel.activities.InquiryActivity;
import com.dorrerel.activities.InquiryDetailActivity;
import com.dorrerel.activities.LoginActivity;
import com.dorrerel.activities.MainActivity;
import com.dorrerel.activities.QuotationActivity;
import com.dorrerel.views.ImageZoomActivity;
import com.melreza.askprice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InquiryJobsTest extends AppTestBase {
	static final String MOB = "/sfuncs/askprice_mob/";
	/**
	 * Registers a new user and makes it the app's login.
	 */
	static String[] me(String nick) {
		String[] u = user(nick);
		as(u);
		return u;
	}

	/**
	 * Relies on the new inquiry showing on page 1 of the public list, where idOf finds its id;
	 * reading that list needs no login.
	 */
	static int ask(String[] u, String text) {
		post(MOB + "askup.php", "mobile", u[0], "token", u[1], "asktext", text);
		return idOf(post(MOB + "asklist.php", "page", "1"), text);
	}

	static int askWithPicture(String[] u, String text) throws Exception {
		// The same q.jpg file is rewritten on each call; the text travels in the query string and
		// the picture as the multipart part named picture.
		byte[] pic = Files.readAllBytes(jpeg(RuntimeEnvironment.getApplication().getCacheDir() + "/q.jpg").toPath());
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + MOB + "askup.php?mobile=" + u[0] + "&token=" + u[1] + "&asktext="
				+ URLEncoder.encode(text, "UTF-8")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--XyZ\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"q.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
			out.write(pic);
			out.write("\r\n--XyZ--\r\n".getBytes());
		}
		// Fails the test unless the upload reply contains ret='1'.
		assertTrue(new String(c.getInputStream().readAllBytes()).contains("ret='1'"));
		return idOf(post(MOB + "asklist.php", "page", "1"), text);
	}

	static int idOf(String xml, String text) {
		// The text is quoted and must be followed by '<', so 货1 does not match a row whose text is
		// 货11; the first matching row in the XML wins.
		Matcher m = Pattern.compile("<r id='(\\d+)'><ask time='[^']*'><text>" + Pattern.quote(text) + "<").matcher(xml);
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	static AlertDialog dialog(String message) {
		// String.valueOf turns a null message into "null" instead of throwing while no matching
		// dialog is up.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	static View row(ListView lv, int pos) {
		// Builds a fresh row from the adapter instead of using the child on screen, so positions
		// off screen can be read; position 0 is the header.
		return lv.getAdapter().getView(pos, null, lv);
	}

	static String text(ListView lv, int pos, int id) {
		return ((TextView) row(lv, pos).findViewById(id)).getText().toString();
	}

	static void clickRow(ListView lv, int pos) {
		// Fires the item click with a freshly built row and an id of 0.
		lv.performItemClick(row(lv, pos), pos, 0);
	}

	static void pull(View lv) {
		long t = SystemClock.uptimeMillis();
		// A 350 px drag downward: down at y 50, seven moves from 100 to 400 in 50 px steps, and up
		// at 400, all with the same timestamp.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 100; y <= 400; y += 50) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static void scrollDown(ListView lv) {
		// Scrolls in up to 50 steps of 200 px until the last item is visible, then tells the list
		// the scroll went idle; a list that isn't an OnScrollListener throws ClassCastException.
		for (int i = 0; i < 50 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
			lv.scrollListBy(200);
		}
		((AbsListView.OnScrollListener) lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static void say(String[] u, int id, String seller, String text) {
		// suppliersid is empty when the seller speaks and holds the seller's uid when the asker
		// replies; the reply must contain upsuccess.
		assertTrue(post(MOB + "replyquestion.php", "mobile", u[0], "token", u[1], "inid", "" + id, "suppliersid", seller, "replytext", text).contains("upsuccess"));
	}

	static View child(ListView lv, int pos) {
		// Idles 50 ms so a pending layout can place the children; getChildAt counts from the first
		// visible row and gives null for a row off screen.
		later(50);
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	static Intent fromMe(MainActivity main, int id) {
		// Opens the third bottom tab and waits until the view with that id exists before clicking
		// it.
		main.findViewById(R.id.bt_menu_2).performClick();
		waitFor(() -> main.findViewById(id) != null);
		click(main, id);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	static void later(long ms) {
		// Runs the main-looper tasks due within ms and moves its clock on, which waitFor's idle()
		// does not do.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Changes only the state of the current active NetworkInfo.
		shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Holds the AsyncTasks started from now on; run() lets them go. */
	static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// From here on, every AsyncTask that is executed is queued in held instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	// Job 7: ask a price with text and a camera photo, the dialog, back home; it stands in the list.
	@Test
	public void askPrice() throws Exception {
		String[] me = me("问者");
		camera();
		MainActivity main = start(MainActivity.class, new Intent());
		click(main, R.id.btn_askprice);
		later(300);
		assertTrue(main.findViewById(R.id.edt_content).isShown());
		click(main, R.id.camera);
		// The camera button shows a PopupWindow, fetched as the application's latest one.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertTrue(pop.getContentView().findViewById(R.id.btn_take_photo).performClick());
		Intent cam = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// Writes the photo at the path the app gave MediaScanner, then returns RESULT_OK with no
		// data.
		jpeg(MediaScanner.scanned);
		shadowOf(main).receiveResult(cam, Activity.RESULT_OK, null);
		type(main, R.id.edt_content, "螺丝多少钱");
		click(main, R.id.btn_commit);
		dialog("你的问价已提交，请耐心等待后台审核！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		later(100);
		// Confirming the dialog hides the form and brings back the ask button.
		assertTrue(!main.findViewById(R.id.edt_content).isShown());
		assertTrue(main.findViewById(R.id.btn_askprice).isShown());
		String list = post(MOB + "myasklist.php", "mobile", me[0], "token", me[1], "page", "1");
		assertTrue(list, list.contains("<text>螺丝多少钱</text><file_url>http"));
	}

	// Job 7: without a login the submission says so; a screen turned while an inquiry goes up does not crash, the inquiry stands.
	@Test
	public void askPriceWithoutLoginAndTurned() {
		// Clears the login so that the first commit is refused.
		sp().edit().clear().commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		click(c.get(), R.id.btn_askprice);
		later(300);
		type(c.get(), R.id.edt_content, "转屏问价");
		click(c.get(), R.id.btn_commit);
		waitForToast("请先登录！");
		String[] me = me("转屏");
		// The second commit's task is held so the activity can be recreated, as on a screen turn,
		// before the task runs; it must then finish and the inquiry must reach the server.
		List<Runnable> held = holdTasks();
		click(c.get(), R.id.btn_commit);
		c.recreate();
		held.forEach(Runnable::run);
		later(100);
		assertTrue(post(MOB + "myasklist.php", "mobile", me[0], "token", me[1], "page", "1").contains("<text>转屏问价</text>"));
	}

	// Job 8: all inquiries: the list, pull to refresh, the next page; a row or its button opens the chat as seller; an answer raises the row's count.
	@Test
	public void allInquiries() {
		String[] a = user("甲");
		for (int i = 0; i < 12; i++) {
			ask(a, "货" + i);
		}
		me("乙");
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.bt_menu_0).performClick();
		// The test expects 12 rows when the first page is full: ten inquiries, newest first,
		// between the header and one more row, which the twelve asks ensure.
		waitFor(() -> list(main) != null && list(main).getCount() == 12);
		ListView lv = list(main);
		assertEquals("货11", text(lv, 1, R.id.question_text));
		assertEquals("甲", text(lv, 1, R.id.name));
		ask(a, "新货");
		pull(lv);
		// After the pull, the newest inquiry, 新货, takes row 1.
		waitFor(() -> "新货".equals(text(lv, 1, R.id.question_text)));
		scrollDown(lv);
		// With 新货 and 货11 to 货3 at positions 1 to 10, the second page puts 货2, 货1 and 货0 at 11 to
		// 13.
		waitFor(() -> lv.getCount() > 12 && "货0".equals(text(lv, 13, R.id.question_text)));
		// Row 2 is 货11, since 新货 holds row 1.
		clickRow(lv, 2);
		answerAndBack(main, "货11");
		assertEquals("1报价", text(lv, 2, R.id.num));
		assertTrue(row(lv, 3).findViewById(R.id.btn_offerprice).performClick());
		answerAndBack(main, "货10");
		assertEquals("1报价", text(lv, 3, R.id.num));
		// Row 1, 新货, stays unanswered.
		assertEquals("0报价", text(lv, 1, R.id.num));
	}

	static void answerAndBack(Activity from, String question) {
		// The list started the chat for a result; that result is handed back at the end so the
		// list can update the row's count.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals("wybj", i.getStringExtra("from"));
		assertEquals(question, i.getStringExtra("question"));
		ChatActivity chat = start(ChatActivity.class, i);
		type(chat, R.id.edt_answer_content, "五块");
		click(chat, R.id.btn_commit);
		// 3 rows: the header, the question and the answer just sent.
		waitFor(() -> list(chat).getCount() == 3);
		click(chat, R.id.btn_back);
		assertTrue(chat.isFinishing());
		shadowOf(from).receiveResult(i, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
	}

	// Job 8 rules: without a login a row or its button opens LoginActivity; one's own inquiry is refused.
	@Test
	public void allInquiriesRefusals() {
		// With no login, both the row and its button lead to LoginActivity.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().clear().commit();
		String[] a = user("戊");
		ask(a, "自己的");
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.bt_menu_0).performClick();
		waitFor(() -> list(main) != null && list(main).getCount() > 2);
		ListView lv = list(main);
		clickRow(lv, 1);
		started(main, LoginActivity.class);
		row(lv, 1).findViewById(R.id.btn_offerprice).performClick();
		started(main, LoginActivity.class);
		// Writes a's login without password or nick; row 1 is a's newest inquiry, so it counts as
		// one's own.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("mobile", a[0]).putString("token", a[1])
				.putString("uid", a[2]).commit();
		clickRow(lv, 1);
		assertEquals("不能对自己的问价进行报价", ShadowToast.getTextOfLatestToast());
		// Reset so the second assertion sees a new toast and not the one from the row click.
		ShadowToast.reset();
		row(lv, 1).findViewById(R.id.btn_offerprice).performClick();
		assertEquals("不能对自己的问价进行报价", ShadowToast.getTextOfLatestToast());
		// Neither refusal starts an activity.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	// Job 8 without network: a failed pull leaves the list to be pulled again; the token stays out of the log.
	@Test
	public void allInquiriesPullOffline() {
		ask(user("断网问"), "断网前的货");
		String[] me = me("断网看");
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.bt_menu_0).performClick();
		waitFor(() -> list(main) != null && list(main).getCount() > 2);
		ListView lv = list(main);
		online(false);
		pull(lv);
		// The offline toast is checked at once, without any wait.
		assertEquals("网络不可用，请检查网络是否已连接", ShadowToast.getTextOfLatestToast());
		online(true);
		ask(user("断网后"), "断网后的货");
		pull(lv);
		waitFor(() -> "断网后的货".equals(text(lv, 1, R.id.question_text)));
		// Checks every line logged during the test for this user's token.
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
			assertTrue(l.msg, !l.msg.contains(me[1]));
		}
	}

	// Job 10: my inquiries: the list, the next page, a long press deletes one, a row opens its detail.
	@Test
	public void myInquiries() throws Exception {
		String[] me = me("丙");
		for (int i = 0; i < 10; i++) {
			ask(me, "我的" + i);
		}
		// The picture inquiry is the newest, at row 1; with 11 inquiries, the first page holds ten
		// of them.
		askWithPicture(me, "我的10");
		MainActivity main = start(MainActivity.class, new Intent());
		InquiryActivity a = start(InquiryActivity.class, fromMe(main, R.id.myaskprice));
		ListView lv = list(a);
		waitFor(() -> lv.getCount() == 12);
		assertEquals("我的10", text(lv, 1, R.id.question_text));
		assertEquals("丙", text(lv, 1, R.id.name));
		assertTrue(row(lv, 1).findViewById(R.id.question_img).performClick());
		assertTrue(started(a, ImageZoomActivity.class).getStringExtra("imageUrl").matches("http://.*/upload/p\\d+\\.jpg"));
		scrollDown(lv);
		// The second page brings 我的0 to position 11, making 13 rows.
		waitFor(() -> lv.getCount() == 13);
		assertEquals("我的0", text(lv, 11, R.id.question_text));
		// Puts row 1 on screen so that child() finds its view for the long press.
		lv.setSelection(1);
		assertTrue(child(lv, 1).performLongClick());
		dialog("你将要删除这条问价").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the delete, 我的9 is the newest and the count is back to 12.
		waitFor(() -> lv.getCount() == 12);
		assertEquals("我的9", text(lv, 1, R.id.question_text));
		assertTrue(!post(MOB + "myasklist.php", "mobile", me[0], "token", me[1], "page", "1").contains("我的10"));
		clickRow(lv, 1);
		Intent d = started(a, InquiryDetailActivity.class);
		assertEquals("我的9", d.getStringExtra("question"));
		// The detail intent carries the inquiry's id as the server lists it.
		assertEquals(idOf(post(MOB + "myasklist.php", "mobile", me[0], "token", me[1], "page", "1"), "我的9"), d.getIntExtra("id", 0));
	}

	// Job 11: inquiry detail: the sellers who answered; a row or its reply button opens the chat as asker with that seller.
	@Test
	public void inquiryDetail() {
		String[] me = me("丁"), b = user("卖家一"), c = user("卖家二");
		int id = ask(me, "问一个");
		say(b, id, "", "十元");
		say(c, id, "", "九元");
		InquiryActivity a = start(InquiryActivity.class, new Intent());
		waitFor(() -> list(a).getCount() == 3);
		clickRow(list(a), 1);
		InquiryDetailActivity d = start(InquiryDetailActivity.class, started(a, InquiryDetailActivity.class));
		ListView lv = list(d);
		// 5 rows: the header, the question, two answers and one more row; the newer answer, from
		// 卖家二, comes first at row 2.
		waitFor(() -> lv.getCount() == 5);
		assertEquals("问一个", text(lv, 1, R.id.question));
		assertEquals("卖家二 回复你", text(lv, 2, R.id.name));
		assertEquals("九元", text(lv, 2, R.id.answer));
		assertEquals("十元", text(lv, 3, R.id.answer));
		clickRow(lv, 2);
		Intent i = started(d, ChatActivity.class);
		assertEquals("reply", i.getStringExtra("from"));
		// user_id is the seller's uid, passed as an int extra.
		assertEquals(c[2], "" + i.getIntExtra("user_id", 0));
		assertEquals(id, i.getIntExtra("id", 0));
		assertTrue(row(lv, 3).findViewById(R.id.reply).performClick());
		i = started(d, ChatActivity.class);
		assertEquals(b[2], "" + i.getIntExtra("user_id", 0));
		assertEquals("卖家一", i.getStringExtra("nick"));
	}

	// Job 11 paging: an empty detail whose pull failed offline loads nothing into a missing list; pulled again it shows the answers, and scrolling twice to the end loads the next page once.
	@Test
	public void inquiryDetailPaging() {
		String[] me = me("翻页");
		int id = ask(me, "问很多人");
		// Opened with only the id on an inquiry that has no answers yet, so tip shows.
		InquiryDetailActivity d = start(InquiryDetailActivity.class, new Intent().putExtra("id", id));
		ListView lv = list(d);
		waitFor(() -> d.findViewById(R.id.tip).isShown());
		online(false);
		// The offline pull fails, so the answers posted next are not fetched until the list is
		// pulled again.
		pull(lv);
		online(true);
		for (int i = 0; i < 7; i++) {
			say(user("家" + i), id, "", "价" + i);
		}
		// Scrolling to the end of the empty detail and idling must not add rows or crash.
		scrollDown(lv);
		later(300);
		pull(lv);
		// 8 rows after the pull: answers come newest first, five per page, with 价6 to 价2 at rows 2
		// to 6 between the header, the question and one more row.
		waitFor(() -> lv.getCount() == 8);
		scrollDown(lv);
		scrollDown(lv);
		// Two scrolls to the end fetch page two once: 价1 and 价0 bring the count to 10, and after
		// another 500 ms it is still 10.
		waitFor(() -> lv.getCount() >= 10);
		later(500);
		assertEquals(10, lv.getCount());
		assertEquals("价0", text(lv, 8, R.id.answer));
	}

	// Job 12: my quotations: the inquiries one answered with one's last answer; a row opens the chat as seller.
	@Test
	public void myQuotations() {
		String[] a = user("问家");
		int id1 = ask(a, "问甲"), id2 = ask(a, "问乙");
		String[] me = me("报价人");
		say(me, id2, "", "一百");
		say(me, id1, "", "九十");
		say(me, id1, "", "八十");
		MainActivity main = start(MainActivity.class, new Intent());
		QuotationActivity q = start(QuotationActivity.class, fromMe(main, R.id.offer_price));
		ListView lv = list(q);
		// 4 rows for two inquiries, each showing one's last answer on it; 问甲, answered last, is
		// listed first.
		waitFor(() -> lv.getCount() == 4);
		assertEquals("问甲", text(lv, 1, R.id.questionText));
		assertEquals("八十", text(lv, 1, R.id.answer));
		assertEquals("问乙", text(lv, 2, R.id.questionText));
		assertEquals("一百", text(lv, 2, R.id.answer));
		clickRow(lv, 2);
		Intent i = started(q, ChatActivity.class);
		assertEquals("wybj", i.getStringExtra("from"));
		assertEquals(id2, i.getIntExtra("id", 0));
		// The chat is aimed at the asker a, not at oneself.
		assertEquals(a[2], "" + i.getIntExtra("user_id", 0));
		assertEquals("问家", i.getStringExtra("nick"));
	}

	// Job 12 without network: the failed first load leaves the list to be pulled again.
	@Test
	public void myQuotationsOffline() {
		int id = ask(user("网问"), "网货");
		say(me("网报"), id, "", "六元");
		online(false);
		// Starting offline makes the first load fail at once with the toast.
		QuotationActivity q = start(QuotationActivity.class, new Intent());
		assertEquals("网络不可用，请检查网络是否已连接", ShadowToast.getTextOfLatestToast());
		online(true);
		pull(list(q));
		// 3 rows: the header, the one quoted inquiry and one more row.
		waitFor(() -> list(q).getCount() == 3);
	}

	// Jobs 10 and 12 with nothing to show: the empty picture, whose tap goes back.
	@Test
	public void emptyLists() {
		me("空");
		// Each screen is checked with a user who has no inquiries and no quotations.
		for (Class<? extends Activity> c : java.util.Arrays.asList(InquiryActivity.class, QuotationActivity.class)) {
			Activity a = start(c, new Intent());
			View empty = a.findViewById(R.id.empty_data);
			waitFor(() -> empty.getVisibility() == View.VISIBLE);
			assertTrue(empty.performClick());
			assertTrue(a.isFinishing());
			// Tapping the empty picture finishes the screen with RESULT_OK.
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		}
	}

	// Job 7 rule and gallery: an empty form is refused; a gallery photo alone makes an inquiry, shown in the list; job 24: its picture opens the viewer.
	@Test
	public void askWithGalleryPhoto() throws Exception {
		me("图者");
		MainActivity main = start(MainActivity.class, new Intent());
		click(main, R.id.btn_askprice);
		later(300);
		click(main, R.id.btn_commit);
		assertEquals("请输入询价信息或选取询价图片", ShadowToast.getTextOfLatestToast());
		// The refusal is only a toast; no confirmation dialog opens.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		click(main, R.id.camera);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File f = jpeg(RuntimeEnvironment.getApplication().getCacheDir() + "/g.jpg");
		// The picked photo comes back as a file Uri in the result data, and no text is typed.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		click(main, R.id.btn_commit);
		dialog("你的问价已提交，请耐心等待后台审核！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		later(100);
		main.findViewById(R.id.bt_menu_0).performClick();
		waitFor(() -> list(main) != null && list(main).getCount() > 2);
		ListView lv = list(main);
		// Row 1 is this inquiry, the newest, shown under the asker's nick.
		assertEquals("图者", text(lv, 1, R.id.name));
		assertTrue(row(lv, 1).findViewById(R.id.question_img).performClick());
		Intent z = started(main, ImageZoomActivity.class);
		assertTrue(z.getStringExtra("imageUrl").matches("http://.*/upload/p\\d+\\.jpg"));
		ImageZoomActivity zoom = start(ImageZoomActivity.class, z);
		ImageView image = (ImageView) zoom.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		assertTrue(image.performClick());
		assertTrue(zoom.isFinishing());
	}
}
