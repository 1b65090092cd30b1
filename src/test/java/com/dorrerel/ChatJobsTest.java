/*
 * Robolectric tests of the chat screen, built on the helpers imported from InquiryJobsTest and the
 * users from AppTestBase. Each test posts an inquiry and messages straight to the server, then
 * opens ChatActivity with the intent an earlier screen started. talk() reads the conversation back
 * as strings tagged by side. Replies come on background threads, and timed refreshes ride on
 * delayed main-looper posts. So waitFor covers work that is due now, while poll and settle move
 * the looper clock forward for timed work.
 */
package com.dorrerel;

import static com.dorrerel.InquiryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrerel.activities.ChatActivity;
import com.dorrerel.activities.InquiryActivity;
import com.dorrerel.activities.InquiryDetailActivity;
import com.dorrerel.activities.MainActivity;
import com.dorrerel.activities.QuotationDetailActivity;
import com.dorrerel.activities.order.OrderCreateActivity;
import com.dorrerel.views.ImageZoomActivity;
import com.melreza.askprice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ChatJobsTest extends AppTestBase {
	/**
	 * Starts at 1 because row 0 is the pull header. A row is one's own when right_layout is
	 * visible; its text comes from right_msg or left_msg with 我: or 他: in front, and empty text,
	 * as picture messages have, becomes [图].
	 */
	static List<String> talk(ListView lv) {
		List<String> t = new ArrayList<String>();
		for (int p = 1; p < lv.getCount(); p++) {
			View v = row(lv, p);
			boolean mine = v.findViewById(R.id.right_layout).getVisibility() == View.VISIBLE;
			String s = ((TextView) v.findViewById(mine ? R.id.right_msg : R.id.left_msg)).getText().toString();
			t.add((mine ? "我:" : "他:") + (s.isEmpty() ? "[图]" : s));
		}
		return t;
	}

	static List<String> last(ListView lv, int n) {
		List<String> t = talk(lv);
		// Returns at most the last n entries, or fewer when the talk is shorter; for example, n 2
		// on a one-message talk gives that one message.
		return t.subList(Math.max(0, t.size() - n), t.size());
	}

	/**
	 * Unlike waitFor, each round moves the main looper's clock on by 500 ms, so the chat's delayed
	 * posts can run; the deadline is ten seconds of real time.
	 */
	static void poll(BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			later(500);
			Thread.sleep(20);
		}
	}

	/**
	 * Opens the all-inquiries tab and clicks row 1, the newest inquiry, which each caller has just
	 * made; returns the intent the row started for a result.
	 */
	static Intent chatFromList(MainActivity main) {
		main.findViewById(R.id.bt_menu_0).performClick();
		waitFor(() -> list(main) != null && list(main).getCount() > 2);
		clickRow(list(main), 1);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	// Job 9 as seller (from job 8): the conversation, older messages by pulling, sending text and pictures, the other side's messages by polling, the order button.
	@Test
	public void chatAsSeller() throws Exception {
		camera();
		String[] a = user("买方");
		int id = ask(a, "要钢管");
		String[] me = me("卖方");
		for (int i = 0; i < 10; i++) {
			say(me, id, "", "旧" + i);
		}
		say(a, id, me[2], "问一下");
		MainActivity main = start(MainActivity.class, new Intent());
		ChatActivity chat = start(ChatActivity.class, chatFromList(main));
		ListView lv = list(chat);
		// 12 rows means the header, the question and ten messages, so the first page holds 旧1 to
		// 旧9 and 问一下 and leaves 旧0 for the pull.
		waitFor(() -> lv.getCount() == 12);
		assertEquals(Arrays.asList("他:要钢管", "我:旧1", "我:旧2", "我:旧3", "我:旧4", "我:旧5", "我:旧6", "我:旧7", "我:旧8", "我:旧9", "他:问一下"), talk(lv));
		// Scrolls back to the top in at most 20 steps so that the header is showing when the pull
		// gesture starts.
		for (int i = 0; i < 20 && lv.getFirstVisiblePosition() > 0; i++) {
			lv.scrollListBy(-200);
		}
		pull(lv);
		waitFor(() -> lv.getCount() == 13);
		assertEquals(Arrays.asList("他:要钢管", "我:旧0", "我:旧1"), talk(lv).subList(0, 3));
		type(chat, R.id.edt_answer_content, "八百一吨");
		click(chat, R.id.btn_commit);
		poll(() -> last(lv, 1).equals(Arrays.asList("我:八百一吨")));
		say(a, id, me[2], "太贵");
		poll(() -> last(lv, 1).equals(Arrays.asList("他:太贵")));
		click(chat, R.id.btn_add);
		later(300);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.bottom_layout).getVisibility());
		click(chat, R.id.tv_chatmain_affix_take_picture);
		Intent cam = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The path the app handed the media-store provider is where the camera photo belongs;
		// writing a JPEG there and returning null data plays a camera that wrote to its target.
		jpeg(MediaScanner.scanned);
		shadowOf(chat).receiveResult(cam, Activity.RESULT_OK, null);
		poll(() -> last(lv, 1).equals(Arrays.asList("我:[图]")));
		click(chat, R.id.tv_chatmain_affix_album);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File g = jpeg(RuntimeEnvironment.getApplication().getCacheDir() + "/g2.jpg");
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(g)));
		poll(() -> last(lv, 2).equals(Arrays.asList("我:[图]", "我:[图]")));
		// Reads the conversation as the buyer sees it on the server; the regex needs two answers
		// in a row with empty text, the first with a jpg file_url.
		String seen = post(MOB + "asktoinquiry.php", "mobile", a[0], "token", a[1], "askid", "" + id, "suppliersid", me[2]);
		assertTrue(seen, seen.matches("(?s).*<ans [^>]*/><text></text><file_url>http[^<]*jpg</file_url>.*<ans [^>]*/><text></text><file_url>.*"));
		assertTrue(seen.contains("<text>八百一吨</text>"));
		// Waits for the latest dialog to close before the order button is clicked.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(chat, R.id.right_order);
		Intent o = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(OrderCreateActivity.class.getName(), o.getComponent().getClassName());
		assertEquals(id, o.getIntExtra("id", 0));
		// buyer_id is an int extra while the uid is a string, hence the "" + conversion.
		assertEquals(a[2], "" + o.getIntExtra("buyer_id", 0));
	}

	/**
	 * Four rounds move the looper on by 2 seconds in all, with short real sleeps in between, so
	 * several refresh cycles and their replies can finish.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			later(500);
			Thread.sleep(50);
		}
	}

	// Job 9: polling goes on, one chain, after the chat was left and shown again and after the network was briefly away; a pull offline folds back.
	@Test
	public void pollingAfterPauseAndOffline() throws Exception {
		String[] a = user("轮买");
		int id = ask(a, "要砖");
		String[] me = me("轮卖");
		say(me, id, "", "一毛");
		MainActivity main = start(MainActivity.class, new Intent());
		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, chatFromList(main)).setup();
		ListView lv = list(c.get());
		waitFor(() -> lv.getCount() == 3);
		// Pausing and resuming must not double the refreshes: after settle, each message appears
		// exactly once, three in all.
		c.pause().resume();
		say(a, id, me[2], "行");
		poll(() -> last(lv, 1).equals(Arrays.asList("他:行")));
		settle();
		assertEquals(Arrays.asList("他:要砖", "我:一毛", "他:行"), talk(lv));
		online(false);
		// With the network off, the pull fails and the header hint goes back to its pull prompt.
		pull(lv);
		assertEquals("下拉查看更早的消息", text(row(lv, 0), R.id.xlistview_header_hint_textview));
		settle();
		online(true);
		// New messages still arrive through polling after the offline pull.
		say(a, id, me[2], "还在吗");
		poll(() -> last(lv, 1).equals(Arrays.asList("他:还在吗")));
	}

	// Job 9 as asker (from job 11): the seller's answers, one's question on one's side, no order button; a reply reaches the seller.
	@Test
	public void chatAsAsker() throws Exception {
		String[] me = me("问方"), b = user("答方");
		int id = ask(me, "要水泥");
		say(b, id, "", "三百");
		InquiryActivity a = start(InquiryActivity.class, new Intent());
		waitFor(() -> list(a).getCount() == 3);
		clickRow(list(a), 1);
		InquiryDetailActivity d = start(InquiryDetailActivity.class, started(a, InquiryDetailActivity.class));
		// 4 rows for one answer: the header, the question, the answer and one more row.
		waitFor(() -> list(d).getCount() == 4);
		clickRow(list(d), 2);
		ChatActivity chat = start(ChatActivity.class, started(d, ChatActivity.class));
		ListView lv = list(chat);
		waitFor(() -> lv.getCount() == 3);
		assertEquals(Arrays.asList("我:要水泥", "他:三百"), talk(lv));
		assertEquals("答方的回答", ((TextView) chat.findViewById(R.id.title)).getText().toString());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, chat.findViewById(R.id.right_order).getVisibility());
		type(chat, R.id.edt_answer_content, "能便宜吗");
		click(chat, R.id.btn_commit);
		poll(() -> last(lv, 1).equals(Arrays.asList("我:能便宜吗")));
		// Read as the seller, inquirytoask.php shows that the asker's reply arrived.
		assertTrue(post(MOB + "inquirytoask.php", "mobile", b[0], "token", b[1], "askid", "" + id).contains("<ask time='"));
	}

	// Job 24: the picture viewer from the question and from a picture message in the chat; a tap closes it.
	@Test
	public void chatPictures() throws Exception {
		String[] a = user("图买");
		askWithPicture(a, "看图报价");
		me("图卖");
		MainActivity main = start(MainActivity.class, new Intent());
		Intent i = chatFromList(main);
		// The list row passes the question's picture URL as imgUrl, in the server's
		// upload/p<number>.jpg form.
		assertTrue(i.getStringExtra("imgUrl").matches("http://.*/upload/p\\d+\\.jpg"));
		ChatActivity chat = start(ChatActivity.class, i);
		ListView lv = list(chat);
		// Row 1 is the question, which carries its picture in left_img.
		assertTrue(row(lv, 1).findViewById(R.id.left_img).performClick());
		assertEquals(i.getStringExtra("imgUrl"), started(chat, ImageZoomActivity.class).getStringExtra("imageUrl"));
		camera();
		click(chat, R.id.btn_add);
		later(300);
		click(chat, R.id.tv_chatmain_affix_take_picture);
		Intent cam = shadowOf(chat).getNextStartedActivityForResult().intent;
		jpeg(MediaScanner.scanned);
		shadowOf(chat).receiveResult(cam, Activity.RESULT_OK, null);
		waitFor(() -> lv.getCount() == 3);
		assertEquals("我:[图]", last(lv, 1).get(0));
		assertTrue(row(lv, 2).findViewById(R.id.right_img).performClick());
		Intent z = started(chat, ImageZoomActivity.class);
		// A picture just sent opens in the viewer from its local file.
		assertTrue(z.getStringExtra("imageUrl").startsWith("file://"));
		ImageZoomActivity zoom = start(ImageZoomActivity.class, z);
		ImageView image = (ImageView) zoom.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		assertTrue(image.performClick());
		assertTrue(zoom.isFinishing());
	}

	// Job 25: answer from QuotationDetailActivity (extras as a list row gives the chat): the question and its picture, an empty answer stays, a commit posts it; question_supplement opens the chat.
	@Test
	public void answerFromDetail() throws Exception {
		String[] a = user("详买");
		int id = askWithPicture(a, "详情问价");
		String[] me = me("详卖");
		MainActivity main = start(MainActivity.class, new Intent());
		// Copies the chat intent and retargets it, so the detail screen gets the same extras a
		// list row gives the chat.
		Intent i = new Intent(chatFromList(main)).setClass(main, QuotationDetailActivity.class);
		QuotationDetailActivity q = start(QuotationDetailActivity.class, i);
		assertEquals("详情问价", ((TextView) q.findViewById(R.id.question)).getText().toString());
		ImageView pic = (ImageView) q.findViewById(R.id.question_img);
		waitFor(() -> pic.getDrawable() != null);
		click(q, R.id.question_supplement);
		Intent c = started(q, ChatActivity.class);
		assertEquals("wybj", c.getStringExtra("from"));
		assertEquals(id, c.getIntExtra("id", 0));
		assertEquals(a[2], "" + c.getIntExtra("user_id", 0));
		click(q, R.id.btn_commit);
		// An empty commit keeps the screen open and moves focus to the answer field.
		assertTrue(q.findViewById(R.id.edt_answer_content).hasFocus() && !q.isFinishing());
		type(q, R.id.edt_answer_content, "一千二");
		click(q, R.id.btn_commit);
		waitForToast("提交成功");
		assertTrue(q.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
		String mine = post(MOB + "myreply.php", "mobile", me[0], "token", me[1], "page", "1");
		// myreply.php confirms that the answer reached the server under this inquiry's id.
		assertTrue(mine, mine.contains("<r id='" + id + "'>") && mine.contains("<text>一千二</text>"));
	}
}
