/*
 * Shows a question handed in through the launching Intent, as text and an image, and lets the user
 * send a reply. onClick handles three controls. Back finishes the screen. Commit runs doCommit
 * unless the answer is empty. The supplement field opens ChatActivity with all the incoming
 * extras. doCommit sends a Volley form POST carrying the saved token and mobile, the answer and
 * the question's id and user_id. On an "upsuccess" reply it clears the input, returns RESULT_OK
 * and finishes.
 */
package com.dorrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorrerel.MyApplication;
import com.melreza.askprice.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuotationDetailActivity extends Activity implements View.OnClickListener {
	private TextView btnBack;
	private ImageView head;
	private Context context;
	private TextView question, questionSupplement, nickName;
	private ImageView questionImg, answerImg;
	private EditText answerContent;
	private Button btnCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.offerprice_detail1);
		initView();
	}

	private void initView(){
		questionImg = (ImageView)findViewById(R.id.question_img);
		question = (TextView)findViewById(R.id.question);
		head = (ImageView)findViewById(R.id.head);
		btnCommit = (Button)findViewById(R.id.btn_commit);
		btnCommit.setOnClickListener(this);
		answerContent = (EditText)findViewById(R.id.edt_answer_content);
		answerContent.setOnClickListener(this);
		questionSupplement = (TextView)findViewById(R.id.question_supplement);
		questionSupplement.setOnClickListener(this);
		answerImg = (ImageView)findViewById(R.id.answer_img);
		nickName = (TextView)findViewById(R.id.nickname);
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);	
		
		Intent intent = getIntent();
		String q = intent.getStringExtra("question");
		// The layout's own text stays when the extra is missing or empty.
		if (q != null && !q.equals("")) {
			question.setText(q);
		}
		
		String url = intent.getStringExtra("imgUrl");
		// Universal Image Loader's shared instance fetches and sets the image asynchronously.
		ImageLoader.getInstance().displayImage(url, questionImg);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_commit:
			// An empty answer only moves focus to the field; no request is sent.
			if (("" + answerContent.getText()).length() == 0) {
				answerContent.requestFocus();
				return;
			}
			doCommit();
			break;
		case R.id.question_supplement:
			Intent intent = new Intent(context,
					ChatActivity.class);
			// Every incoming extra is copied across; "from" is then overwritten.
			intent.putExtras(getIntent());
			intent.putExtra("from", "wybj");
			startActivity(intent);
			break;
	
		default:
			break;
		}
	}


	// 提交
	private void doCommit() {
		final SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		final Intent intent = getIntent();
		StringRequest request = new StringRequest(Request.Method.POST, "http://203.0.113.10/sfuncs/askprice_mob/replyquestion.php",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							// JSONException covers both a non-JSON body and a missing "success"
							// key. Any other value also falls through to the failure toast below.
							if (new JSONObject(response).get("success").equals("upsuccess")) {
								answerContent.setText("");
								Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
								setResult(RESULT_OK);
								finish();
								// The return skips the failure toast that follows the try block.
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Toast.makeText(context, "服务器错误，发送失败", Toast.LENGTH_SHORT).show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(context, "服务器错误，发送失败", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", sp.getString("token", ""));
				map.put("mobile", sp.getString("mobile", ""));
				map.put("replytext", answerContent.getText().toString().trim());
				// Missing "id" or "user_id" extras are sent as "0".
				map.put("inid", intent.getIntExtra("id", 0) + "");
				map.put("suppliersid", intent.getIntExtra("user_id", 0) + "");
				return map;
			}
		};
		// Hands the request to the application's queue; that listener's error message is shown as
		// a long toast.
		MyApplication.getApp().add(request, new MyApplication.Listener() {
			@Override
			public void error(String msg) {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}


}
