/*
 * Robolectric tests for the update check and the start report. A connectivity broadcast or
 * SplashActivity start leads to a started-service intent whose TYPE extra selects the job: 1004
 * after a connectivity change and 1005 after the splash. The test builds ServiceOdaCad with that
 * intent and runs startCommand itself, then drain waits for the queued AsyncTasks and the main
 * looper. The update tests also clear MyApplication's update-checking flag between checks, and the
 * @After method removes any release set on the server.
 */
package com.dorrerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.dorrerel.activities.SplashActivity;
import com.dorrerel.activities.UpdateActivity;
import com.dorrerel.service.ServiceOdaCad;
import com.dorrerel.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class UpdateReportJobsTest extends AppTestBase {
	/**
	 * The extra key read from each started-service intent, where launch and checkOnConnect expect
	 * 1005 and 1004.
	 */
	private static final String TYPE = "com.dorrerel.SQ.START_SERVICE_TYPE";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Clearing the release after each test means the next test starts with no update on offer.
	 */
	@After
	public void noRelease() {
		server.setRelease(0, null, null, null);
	}

	// Job 22: a connectivity change checks for an update; the tap on a later notice downloads the newest release.
	@Test
	public void updateNoticeDownloadsRelease() throws Exception {
		byte[] apk = "新版本安装包".getBytes(StandardCharsets.UTF_8);
		// A first release (2) is offered and its notice shown. The flag is then cleared, and
		// release 3 with the real package bytes replaces it.
		server.setRelease(2, "2.0", "旧的说明", new byte[1]);
		noticeAfterCheck();
		MyApplication.getApp().setUpdateChecking(false);
		server.setRelease(3, "3.0", "修正若干问题", apk);
		Notification n = noticeAfterCheck();
		UpdateActivity a = start(UpdateActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		// Opening the update screen from the notification removes notification 0.
		assertNull(notices().getNotification(0));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修正若干问题", shadowOf(d).getMessage().toString());
		// The positive button downloads the release and finishes the screen. The install intent's
		// file must hold the bytes of release 3, not the one-byte release 2.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	// Job 22: no check without a connection, no notice for the installed version or a skipped one.
	@Test
	public void noNoticeForSameOrSkippedVersion() throws Exception {
		setNet(false, false);
		connectivityChange();
		// With neither network connected, the broadcast starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		server.setRelease(1, "1.0", "当前版本", new byte[1]);
		// For version 1 the check completes but shows no notice.
		checkOnConnect();
		assertNull(notices().getNotification(0));
		server.setRelease(3, "3.0", "跳过的版本", new byte[1]);
		MyApplication.getApp().setUpdateChecking(false);
		Notification n = noticeAfterCheck();
		UpdateActivity a = start(UpdateActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		// The negative button skips version 3, so a later check for that same release shows no
		// notice. The flag also ends up false.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(a::isFinishing);
		MyApplication.getApp().setUpdateChecking(false);
		checkOnConnect();
		assertNull(notices().getNotification(0));
		assertFalse(MyApplication.getApp().isUpdateChecking());
	}

	// Job 23: the start report (h20 on create, h21 from the splash) goes only over Wi-Fi, once a day.
	@Test
	public void startReportOnceADayOnWifi() throws Exception {
		int before = server.reports().size();
		// Mobile only sends no report. Wi-Fi sends two, one keyed "h20" and one "h21", each with
		// the set MAC address and a pcount of "1".
		setNet(false, true);
		launch();
		assertEquals(before, server.reports().size());
		setNet(true, false);
		launch();
		waitFor(() -> server.reports().size() == before + 2);
		List<Map<String, String>> got = server.reports().subList(before, before + 2);
		for (Map<String, String> r : got) {
			assertEquals("start", r.get("cmd"));
			assertEquals("aa:bb:cc:dd:ee:ff", r.get("action"));
			assertEquals("1", r.get("pcount"));
		}
		assertEquals(2, got.stream().map(r -> r.get("version")).filter(v -> v.equals("h20") || v.equals("h21")).distinct().count());
		// A second launch on the same day sends nothing more.
		launch();
		assertEquals(before + 2, server.reports().size());
		SharedPreferencesUtil sp = new SharedPreferencesUtil("pushcheck", app);
		// Backdating both keys to a past day makes the next launch report again, this time with a
		// pcount of "0".
		sp.setSplashCheckD("2000-01-01", "h20");
		sp.setSplashCheckD("2000-01-01", "h21");
		launch();
		waitFor(() -> server.reports().size() == before + 4);
		assertEquals("0", server.reports().get(before + 2).get("pcount"));
		assertEquals("0", server.reports().get(before + 3).get("pcount"));
	}

	// Rule: a failed day raises the pending count once, on each new day, per key.
	@Test
	public void pendingCountRisesOncePerFailedDay() throws Exception {
		setNet(false, true);
		ServiceOdaCad s = Robolectric.buildService(ServiceOdaCad.class).create().get();
		drain();
		SharedPreferencesUtil sp = new SharedPreferencesUtil("pushcheck", app);
		// Three failed checks on one day raise the count for h21 only once, to 1.
		assertFalse(s.checkSplashCheck("h21"));
		assertFalse(s.checkSplashCheck("h21"));
		assertFalse(s.checkSplashCheck("h21"));
		assertEquals(1, (int) sp.getSplashCheckNum("h21"));
		String today = sp.getSplashCheckD("h21");
		// Backdating the day makes the next failed check raise the count to 2 and store today's
		// date again.
		sp.setSplashCheckD("2000-01-01", "h21");
		assertFalse(s.checkSplashCheck("h21"));
		assertEquals(2, (int) sp.getSplashCheckNum("h21"));
		assertEquals(today, sp.getSplashCheckD("h21"));
		sp.setSplashCheckSuc(true, "h21");
		assertTrue(s.checkSplashCheck("h21"));
		// The h20 key is tracked apart from h21: its count is 0 and its date is not today.
		assertEquals(0, (int) sp.getSplashCheckNum("h20"));
		assertFalse(today.equals(sp.getSplashCheckD("h20")));
	}

	/**
	 * The splash start must request a service with type 1005. The test then runs that service
	 * command and waits for its work.
	 */
	private void launch() throws Exception {
		start(SplashActivity.class, new Intent());
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(1005, svc.getIntExtra(TYPE, 0));
		Robolectric.buildService(ServiceOdaCad.class, svc).create().startCommand(0, 1);
		drain();
	}

	private Notification noticeAfterCheck() throws Exception {
		checkOnConnect();
		Notification n = notices().getNotification(0);
		assertNotNull(n);
		return n;
	}

	/**
	 * Mobile data counts as connected for the update check. The resulting service intent must
	 * carry type 1004.
	 */
	private void checkOnConnect() throws Exception {
		setNet(false, true);
		connectivityChange();
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(1004, svc.getIntExtra(TYPE, 0));
		Robolectric.buildService(ServiceOdaCad.class, svc).create().startCommand(0, 1);
		drain();
	}

	private void connectivityChange() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to its receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notices() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The Wi-Fi connection info always carries the same MAC address, which is what the reports
	 * send as "action".
	 */
	private void setNet(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
		WifiInfo w = ShadowWifiInfo.newInstance();
		shadowOf(w).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(w);
	}

	private static NetworkInfo info(int type, boolean on) {
		return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/**
	 * An empty task is queued on the serial executor, so it completes only after every earlier
	 * AsyncTask has run. The wait is capped at 30 seconds. Idling the main looper afterwards runs
	 * the posted results.
	 */
	private static void drain() throws Exception {
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
