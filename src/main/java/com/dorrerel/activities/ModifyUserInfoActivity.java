/*
 * Lets a logged-in user edit the nickname and intro held in the private "login" preferences and
 * posts the change from an AsyncTask. The fields are prefilled from the stored nick and intro;
 * committing with both unchanged just closes the screen, and an empty nickname is refused. The
 * background step builds a single-entry list holding mobile, token, nick and intro and passes it
 * to JsonUtils.getMapForPost. On a "success" reply the new values are saved locally and the screen
 * closes.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

public class ModifyUserInfoActivity extends Activity implements View.OnClickListener {
	private TextView btnBack;
	private Button btnCommit;
	private EditText name, desc;
	private Context context;
	private SharedPreferences sp;
	private ProgressDialog pd;
	/**
	 * Kept so onDestroy can cancel a request that is still running when the screen goes away.
	 */
	private AsyncTask<String, Void, Map<String, Object>> commitTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_username);
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		context = this;
		initView();

	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the background post. A cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so the dialog and preferences are not touched afterwards.
		if (commitTask != null) {
			commitTask.cancel(true);
		}
		super.onDestroy();
	}

	private void initView() {
		name = (EditText) findViewById(R.id.name);
		desc = (EditText) findViewById(R.id.desc);
		name.setText(sp.getString("nick", ""));
		desc.setText(sp.getString("intro", ""));
		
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
			// When both fields equal the stored values there is nothing to send, so the screen
			// closes without a request. The intro may be empty, but the nickname may not.
			if(sp.getString("nick", "").equals(name.getText().toString())&&sp.getString("intro", "").equals(desc.getText().toString())){
				finish();
				return;
			}
			if(!name.getText().toString().equals("")){
			modifyNickName();
			}else{
				Toast.makeText(context, "请输入昵称！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void modifyNickName() {
		commitTask = new AsyncTask<String, Void, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd.show();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> orderMap = new HashMap<String, Object>();
				String mobile = sp.getString("mobile", "");
				String token = sp.getString("token", "");
				// Mobile and token are sent only as a pair; if either is missing, the map still
				// carries nick and intro.
				if (!mobile.equals("") && !token.equals("")) {
					orderMap.put("mobile", mobile);
					orderMap.put("token", token);
				}

				orderMap.put("nick", name.getText().toString());
				orderMap.put("intro", desc.getText().toString());

				list.add(orderMap);

				return JsonUtils.getMapForPost("http://203.0.113.1/jsTools/percenter/renick.php", list);
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				pd.dismiss();
				Log.e("log", "modify " + result);
				// A null result is treated as a server failure. Otherwise the "success" field
				// decides, and the local nick and intro are updated only after the server accepts
				// them.
				if (result == null) {
					Toast.makeText(context, "服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
				} else {
					Log.e("log", "nick error:" + result.get("success"));
					if (result.get("success").equals("success")) {
						Toast.makeText(context, "个人资料已修改！", Toast.LENGTH_SHORT).show();
						sp.edit()
						.putString("nick", name.getText().toString())
						.putString("intro", desc.getText().toString()).commit();
						finish();
					} else {
						Toast.makeText(context, "个人资料修改失败！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		// doInBackground ignores the string argument.
		commitTask.execute("");
	}
}
