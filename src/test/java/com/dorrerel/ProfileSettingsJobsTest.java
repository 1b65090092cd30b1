/*
 * Robolectric tests that drive the profile tab and the settings screens end to end. They check the
 * shown nickname, intro and head photo, and changing the head through the camera or gallery
 * followed by the crop screen, including while the activity is recreated. They also cover editing
 * the nickname and intro, the about and agreement pages, feedback, share and log out. In the photo
 * tests, me opens the profile tab, pick taps the head and chooses a dialog item, the test answers
 * the returned intent itself, and crop answers the crop request and waits for the success toast.
 * Results are checked in the stored values, on screen and in the server's login reply.
 */
package com.dorrerel;

import static com.dorrerel.AccountJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.dorrerel.activities.AboutUsActivity;
import com.dorrerel.activities.FeedbackActivity;
import com.dorrerel.activities.LoginActivity;
import com.dorrerel.activities.MainActivity;
import com.dorrerel.activities.ModifyUserInfoActivity;
import com.dorrerel.activities.RegisterActivity;
import com.dorrerel.activities.SettingActivity;
import com.melreza.askprice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;


public class ProfileSettingsJobsTest extends AppTestBase {
	/**
	 * The intro and head values are stored before MainActivity is built, so the profile tab reads
	 * them on first show. The method returns only once the username view is visible.
	 */
	private static ActivityController<MainActivity> me(String intro, String head) {
		sp().edit().putString("intro", intro).putString("head", head).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.bt_menu_2).performClick();
		waitFor(() -> c.get().findViewById(R.id.username).isShown());
		return c;
	}

	/**
	 * Returns null while the view shows the default placeholder, which is also a BitmapDrawable.
	 * The resource-id check is what tells the placeholder apart from a loaded photo.
	 */
	private static Bitmap head(Activity a) {
		Drawable d = ((ImageView) a.findViewById(R.id.user_head)).getDrawable();
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.drawable.user_default
				? ((BitmapDrawable) d).getBitmap() : null;
	}


	/**
	 * In these tests, item 0 gives the camera intent and item 1 the gallery intent. The returned
	 * intent is the one the activity started for a result.
	 */
	private static Intent pick(MainActivity m, int item) {
		m.findViewById(R.id.user_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(m).getNextStartedActivityForResult().intent;
	}

	/**
	 * The crop request must target the same Uri as the picked image. The test answers it with a
	 * 200×200 bitmap in the "data" extra.
	 */
	private static void crop(MainActivity m, Uri uri) {
		Intent crop = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(uri, crop.getData());
		Bitmap cut = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(uri.getPath()), 200, 200, true);
		// Clearing earlier toasts means waitForToast can only succeed on the toast from this crop.
		ShadowToast.reset();
		shadowOf(m).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cut));
		waitForToast("恭喜您上传头像成功!");
	}

	// Job 20: the me tab shows nickname, intro and photo; a camera photo through the crop screen becomes the new head
	@Test
	public void profileShowsUserAndTakesHeadFromCamera() throws Exception {
		String m = "13760002001";
		loginAs(m, "阿像");
		// The head URL already uploaded before the change is kept, so the test can wait for the
		// stored head to differ from it.
		String old = AccountJobsTest.upHead(m, sp().getString("token", ""));
		camera();
		MainActivity a = me("修车", old).get();
		assertEquals("阿像", text(a, R.id.username));
		assertEquals("修车", text(a, R.id.introduce));
		waitFor(() -> head(a) != null);
		Bitmap before = head(a);
		Intent camera = pick(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture intent must carry this content Uri as EXTRA_OUTPUT.
		assertEquals("content://media/external/images/media/1", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		File shot = new File(MediaScanner.scanned);
		// A JPEG is written at the path held by MediaScanner.scanned, so the crop step has a real
		// image to decode.
		jpeg(shot.getPath());
		// The camera result carries no data intent, so the app has to find the photo through its
		// own output location.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		crop(a, Uri.fromFile(shot));
		// The wait ends when the stored head URL changes. The old value is the default, so a
		// missing key does not end it early.
		waitFor(() -> !old.equals(sp().getString("head", old)));
		String url = sp().getString("head", null);
		// A fresh login returns the same photo URL, which shows the upload reached the server.
		assertEquals(url, field(post("/jsTools/quickMobileLogin/php/mobquicklogin.php", "mobile", m, "psw", "123456"), "photo"));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		// The bitmap must be a different object from the one captured before, so a reused bitmap
		// fails the check.
		waitFor(() -> head(a) != null && head(a) != before);
	}

	// Job 20: a gallery picture goes through the crop screen too; without an intro the profile asks for one
	@Test
	public void headFromGalleryThroughCrop() throws Exception {
		loginAs("13760002002", "阿图");
		MainActivity a = me("", null).get();
		// With an empty intro, the profile shows a prompt instead; with a null head, only the
		// placeholder shows.
		assertEquals("请介绍一下自己吧", text(a, R.id.introduce));
		assertNull(head(a));
		Intent gallery = pick(a, 1);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.jpg");
		jpeg(f.getPath());
		// The gallery result carries the picked file as its data Uri, and crop checks that the
		// crop request uses that same Uri.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		crop(a, Uri.fromFile(f));
		waitFor(() -> sp().getString("head", null) != null);
	}

	// Job 20: the screen turned while the new head goes up: no crash, the head is kept
	@Test
	public void headUploadWhileTurned() throws Exception {
		as(user("阿转"));
		ActivityController<MainActivity> c = me("", null);
		Intent gallery = pick(c.get(), 1);
		File f = jpeg(RuntimeEnvironment.getApplication().getCacheDir() + "/t.jpg");
		shadowOf(c.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Intent crop = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// The upload tasks are held back, so the recreate below happens before the upload runs.
		List<Runnable> held = InquiryJobsTest.holdTasks();
		shadowOf(c.get()).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", BitmapFactory.decodeFile(f.getPath())));
		// The activity is recreated mid-upload, and then the held tasks run. The success toast and
		// the stored head show the result survives the new activity.
		c.recreate();
		held.forEach(Runnable::run);
		waitForToast("恭喜您上传头像成功!");
		waitFor(() -> sp().getString("head", null) != null);
	}

	// Job 21: Settings → change nickname and intro; the profile shows them; an empty nickname is refused
	@Test
	public void settingsChangeNameAndIntro() {
		String m = "13760002101";
		loginAs(m, "阿名");
		ActivityController<MainActivity> c = me("旧介绍", null);
		c.get().findViewById(R.id.setting).performClick();
		// The settings screen is started for a result. Its intent comes from the shadow, and the
		// activity is started from it by hand.
		SettingActivity s = start(SettingActivity.class, shadowOf(c.get()).getNextStartedActivityForResult().intent);
		click(s, R.id.modify_name);
		Intent i = started(s, ModifyUserInfoActivity.class);
		ModifyUserInfoActivity u = start(ModifyUserInfoActivity.class, i);
		assertEquals("阿名", text(u, R.id.name));
		assertEquals("旧介绍", text(u, R.id.desc));
		type(u, R.id.name, "");
		// Committing an empty nickname gives the refusal text instead of saving.
		assertEquals("请输入昵称！", tap(u, R.id.btn_commit));
		type(u, R.id.name, "新名");
		type(u, R.id.desc, "新介绍");
		assertEquals("个人资料已修改！", tap(u, R.id.btn_commit));
		// A successful save finishes the edit screen, and a fresh login shows both new values on
		// the server.
		assertTrue(u.isFinishing());
		String login = post("/jsTools/quickMobileLogin/php/mobquicklogin.php", "mobile", m, "psw", "123456");
		assertEquals("新名", field(login, "nick"));
		assertEquals("新介绍", field(login, "info"));
		// Pausing and resuming the main activity makes the profile show the saved values.
		c.pause().resume();
		assertEquals("新名", text(c.get(), R.id.username));
		assertEquals("新介绍", text(c.get(), R.id.introduce));
		// The edit screen is reopened with the same intent and committed without edits. It
		// finishes with no toast at all.
		ModifyUserInfoActivity same = start(ModifyUserInfoActivity.class, i);
		ShadowToast.reset();
		click(same, R.id.btn_commit);
		assertTrue(same.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// Job 21: about, the user agreement, feedback (empty refused) and share
	@Test
	public void settingsAboutAgreementFeedbackShare() {
		loginAs("13760002102", "阿设");
		// The settings screen is started directly with an empty Intent. Being logged in is the
		// only setup this test needs.
		SettingActivity s = start(SettingActivity.class, new Intent());
		click(s, R.id.about);
		AboutUsActivity about = start(AboutUsActivity.class, started(s, AboutUsActivity.class));
		assertEquals("关于我们", text(about, R.id.title));
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
		// The agreement page is reached from the register screen's policy link. The about page
		// loads the same way, from an asset file.
		RegisterActivity r = start(RegisterActivity.class, new Intent().putExtra("from", "register"));
		click(r, R.id.policy);
		AboutUsActivity policy = start(AboutUsActivity.class, started(r, AboutUsActivity.class));
		assertEquals("用户协议", text(policy, R.id.title));
		assertEquals("file:///android_asset/policy.html", shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl());
		click(s, R.id.feedback);
		FeedbackActivity f = start(FeedbackActivity.class, started(s, FeedbackActivity.class));
		// Empty feedback is refused; non-empty feedback is accepted and the screen finishes.
		assertEquals("请输入您要反馈的内容！", tap(f, R.id.btn_commit));
		type(f, R.id.content, "希望加上语音");
		assertEquals("您的意见已提交！", tap(f, R.id.btn_commit));
		assertTrue(f.isFinishing());
		click(s, R.id.share);
		// Share opens a chooser whose title is the share string. It wraps a plain-text ACTION_SEND
		// carrying the share text.
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(s.getString(R.string.share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(s.getString(R.string.file_shareText), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// Job 21: log out goes back to home, then LoginActivity; "me" again asks for a login
	@Test
	public void settingsLogOut() {
		loginAs("13760002103", "阿退");
		MainActivity m = me("", null).get();
		m.findViewById(R.id.setting).performClick();
		Intent si = shadowOf(m).getNextStartedActivityForResult().intent;
		SettingActivity s = start(SettingActivity.class, si);
		// Log out finishes settings and stores token and password as "" (not removed).
		click(s, R.id.btn_commit);
		assertTrue(s.isFinishing());
		assertEquals("", sp().getString("token", null));
		assertEquals("", sp().getString("password", null));
		// The settings result is passed back to MainActivity by hand, as the platform would, which
		// makes it start LoginActivity.
		shadowOf(m).receiveResult(si, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		started(m, LoginActivity.class);
		// The main looper runs for 100 ms before the tab is checked, and the home tab must then be
		// selected with its ask-price button showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(R.id.bt_menu_1, ((RadioGroup) m.findViewById(R.id.menu_bottom)).getCheckedRadioButtonId());
		assertTrue(m.findViewById(R.id.btn_askprice).isShown());
		// After logging out, the me tab starts LoginActivity and the home tab stays selected.
		m.findViewById(R.id.bt_menu_2).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(R.id.bt_menu_1, ((RadioGroup) m.findViewById(R.id.menu_bottom)).getCheckedRadioButtonId());
	}
}
