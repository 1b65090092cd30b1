/*
 * Offers an app update and, if accepted, downloads the APK to external storage and hands it to the
 * system installer. The url, description and version code arrive as intent extras. The description
 * goes into a prompt whose positive button runs DownFile on a worker thread, while skipping
 * records the code under "jump_version". The worker updates FileLength and totalLength and sends
 * handler messages 0, 1 and 2 (set maximum, show progress, done), which are handled on the main
 * thread. Cancelling either dialog disconnects, deletes the partial file and closes the screen.
 */
package com.dorrerel.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melreza.askprice.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends BroadcastActivity {
	/**
	 * DownFile creates this directory on demand; fileSavePath is update.apk inside the same path.
	 */
	private String savaPath = Environment
			.getExternalStorageDirectory().getPath() + "/AskPrice/update/";
	private String fileSavePath;
	private ProgressDialog m_pDialog;
	private String downUrl, desc;
	private int code;
	private HttpURLConnection connection;
	private InputStream is;
	private FileOutputStream os;
	/**
	 * Running byte count of the download; it starts at 0 for each activity instance and is only
	 * ever added to.
	 */
	private int totalLength = 0;
	/**
	 * Taken from the response Content-Length, which is -1 when the server does not send one.
	 */
	private int FileLength;
	private int readLength;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		update();
	}

	private void update() {
		fileSavePath = Environment.getExternalStorageDirectory().getPath()
				+ "/AskPrice/update/" + "update.apk";
		// This preference file is separate from the "login" file the other screens use.
		sp = getSharedPreferences("com.oda_cad.SQ.oda_config", MODE_PRIVATE);
		editor = sp.edit();
		NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nm.cancel(0);
		Intent in = getIntent();
		downUrl = in.getStringExtra("url");
		desc = in.getStringExtra("desc");
		// A missing code defaults to 0, which is then the value "jump_version" records on skip.
		code = in.getIntExtra("code", 0);
		m_pDialog = new ProgressDialog(this);
		// 设置进度条风格，风格为长形
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 设置ProgressDialog 标题
		m_pDialog.setTitle(R.string.id_aupdate_loading);
		m_pDialog.setIndeterminate(false);
		// The dialog cannot be dismissed with back, so it closes only through its cancel button or
		// on completion.
		m_pDialog.setCancelable(false);
		m_pDialog.setButton(getText(R.string.canlse), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				m_pDialog.cancel();
				if (connection != null) {
					connection.disconnect();
				}
				File file = new File(fileSavePath);
				file.delete();
				finish();
			}
		});
		messageBox(getString(R.string.check_update_hint), desc,
				R.drawable.ic_launcher, getString(R.string.update_now),
				getString(R.string.jump_update), null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button downloads; the other button stores the version
						// code and closes the screen.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							m_pDialog.show();
							Thread thread = new Thread() {
								@Override
								public void run() {
									try {
										DownFile(downUrl);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							thread.start();
						} else {
							editor.putInt("jump_version", code);
							editor.commit();
							finish();
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (connection != null) {
							connection.disconnect();
						}
						File file = new File(fileSavePath);
						file.delete();
						finish();
					}
				});
	}

	@Override
	protected void onDestroy() {
		if (toast != null) {
			toast.cancel();
		}
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case 0:
				m_pDialog.setMax(FileLength);
				break;
			case 1:
				m_pDialog.setProgress(totalLength);
				break;
			// Message 2 closes the progress dialog and opens the saved file with the
			// package-archive MIME type, which hands it to the installer, then finishes.
			case 2:
				showToastMsg(toast, UpdateActivity.this,
						getApplicationContext().getResources()
								.getString(R.string.id_aupdate_downin),
						Toast.LENGTH_SHORT);
				m_pDialog.cancel();
				// 安装应用
				Intent it = new Intent();
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setAction(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(new File(fileSavePath)),
						"application/vnd.android.package-archive");
				startActivity(it);
				finish();
				break;
			}
		}
	};

	private void DownFile(final String fileUrl) {
		try {
			File file = new File(savaPath);
			// 如果目录不存在，则创建目录
			if (!file.exists()) {
				file.mkdirs();
			}
			// The file is created empty if absent, and the non-appending FileOutputStream
			// truncates it, so a leftover APK from an earlier download is overwritten.
			final File f = new File(fileSavePath);
			if (!f.exists()) {
				try {
					f.createNewFile(); // 创建文件
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			URL url = new URL(fileUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", "PacificHttpClient");
			connection.setConnectTimeout(10000); // 设置连接超时时间
			connection.setReadTimeout(20000); // 设置读取超时时间
			is = connection.getInputStream();
			Message m = new Message();
			os = new FileOutputStream(f, false);
			byte b[] = new byte[4096];
			// Message 0 is sent before the loop so the maximum is set before any progress arrives.
			// Each read takes at most 4096 bytes, so a 10000-byte file needs at least three reads,
			// each followed by a progress message.
			FileLength = connection.getContentLength();
			m.what = 0;
			handler.sendMessage(m);
			// read returns -1 at end of stream, and a zero return also ends the loop.
			while ((readLength = is.read(b)) > 0) {
				os.write(b, 0, readLength);
				totalLength += readLength;
				Message ms = new Message();
				ms.what = 1;
				handler.sendMessage(ms);
			}

			Message mess = new Message();
			mess.what = 2;
			handler.sendMessage(mess);
		} catch (Exception ex) {
			if (connection != null) {
				connection.disconnect();
			}
			File file = new File(fileSavePath);
			file.delete();
			ex.printStackTrace();
		} finally {
			// The connection and both streams are closed whether the download finished or failed.
			if (connection != null) {
				connection.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
