/*
 * Lets the user type free-text feedback and sends it to the server on a background task. Empty
 * input is refused with a toast, and nothing is sent. The stored mobile and token from the "login"
 * preferences are attached only when both are present. On a reported success the screen closes;
 * any other result leaves it open so the user can try again.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private Context context;
	private EditText content;
	private TextView btnBack;
	private SharedPreferences sp;
	private Button btnCommit;
	private AsyncTask<String, Void, Map<String, Object>> commitTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// These preferences hold the mobile and token that doInBackground reads later. They are
		// read again for each submission, not cached here.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		setContentView(R.layout.question_feedback);
		initView();
	}

	private void initView() {
		content = (EditText) findViewById(R.id.content);
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		btnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_commit:
			// Only an exactly empty string is blocked, so text made of whitespace alone is still
			// sent.
			if (content.getText().toString().equals("")) {
				Toast.makeText(context, "请输入您要反馈的内容！", Toast.LENGTH_SHORT).show();
			} else {
				commitQuestion();
			}
			break;
		}
	}

	private void commitQuestion() {
		commitTask = new AsyncTask<String, Void, Map<String, Object>>() {

			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				// JsonUtils.getMapForPost takes a list of maps. Here that list holds one map with
				// every field.
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> orderMap = new HashMap<String, Object>();
				String mobile = sp.getString("mobile", "");
				String token = sp.getString("token", "");
				// Credentials are added as a pair or not at all, so a user who is not logged in
				// sends just the text.
				if (!mobile.equals("") && !token.equals("")) {
					orderMap.put("mobile", mobile);
					orderMap.put("token", token);
				}
				// The text is read when the task runs, not when the button was pressed.
				orderMap.put("text", content.getText().toString());
				list.add(orderMap);
				return JsonUtils.getMapForPost(
						"http://203.0.113.10/jsTools/percenter/question.php",
						list);
			}

			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				// A null map from the post helper is treated as a server failure.
				if (result == null) {
					Toast.makeText(context, "服务器异常，请稍后再试", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The post counts as a success only when the "success" entry equals the string
					// "success". Any other value shows the failure toast and keeps the activity
					// open.
					if (result.get("success").equals("success")) {
						Toast.makeText(context, "您的意见已提交！", Toast.LENGTH_SHORT)
								.show();
						finish();
					} else {
						Toast.makeText(context, "意见提交失败，请重试！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		};
		// doInBackground never reads the single empty-string argument.
		commitTask.execute("");
	}
}
