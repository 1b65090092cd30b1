/*
 * Shared setup for the app's Robolectric tests: before every test it makes sure one BackendServer
 * is running and puts its URL in the askprice.server system property. Tests create users with
 * plain HTTP form posts (post, registerUser, user) and then write a login into the "login"
 * preferences (as, loginAs). That login must be stored before the activity that reads it is
 * started. The other helpers drive views and wait on the main looper for replies from background
 * threads. MediaScanner gives camera flows a file path and a content Uri.
 */
package com.dorrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Runs each test against one backend stand-in, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so the one server and everything registered on it last across test methods and
	 * classes; lists read from it can hold data left by earlier tests.
	 */
	protected static BackendServer server;

	@Before
	public void pointAppAtServer() {
		// Only the first test starts the server; every later test reuses it.
		if (server == null) {
			server = BackendServer.start(0);
		}
		System.setProperty("askprice.server", server.url());
	}

	/** The media store's scanner, which the system asks about a camera's file target: answers a content Uri. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Holds the last arg the app passed to call(); camera tests write a JPEG at this path in
		 * place of the photo a camera would save there.
		 */
		static String scanned;

		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle b = new Bundle();
			// Every call, whatever its method, gets this same content Uri under EXTRA_STREAM.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining provider operations do nothing and return null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	protected static void camera() {
		// Registers MediaScanner under MediaStore.AUTHORITY, so media-store calls the app makes
		// during the test reach it; call this before the camera button is pressed.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** Idles the main looper until cond holds (replies come on other threads). */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle() runs only the tasks due now on the paused main looper and leaves its clock
			// alone, so delayed posts wait for later().
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// After ten seconds of real time the assertion fails the test with "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		// setup() takes the activity through create, start and resume to a visible state before
		// returning it.
		return c.setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick returns false when no click listener is set, so this also checks that the
		// view is wired.
		assertTrue(v.performClick());
	}

	/** A form post straight to the stand-in, as another user's app would send it. */
	protected static String post(String path, String... kv) {
		try {
			StringBuilder body = new StringBuilder();
			// kv holds key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException;
			// only values are URL-encoded, so ("a", "x y") gives a=x+y.
			for (int i = 0; i < kv.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// An error status makes getInputStream throw, and the catch below rethrows that
			// unchecked.
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a user on the stand-in (SMS code, register, password) and returns its login reply. */
	protected static String registerUser(String mobile, String password, String nick) {
		// Each step hands on a token: getverify's token goes to regist together with the SMS code
		// the server reports for that mobile, and regist's token then authorises setpwd before the
		// password login.
		String token = field(post("/jsTools/quickMobileLogin/php/getverify.php", "mobile", mobile), "token");
		String reg = post("/jsTools/quickMobileLogin/php/regist.php", "mobile", mobile, "verify", server.smsCode(mobile), "token", token);
		post("/jsTools/quickMobileLogin/php/setpwd.php", "mobile", mobile, "token", field(reg, "token"), "psw", password, "nick", nick);
		return post("/jsTools/quickMobileLogin/php/mobquicklogin.php", "mobile", mobile, "psw", password);
	}

	/**
	 * The (int) cast binds before the multiplication, so this starts at a multiple of 100 between
	 * 0 and 8999900, and each run's numbers begin at a different point.
	 */
	private static int seq = (int) (System.nanoTime() % 90000) * 100;

	/** A new user on the stand-in: {mobile, token, uid, nick}. */
	protected static String[] user(String nick) {
		// Eight digits after 147 make an 11-digit mobile; for example, seq 123401 gives
		// 14700123401.
		String mobile = String.format(Locale.ROOT, "147%08d", ++seq);
		String login = registerUser(mobile, "123456", nick);
		return new String[] { mobile, field(login, "token"), field(login, "uid"), nick };
	}

	/** Stores u's login in the app as LoginActivity does. */
	protected static void as(String[] u) {
		// commit() writes synchronously, so an activity started right after this sees the login.
		sp().edit().putString("mobile", u[0]).putString("password", "123456").putString("token", u[1])
				.putString("uid", u[2]).putString("nick", u[3]).commit();
	}

	/** Registers a user and stores its login in the app. */
	protected static void loginAs(String mobile, String nick) {
		String login = registerUser(mobile, "123456", nick);
		as(new String[] { mobile, field(login, "token"), field(login, "uid"), nick });
	}

	protected static SharedPreferences sp() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", 0);
	}

	protected static Intent started(Activity a, Class<?> cls) {
		// Takes the next started intent off the queue; when none is queued, i is null and the next
		// line throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	protected static String text(Object in, int id) {
		// in may be an Activity or a View such as a list row; anything else fails the cast.
		return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
	}

	/** A small JPEG at path, as a camera would write it. */
	protected static File jpeg(String path) throws Exception {
		File f = new File(path);
		// Creates the parent folders first so that a path inside a folder that doesn't exist yet
		// can still be written.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	protected static String field(String json, String name) {
		try {
			// getString fails on a missing key, and the rethrown exception carries the whole reply
			// as its message.
			return new org.json.JSONObject(json).getString(name);
		} catch (Exception e) {
			throw new RuntimeException(json, e);
		}
	}
}
