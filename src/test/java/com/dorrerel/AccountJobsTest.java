/*
 * Drives the account screens in Robolectric against the server field: the start screen's automatic
 * login, the main tabs, back-to-leave, login, registration, and forgotten and changed passwords.
 * Each test types into views, clicks, waits for a toast or a finishing screen, and checks started
 * activities and values under sp(). The helpers tap, code and logIn repeat the common steps, while
 * login and upHead call the server directly to prepare or check accounts.
 */
package com.dorrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrerel.activities.LoginActivity;
import com.dorrerel.activities.MainActivity;
import com.dorrerel.activities.RegisterActivity;
import com.dorrerel.activities.ResetPwdActivity;
import com.dorrerel.activities.SettingActivity;
import com.dorrerel.activities.SplashActivity;
import com.dorrerel.activities.UserInfoSetting;
import com.dorrerel.service.ServiceOdaCad;
import com.melreza.askprice.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;

public class AccountJobsTest extends AppTestBase {
	private static Intent from(String from) {
		return new Intent().putExtra("from", from);
	}

	static String tap(Activity a, int id) {
		// The toast is reset first, so the wait ends on a toast from this click rather than an
		// earlier one.
		ShadowToast.reset();
		click(a, id);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void code(Activity r, String mobile, boolean bad) {
		type(r, R.id.edt_username, mobile);
		// Each code request must report success before the code is looked up on the server.
		assertEquals("验证码发送成功", tap(r, R.id.getVerificationCode));
		String c = server.smsCode(mobile);
		// A wrong code always differs from the real one: "000000", unless that is the real code,
		// then "111111".
		type(r, R.id.edt_auth, bad ? (c.equals("000000") ? "111111" : "000000") : c);
	}

	private static LoginActivity logIn(Intent i, String mobile, String psw, String toast) {
		LoginActivity l = start(LoginActivity.class, i);
		type(l, R.id.edt_username, mobile);
		type(l, R.id.edt_password, psw);
		// The expected toast is checked before returning, so every call also asserts the outcome.
		assertEquals(toast, tap(l, R.id.btnLogin));
		return l;
	}

	private static String login(String mobile, String psw) {
		// Calls the mobile login endpoint directly with post(), outside any screen.
		return post("/jsTools/quickMobileLogin/php/mobquicklogin.php", "mobile", mobile, "psw", psw);
	}

	// Job 1: the start screen logs in again, reports the start and opens the main screen after 2 s
	@Test
	public void startLogsInReportsAndOpensMain() {
		// The token of the newly registered account is what the start screen should end up
		// storing.
		String m = "13750000101", token = field(registerUser(m, "123456", "阿启"), "token");
		// A saved password with a stale token, so the test can see the start screen replace it.
		sp().edit().putString("mobile", m).putString("password", "123456").putString("token", "old").commit();
		SplashActivity a = start(SplashActivity.class, new Intent());
		ViewGroup welcome = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(a.getString(R.string.app_name), ((TextView) welcome.getChildAt(1)).getText().toString());
		Intent svc = shadowOf(a.getApplication()).getNextStartedService();
		assertEquals(ServiceOdaCad.class.getName(), svc.getComponent().getClassName());
		assertEquals(1005, svc.getIntExtra("com.dorrerel.SQ.START_SERVICE_TYPE", 0));
		// Waits until the new token is stored and a delayed task is queued, so the delay is timed
		// from here.
		waitFor(() -> token.equals(sp().getString("token", null))
				&& !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
		assertEquals("阿启", sp().getString("nick", null));
		// Idling 1990 ms and then 10 ms pins the delay: nothing is started before 2000 ms, and
		// MainActivity is started at 2000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1990));
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		started(a, MainActivity.class);
		assertTrue(a.isFinishing());
	}

	// Job 1 rule: after a log out (no saved password) the start drops the old token and logs nobody in
	@Test
	public void startAfterLogOutStaysLoggedOut() {
		sp().edit().putString("mobile", "13750000102").putString("password", "").putString("token", "old").commit();
		SplashActivity a = start(SplashActivity.class, new Intent());
		// With an empty saved password, the token is already gone right after start.
		assertNull(sp().getString("token", null));
		waitFor(() -> !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		started(a, MainActivity.class);
		// Even after the delay opens the main screen, no login has stored a token.
		assertNull(sp().getString("token", null));
	}

	// Job 2: three tabs; "me" without a login opens LoginActivity and comes back to "me" after it
	@Test
	public void mainTabsAndMeAfterLogin() {
		MainActivity m = start(MainActivity.class, new Intent());
		assertTrue(m.findViewById(R.id.btn_askprice).isShown());
		m.findViewById(R.id.bt_menu_0).performClick();
		waitFor(() -> m.findViewById(R.id.listview).isShown());
		assertFalse(m.findViewById(R.id.btn_askprice).isShown());
		m.findViewById(R.id.bt_menu_1).performClick();
		waitFor(() -> m.findViewById(R.id.btn_askprice).isShown());
		m.findViewById(R.id.bt_menu_2).performClick();
		// The me tab opened LoginActivity for a result, while the checked tab stayed on bt_menu_1.
		Intent li = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), li.getComponent().getClassName());
		assertEquals(R.id.bt_menu_1, ((RadioGroup) m.findViewById(R.id.menu_bottom)).getCheckedRadioButtonId());
		registerUser("13750000201", "123456", "阿主");
		LoginActivity l = logIn(li, "13750000201", "123456", "登录成功！");
		waitFor(l::isFinishing);
		// Hands the login screen's result back as the platform would, then idles so the switch to
		// bt_menu_2 can run.
		shadowOf(m).receiveResult(li, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(R.id.bt_menu_2, ((RadioGroup) m.findViewById(R.id.menu_bottom)).getCheckedRadioButtonId());
		assertTrue(m.findViewById(R.id.username).isShown());
		assertEquals("阿主", ((TextView) m.findViewById(R.id.username)).getText().toString());
		assertFalse(m.findViewById(R.id.btn_askprice).isShown());
	}

	// Job 2: back once warns, back again within two seconds leaves; other keys (volume) are left to the system
	@Test
	public void backTwiceLeaves() {
		MainActivity m = start(MainActivity.class, new Intent());
		// false means the main screen did not consume the volume key.
		assertFalse(m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		m.dispatchKeyEvent(back);
		assertEquals(m.getString(R.string.out_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		SecurityManager old = System.getSecurityManager();
		// checkExit throws, so a System.exit call surfaces as a SecurityException instead of
		// stopping the test JVM. The empty permission checks allow everything else.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkPermission(Permission p, Object context) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			m.dispatchKeyEvent(back);
			// Reached only if the second back did not call exit.
			fail("no exit");
		} catch (SecurityException e) {
			assertTrue(m.isFinishing());
		} finally {
			// Restores the previous manager even when an assertion fails.
			System.setSecurityManager(old);
		}
	}

	// Job 3: a login stores token, nick, uid, photo and intro and closes the screen
	@Test
	public void loginStoresUserAndCloses() throws Exception {
		String m = "13750000301", reply = registerUser(m, "123456", "阿登"), token = field(reply, "token");
		// Sets an intro and uploads a head image first, so the login reply has them to store.
		post("/jsTools/percenter/renick.php", "mobile", m, "token", token, "nick", "阿登", "intro", "卖五金");
		String photo = upHead(m, token);
		LoginActivity l = logIn(new Intent(), m, "123456", "登录成功！");
		waitFor(l::isFinishing);
		assertEquals(LoginActivity.resultCode, shadowOf(l).getResultCode());
		SharedPreferences p = sp();
		assertEquals(token, p.getString("token", null));
		assertEquals("阿登", p.getString("nick", null));
		assertEquals(field(reply, "uid"), p.getString("uid", null));
		assertEquals(photo, p.getString("head", null));
		assertEquals("卖五金", p.getString("intro", null));
		assertEquals("123456", p.getString("password", null));
	}

	static String upHead(String mobile, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/jsTools/percenter/toggleheadpho.php").openConnection();
		c.setDoOutput(true);
		// A multipart body built by hand with boundary BB: each part opens with --BB, lines end in
		// CRLF, and --BB-- closes the body.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BB");
		String d = "--BB\r\nContent-Disposition: form-data; name=";
		String body = d + "\"mobile\"\r\n\r\n" + mobile + "\r\n" + d + "\"token\"\r\n\r\n" + token + "\r\n" + d
				+ "\"picture\"; filename=\"h.jpg\"\r\n\r\nJPEG\r\n--BB--\r\n";
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Returns the reply's photopath field, the value later expected under "head".
		return field(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), "photopath");
	}

	// Job 3: each refusal of the login form, an unknown user and a wrong password
	@Test
	public void loginRefusals() {
		registerUser("13750000302", "123456", "阿错");
		logIn(new Intent(), "", "123456", "请输入手机号");
		logIn(new Intent(), "13750000302", "", "请输入密码");
		// 12750000302 differs from the registered number only in its second digit.
		logIn(new Intent(), "12750000302", "123456", "手机号不对，请重输");
		logIn(new Intent(), "13750000302", "12345", "密码错误，请重输");
		// A valid but unregistered number.
		logIn(new Intent(), "13750000303", "123456", "您还未注册，请先注册!");
		LoginActivity l = logIn(new Intent(), "13750000302", "654321", "用户名或密码错误!");
		assertFalse(l.isFinishing());
		assertNull(sp().getString("token", null));
	}

	// Job 4: code by SMS, register with it, then nickname and password: the user is logged in
	@Test
	public void registerThenSetNameAndPassword() {
		String m = "13750000401";
		LoginActivity l = start(LoginActivity.class, new Intent());
		click(l, R.id.btnRegister);
		// Robolectric only records started activities, so each next screen is started by hand from
		// the intent started() returns.
		RegisterActivity r = start(RegisterActivity.class, started(l, RegisterActivity.class));
		assertEquals("注册", ((TextView) r.findViewById(R.id.title)).getText().toString());
		code(r, m, false);
		click(r, R.id.btn_register);
		waitFor(r::isFinishing);
		UserInfoSetting u = start(UserInfoSetting.class, started(r, UserInfoSetting.class));
		type(u, R.id.edt_username, "阿注");
		type(u, R.id.edt_password, "abcdef");
		assertEquals("注册成功！", tap(u, R.id.btnConfirm));
		waitFor(() -> u.isFinishing() && l.isFinishing());
		// A fresh login with the new password proves the nickname and password were saved on the
		// server.
		String reply = login(m, "abcdef");
		assertEquals("阿注", field(reply, "nick"));
		// The app must hold the same token that the fresh login returns.
		assertEquals(field(reply, "token"), sp().getString("token", null));
		assertEquals(m, sp().getString("mobile", null));
		assertEquals("阿注", sp().getString("nick", null));
	}

	// Jobs 4-6: refusals on the code screens (register, forgotten and changed password) and on the password screens, which stay open
	@Test
	public void codeAndPasswordRefusals() {
		RegisterActivity r = start(RegisterActivity.class, from("register"));
		// Ten digits, one short.
		type(r, R.id.edt_username, "1375000040");
		assertEquals("请输入11位手机号码", tap(r, R.id.getVerificationCode));
		assertEquals("请输入11位手机号码", tap(r, R.id.btn_register));
		type(r, R.id.edt_username, "13750000402");
		assertEquals("验证码发送成功", tap(r, R.id.getVerificationCode));
		assertEquals("验证码不能为空", tap(r, R.id.btn_register));
		code(r, "13750000402", true);
		assertEquals("验证码错误！", tap(r, R.id.btn_register));
		registerUser("13750000403", "123456", "阿在");
		code(r, "13750000403", false);
		assertEquals("该用户已存在！", tap(r, R.id.btn_register));
		// The "from" extra picks the flow: register, forgetpwd or modifypwd, each with its own
		// refusals.
		RegisterActivity f = start(RegisterActivity.class, from("forgetpwd"));
		code(f, "13750000404", false);
		assertEquals("该手机号未注册，请先注册！", tap(f, R.id.btn_register));
		code(f, "13750000403", true);
		assertEquals("验证码错误！", tap(f, R.id.btn_register));
		loginAs("13750000405", "阿改");
		RegisterActivity c = start(RegisterActivity.class, from("modifypwd"));
		code(c, "13750000405", true);
		assertEquals("验证码错误！", tap(c, R.id.btn_register));
		// A refused code keeps the change-password screen open.
		assertFalse(c.isFinishing());
		// A number with no account, so a valid password still fails at the last step.
		Intent unknown = new Intent().putExtra("phone", "13750000406").putExtra("token", "t");
		for (Activity a : new Activity[] { start(UserInfoSetting.class, unknown), start(ResetPwdActivity.class, from("forgetpwd").putExtra("phone", "13750000406")) }) {
			assertEquals("密码不能为空，请输入密码！", tap(a, R.id.btnConfirm));
			type(a, R.id.edt_password, "12345");
			assertEquals("请输入6位或6位以上密码", tap(a, R.id.btnConfirm));
			type(a, R.id.edt_password, "123456");
			// The profile screen and the reset screen word this failure differently.
			assertEquals(a instanceof UserInfoSetting ? "手机号错误！" : "密码设置失败！", tap(a, R.id.btnConfirm));
			assertFalse(a.isFinishing());
		}
	}

	// Job 5: a forgotten password: the code, then a new password, which then logs in
	@Test
	public void forgottenPasswordIsReset() {
		String m = "13750000501";
		registerUser(m, "123456", "阿忘");
		LoginActivity l = start(LoginActivity.class, new Intent());
		click(l, R.id.forgetPwd);
		RegisterActivity r = start(RegisterActivity.class, started(l, RegisterActivity.class));
		assertEquals("找回密码", ((TextView) r.findViewById(R.id.title)).getText().toString());
		code(r, m, false);
		click(r, R.id.btn_register);
		waitFor(r::isFinishing);
		ResetPwdActivity p = start(ResetPwdActivity.class, started(r, ResetPwdActivity.class));
		assertEquals("重置密码", ((TextView) p.findViewById(R.id.title)).getText().toString());
		// A six-character password, the shortest these screens accept.
		type(p, R.id.edt_password, "newpw1");
		assertEquals("密码设置成功！", tap(p, R.id.btnConfirm));
		assertTrue(p.isFinishing());
		// The old password must now fail and the new one succeed.
		logIn(new Intent(), m, "123456", "用户名或密码错误!");
		logIn(new Intent(), m, "newpw1", "登录成功！");
	}

	// Job 6: Settings → change password: the code, the new password, which then logs in
	@Test
	public void changePasswordFromSettings() {
		String m = "13750000601";
		loginAs(m, "阿换");
		SettingActivity s = start(SettingActivity.class, new Intent());
		click(s, R.id.modify_pwd);
		RegisterActivity r = start(RegisterActivity.class, started(s, RegisterActivity.class));
		assertEquals("修改密码", ((TextView) r.findViewById(R.id.title)).getText().toString());
		assertEquals(m, ((TextView) r.findViewById(R.id.edt_username)).getText().toString());
		code(r, m, false);
		click(r, R.id.btn_register);
		waitFor(r::isFinishing);
		ResetPwdActivity p = start(ResetPwdActivity.class, started(r, ResetPwdActivity.class));
		assertEquals("修改密码", ((TextView) p.findViewById(R.id.title)).getText().toString());
		type(p, R.id.edt_password, "chg123");
		assertEquals("密码修改成功！", tap(p, R.id.btnConfirm));
		// The screen closes itself once the password is saved.
		assertTrue(p.isFinishing());
		logIn(new Intent(), m, "123456", "用户名或密码错误!");
		logIn(new Intent(), m, "chg123", "登录成功！");
	}
}
