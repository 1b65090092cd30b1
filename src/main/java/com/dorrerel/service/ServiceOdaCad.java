/*
 * Runs two kinds of background network work as a started or bound service: an update check that
 * fetches an XML version description and, when the server offers a version that is not skipped,
 * posts a notification opening UpdateActivity; and a once-per-day start report per key ("h20" or
 * "h21") that sends the Wi-Fi MAC address and a pending-failure count to a stat URL. onCreate
 * sends the "h20" report, and onStartCommand picks the work from an integer extra. Per-key report
 * state (day stamp, success flag, pending count) lives in the static spUtil preferences created in
 * onCreate. checkSplashCheck runs on the caller's thread before each report task starts, and it
 * sets the sysTimeS day that the task later stores.
 */
package com.dorrerel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.melreza.askprice.R;
import com.dorrerel.Config;
import com.dorrerel.MyApplication;
import com.dorrerel.activities.UpdateActivity;
import com.dorrerel.model.UpdateCheckEntity;
import com.dorrerel.utils.DataParser;
import com.dorrerel.utils.SharedPreferencesUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ServiceOdaCad extends Service {

	/**
	 * Day-only pattern, so every call on the same calendar day yields the same string;
	 * checkSplashCheck detects a new day by comparing these strings.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Assigned in onCreate; the report methods read it, so they need onCreate to have run first.
	 */
	private static SharedPreferencesUtil spUtil = null;
	private final MyBinder mBinder = new MyBinder();

	/**
	 * Day string from the latest checkSplashCheck, shared by all keys; a successful report stores
	 * this value, not the time the request finished.
	 */
	private static String sysTimeS = null;
	
	/**
	 * Sends a GET only to check the status; the body is never read. Any non-200 status throws, so
	 * callers treat it as a failed report, e.g. 404 gives "http statu error: 404".
	 */
	private void getStreamFromHttp(String url) throws Exception {
		BasicHttpParams connParam = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(connParam, 30000);
		HttpConnectionParams.setSoTimeout(connParam, 30000);
		HttpClientParams.setRedirecting(connParam, true);
		// Turns off the Expect: 100-continue handshake.
		connParam.setBooleanParameter("http.protocol.expect-continue", false);

		HttpGet httpRequest = new HttpGet(url);
		DefaultHttpClient httpClient = new DefaultHttpClient(connParam);
		HttpResponse httpResponse = httpClient.execute(httpRequest);

		int nStatusCode = httpResponse.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK != nStatusCode) {
			httpClient.getConnectionManager().shutdown();
			throw new Exception("http statu error: " + nStatusCode);
		}
		httpClient.getConnectionManager().shutdown();
		
	}
	
	/**
	 * Same client setup as getStreamFromHttp, but on 200 the body is parsed. DataParser.parseXml
	 * returns null for an unsupported class or a parse error, so a 200 response can still yield
	 * null.
	 */
	private <Type> Type getInstanceFromHttpXml(Class<Type> clazz, String url) throws Exception {
		BasicHttpParams connParam = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(connParam, 30000);
		HttpConnectionParams.setSoTimeout(connParam, 30000);
		HttpClientParams.setRedirecting(connParam, true);
		connParam.setBooleanParameter("http.protocol.expect-continue", false);

		HttpGet httpRequest = new HttpGet(url);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(connParam);
		HttpResponse httpResponse = httpClient.execute(httpRequest);

		int nStatusCode = httpResponse.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK == nStatusCode) {
			InputStream httpStream = httpResponse.getEntity().getContent();
			Type result = DataParser.parseXml(httpStream, clazz);
			httpStream.close();
			httpClient.getConnectionManager().shutdown();
			
			return result;
		} else {
			httpClient.getConnectionManager().shutdown();
			
			throw new Exception("http statu error: " + nStatusCode);
		}
	}

	
	private void checkPush() {
		checkUpdate();
	}
	
	/**
	 * The app-wide checking flag keeps checks from overlapping. It is set before the task starts
	 * and cleared only when the fetch yields null or the offered version is the skipped one.
	 */
	private void checkUpdate() {
		if (MyApplication.getApp() == null || MyApplication.getApp().isUpdateChecking()) {
			return;
		}
		
		MyApplication.getApp().setUpdateChecking(true);
		
		AsyncTask<Void, Void, UpdateCheckEntity> task = new AsyncTask<Void, Void, UpdateCheckEntity>() {
			@Override
			protected UpdateCheckEntity doInBackground(Void... params) {
				// Any failure (package lookup, network, bad status) is swallowed and leaves null,
				// which onPostExecute treats as a failed check.
				UpdateCheckEntity result = null;
				try {
					PackageManager packMng = getPackageManager();
					PackageInfo packInfo = packMng.getPackageInfo(getPackageName(), 0);
					// Sends the installed versionCode, e.g. 12 gives
					// "...get_version.php?ver_code=12", passed through Config.url.
					result = getInstanceFromHttpXml(UpdateCheckEntity.class, 
							Config.url("https://www.vendor.example/askprice/version/get_version.php?ver_code=" + packInfo.versionCode));
				} catch (Exception e) {
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(UpdateCheckEntity result) {
				if (result == null) {
					MyApplication.getApp().setUpdateChecking(false);
				} else {
					// Only a result value of 1 leads to a notification; any other value ends here.
					if (1 == result.getResult()) {	
						final int RQF_DOWN_UPDATE = 200;
						
						// The skipped version defaults to 0 when none is stored. Example: stored
						// 15 and server version 15 shows nothing; stored 15 and server version 16
						// posts the notification.
						int jumpVersion = getSharedPreferences("com.oda_cad.SQ.oda_config", Context.MODE_PRIVATE).getInt("jump_version", 0);
						if (jumpVersion == result.getVersionCode()) {   //跳过此版本,保持原样式 直接返回
							MyApplication.getApp().setUpdateChecking(false);
						} else {
							NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notify = new Notification(R.drawable.ic_launcher, getResources().getString(R.string.check_update_hint), System.currentTimeMillis());
							// Auto-cancel removes the notification when tapped; DEFAULT_ALL uses
							// the default sound, vibration and lights.
							notify.flags = notify.flags | Notification.FLAG_AUTO_CANCEL;
							notify.defaults = Notification.DEFAULT_ALL;

							// The extras carry the download URL, description, version name and
							// code that UpdateActivity reads.
							Intent intent = new Intent(MyApplication.getApp(), UpdateActivity.class);
							intent.putExtra("url", result.getUpdateUrl());
							intent.putExtra("desc", result.getDesc());
							intent.putExtra("info", result.getVersionName());
							intent.putExtra("code", result.getVersionCode());


							// Fixed request code 200 with FLAG_UPDATE_CURRENT reuses one
							// PendingIntent and replaces its extras, and notify id 0 replaces any
							// earlier update notification.
							PendingIntent pIntent = PendingIntent.getActivity(MyApplication.getApp(), RQF_DOWN_UPDATE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							notify.setLatestEventInfo(MyApplication.getApp(), getResources().getString(R.string.app_name) + result.getVersionName(), result.getDesc(), pIntent);
							manager.notify(0, notify);
						}
					}
				}
			}
		};
		task.execute();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before splashCheck, which reads and writes this preferences store.
		spUtil = new SharedPreferencesUtil("pushcheck",this);
		try {
			// A failure in the first report must not stop the service from being created, so it is
			// ignored.
			splashCheck("h20");
		} catch (Exception e) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing extra yields 0, which matches none of the cases below, so nothing runs.
			int serviceType = intent.getIntExtra("com.dorrerel.SQ.START_SERVICE_TYPE", 0);
			
			if (1004 == serviceType) {
				checkPush();
			} else if(1005 == serviceType){
				splashCheck("h21");
			} else if(1007 == serviceType){
				splashCheck("h20");
			}
		}
		
		// The system does not restart the service after killing it; work runs only when explicitly
		// started.
		return START_NOT_STICKY;
	}
	
    public boolean isNetworkOpen() {        
    	//获取WIFI连接状态和GPRS连接状态
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is checked first, then mobile; states other than CONNECTED, such as CONNECTING,
        // count as offline.
        NetworkInfo.State state  = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        
        if(NetworkInfo.State.CONNECTED == state){
        	return true;
        }
        state = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        if(NetworkInfo.State.CONNECTED == state){
        	return true;
        }
        return false;
    }

	public boolean isWifiOpen() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == state) {
			return true;
		}
		return false;
	}
    
	/**
	 * Returns true only when today's report for reportKey has already succeeded. Otherwise it marks reportKey as
	 * not succeeded. On a new day after a failed attempt, it also stamps the day and adds one to
	 * the pending count. Example: failures on two separate days raise the count 0 -> 1 -> 2, which
	 * is sent as pcount.
	 */
	public boolean checkSplashCheck(String reportKey) {

		// Example beyond the javadoc: a success on one day, then a call on the next day, matches
		// neither branch, so only the success flag is cleared. The day stamp and the count stay
		// unchanged and the old pcount is sent.
		sysTimeS = format.format(new Date());
		if (sysTimeS.compareTo(spUtil.getSplashCheckD(reportKey)) == 0 && spUtil.getSplashCheckSuc(reportKey)) {
			return true;// 成功并且同一天了就不需要再检查了
		} else if (sysTimeS.compareTo(spUtil.getSplashCheckD(reportKey)) != 0 && !spUtil.getSplashCheckSuc(reportKey)) {
			spUtil.setSplashCheckD(sysTimeS,reportKey);
			spUtil.setSplashCheckNum(spUtil.getSplashCheckNum(reportKey) + 1,reportKey);
		}

		// Cleared before the send, so an interrupted request leaves the key marked as failed.
		spUtil.setSplashCheckSuc(false,reportKey);
		return false;
	}
    
	/**
	 * The daily check runs synchronously; the send runs on an AsyncTask. An exception from the
	 * check is only logged, and the send still goes ahead.
	 */
	public void splashCheck(String reportKey) {

		try {
			if (checkSplashCheck(reportKey)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				try {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// With no connected Wi-Fi there is no MAC address to report. The key is marked
					// failed, so a later day counts this attempt in pcount.
					if (!isWifiOpen() || wifiInfo == null) {//没有打开WIFI无法统计
						spUtil.setSplashCheckSuc(false, params[0]);
						return null;
					}
					StringBuilder buffer = new StringBuilder();
					// actionid is the current time in milliseconds, action is the URL-encoded MAC,
					// and version carries the key; for "h21" with two pending failures the tail is
					// "&version=h21&pcount=2".
					buffer.append("http://www.vendor.example/stat/webservice.php?actionid=").append(System.currentTimeMillis()).append("&action=").append(URLEncoder.encode(wifiInfo.getMacAddress(), "UTF-8")).append("&cmd=start&useridfrom=wenjia&version="+params[0]);
					buffer.append("&pcount="+spUtil.getSplashCheckNum(params[0]));
					getStreamFromHttp(Config.url(buffer.toString()));
					// On success the day is stamped, the flag is set and the count goes back to 0,
					// so later calls that day return early in checkSplashCheck.
					spUtil.setSplashCheckD(sysTimeS, params[0]);
					spUtil.setSplashCheckSuc(true, params[0]);
					spUtil.setSplashCheckNum(0, params[0]);
				} catch (Exception e) {
					// On failure the count is kept, so the next day's report carries it.
					spUtil.setSplashCheckSuc(false, params[0]);
					e.printStackTrace();
				}
				return null;
			}

		};
		task.execute(reportKey);

	}
    
	/**
	 * Returned from onBind so bound clients can get the service instance and call its public
	 * methods.
	 */
	public class MyBinder extends Binder {
		public ServiceOdaCad getService() {
			return ServiceOdaCad.this;
		}
	}
	
}
