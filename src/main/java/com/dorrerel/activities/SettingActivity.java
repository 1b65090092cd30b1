/*
 * Shows the settings menu and routes each row tap to another screen, a share chooser or logout.
 * Every row and button shares one click handler that switches on the view id. The only state it
 * touches is the "login" preferences, which logout edits before returning RESULT_OK to the caller.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melreza.askprice.R;

//设置界面
public class SettingActivity extends Activity implements View.OnClickListener {
	private Context context;
	private RelativeLayout modifyName;
	private RelativeLayout modifyPwd;
	private RelativeLayout share;
	private RelativeLayout grade;
	private RelativeLayout feedback;
	private RelativeLayout about;
	private TextView btnBack;
	private Button btnExit;
	private SharedPreferences sp;
	private final String ACTION_NAME = "com.dorrerel.action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.setting);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		initView();
	}

	private void initView() {
		share = (RelativeLayout) findViewById(R.id.share);
		share.setOnClickListener(this);
		grade = (RelativeLayout) findViewById(R.id.grade);
		grade.setOnClickListener(this);
		about = (RelativeLayout) findViewById(R.id.about);
		about.setOnClickListener(this);
		modifyName = (RelativeLayout) findViewById(R.id.modify_name);
		modifyName.setOnClickListener(this);
		modifyPwd = (RelativeLayout) findViewById(R.id.modify_pwd);
		modifyPwd.setOnClickListener(this);
		feedback = (RelativeLayout) findViewById(R.id.feedback);
		feedback.setOnClickListener(this);
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnExit = (Button) findViewById(R.id.btn_commit);
		btnExit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.modify_name:
			Intent modifyNameIntent = new Intent(context,
					ModifyUserInfoActivity.class);
			startActivity(modifyNameIntent);
			break;
		case R.id.modify_pwd:
			// Password change opens RegisterActivity tagged with "from" = "modifypwd", the same
			// value ResetPwdActivity checks to choose its change-password branch.
			Intent modifyPwdIntent = new Intent(context, RegisterActivity.class);
			modifyPwdIntent.putExtra("from", "modifypwd");
			startActivity(modifyPwdIntent);
			break;
		case R.id.about:
			Intent aboutIntent = new Intent(context, AboutUsActivity.class);
			aboutIntent.putExtra("from", "about");
			startActivity(aboutIntent);
			break;
		case R.id.feedback:
			Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.btn_commit:
			//退出将密码清空
			SharedPreferences.Editor editor = sp.edit();
			// Logout blanks the stored password and token but keeps the mobile number.
			// SplashActivity auto-logs in only when both mobile and password are non-empty, so the
			// blank password stops that on the next launch.
			editor.putString("password", "");
			editor.putString("token", "");
			editor.commit();
			// RESULT_OK is set only on logout. Leaving through the back button finishes without
			// setting a result, so the caller sees the default RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.share:// 分享应用
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.file_shareText));
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The chooser lets the user pick the receiving app each time, titled with the share
			// string.
			startActivity(Intent.createChooser(shareIntent,
					getText(R.string.share)));
			break;
		}
	}

}
