package com.dorrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreza.askprice.R;
import com.nostra13.universalimageloader.core.ImageLoader;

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
		if (q != null && !q.equals("")) {
			question.setText(q);
		}
		
		String url = intent.getStringExtra("imgUrl");
		ImageLoader.getInstance().displayImage(url, questionImg);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_commit:
			if (("" + answerContent.getText()).length() == 0) {
				answerContent.requestFocus();
				return;
			}
			doCommit();
			break;
		case R.id.question_supplement:
			Intent intent = new Intent(context,
					ChatActivity.class);
			startActivity(intent);
			break;
	
		default:
			break;
		}
	}


	// 提交
	private void doCommit() {

	}


}
