/*
 * A profile screen fragment that shows the signed-in user's nickname, avatar and intro, all read
 * from the "login" SharedPreferences, and offers a menu of checkboxes that open other activities.
 * The avatar change runs through several steps: a dialog offers camera (request 1) or gallery
 * (request 2), either result goes to a crop activity (request 3), and the cropped bitmap is
 * uploaded in an AsyncTask. On a successful upload the cached copies of the returned URL are
 * cleared, the new image is shown and its URL is saved under "head". The view is refreshed on each
 * resume and whenever the login broadcast arrives. Results from the quotation, inquiry and
 * settings activities switch the host MainActivity to another tab.
 */
package com.dorrerel.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.Config;
import com.dorrerel.activities.InquiryActivity;
import com.dorrerel.activities.LoginActivity;
import com.dorrerel.activities.MainActivity;
import com.dorrerel.activities.QuotationActivity;
import com.dorrerel.activities.SettingActivity;
import com.dorrerel.activities.order.OrderManageActivity;
import com.dorrerel.activities.pay.PayManageActivity;
import com.dorrerel.utils.JsonUtils;
import com.dorrerel.utils.UpData;
import com.dorrerel.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * The "login" preferences. Nick, head, intro, mobile and token are read from here, and "head"
	 * is written back after an upload.
	 */
	private SharedPreferences sp;
	
	private CheckBox myAskPrice, payManage, offerPrice, btnSet,orderManageB,orderManageS;
	private AsyncTask<String, Void, Map<String, Object>> commitTask;
	private UserInfoChangeReceiver receiver;
	private TextView name,desc;
	/**
	 * Holds all six menu checkboxes so onClick can clear every one before checking the tapped one,
	 * making them behave as a single-selection group.
	 */
	private CheckBox[] checkboxs;
	
	private CircleImageView imgHead;
	  private final int HEAD_LOAD_FINISH = 50;
	 @Override
	    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	            @Nullable Bundle savedInstanceState) {
		 // The layout is inflated with a null parent, so the root's layout_* attributes are not
		 // applied against the container.
		 View view = LayoutInflater.from(getActivity()).inflate(R.layout.usercenter_btn3_f, null);
		 initView(view);
	        return view;
	    }
	 private void initView(View view){
		 // sp is first set here, so refreshUserInfo depends on onCreateView having run before it
		 // is called.
		 sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE); 
		 myAskPrice = (CheckBox) view.findViewById(R.id.myaskprice);
		 payManage = (CheckBox) view.findViewById(R.id.pay_manage);
		 offerPrice = (CheckBox) view.findViewById(R.id.offer_price);
		 btnSet = (CheckBox) view.findViewById(R.id.setting);
		 name=(TextView)view.findViewById(R.id.username);
		 desc=(TextView)view.findViewById(R.id.introduce);
		 
		 orderManageS = (CheckBox) view.findViewById(R.id.order_manage_seller);
		 orderManageB = (CheckBox) view.findViewById(R.id.order_manage_buyer);
		
		 imgHead=(CircleImageView)view.findViewById(R.id.user_head);
		 // The avatar is not a CheckBox, so tapping it leaves the menu selection unchanged.
		 imgHead.setOnClickListener(this);
		 checkboxs = new CheckBox[] { myAskPrice, offerPrice, btnSet,payManage,orderManageB,orderManageS};
		
		 offerPrice.setOnClickListener(this);
		 myAskPrice.setOnClickListener(this);
		 orderManageS.setOnClickListener(this);
		 orderManageB.setOnClickListener(this);
		 
		 payManage.setOnClickListener(this);
		 btnSet.setOnClickListener(this);
		 
	 }
	 @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			IntentFilter filter = new IntentFilter();
		    // Registers for the login broadcast action so the profile updates after a sign-in
		    // without waiting for a resume.
		    filter.addAction("com.xiaocai.askprice.action.login");
			 receiver = new UserInfoChangeReceiver();
			 // Registered on the host activity; onDestroy must unregister the same receiver
			 // instance.
			 getActivity().registerReceiver(receiver, filter);
		} 
	 @Override
		public void onDestroy() {
			super.onDestroy();
			getActivity().unregisterReceiver(receiver);
		}
	 @Override
		public void onResume() {
			super.onResume();
			// Re-reads the preferences every time the fragment returns to the foreground, for
			// example after SettingActivity or a login screen closes.
			refreshUserInfo();
		}
	 public void refreshUserInfo(){
		 // Resets to the default image first so the previous user's avatar does not linger while
		 // the new one loads.
		 imgHead.setImageResource(R.drawable.user_default);
		 name.setText(sp.getString("nick", ""));
		 DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.user_default)
			.showImageForEmptyUri(R.drawable.user_default) 
			.showImageOnFail(R.drawable.user_default) 
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(false)
			.build();
		 // If "head" is missing, the URI is null and the loader shows the empty-URI default image.
		 ImageLoader.getInstance().displayImage(sp.getString("head", null),imgHead,options);
		 // A missing or empty intro falls back to a fixed prompt text.
		 if(!(TextUtils.isEmpty(sp.getString("intro", "")))){
			 desc.setText(sp.getString("intro", ""));
		 }else{
			 desc.setText("请介绍一下自己吧");
		 }
	    }
	 
	 
	 
	 
	 private void initHead(){
		 commitTask = new AsyncTask<String, Void, Map<String, Object>>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Map<String, Object> doInBackground(String... params) {
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					Map<String, Object> orderMap = new HashMap<String, Object>();
						// 发送给服务端验证的信息
					String  mobile = sp.getString("mobile", "");
					String  token = sp.getString("token", "");
					// Credentials are sent only when both mobile and token are non-empty;
					// otherwise an empty map is posted.
					if(!(mobile.equals(""))&&!(token.equals(""))){
						orderMap.put("mobile", mobile);
						orderMap.put("token", token);
					}
					list.add(orderMap);
					// 向服务器端发送
					return JsonUtils.getMapForPost(
							"http://203.0.113.1/jsTools/percenter/getheadnick.php", list);
				}

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					
					if(result!=null){
						if(result.get("success").equals("success")){
							
							// Concatenating with an empty string turns the returned value into a
							// String before it is compared.
							String url=""+result.get("photo");
							if(!(url.equals(""))){
								ImageLoader.getInstance().displayImage(url,imgHead);	
							}else{
								imgHead.setBackgroundResource(R.drawable.user_default);
							}
						}
					}
				}
			};
			commitTask.execute("");
	 }
	 
	 
	 
	private void takePicture() {
		/*
		 * 选择拍照或从相册获取头像
		 */
		new AlertDialog.Builder(getActivity()).setTitle("上传头像")
				.setItems(new String[] { "拍照", "相册" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
								case 0:
									/*
									 * 调用系统相机进行拍照
									 */
									Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// Creates the folder first so the camera app has somewhere to
									// write its output file.
									File touxiang = new File(Config.DIR_PATH + "touxiang");
									if (!touxiang.exists()) {
										touxiang.mkdirs();
									}
									// EXTRA_OUTPUT tells the camera to write the full image to
									// this file. Request 1 in onActivityResult reads the same path
									// back.
									camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Config.DIR_PATH + "touxiang/touxiang.jpg")));
									startActivityForResult(camera, 1);
									break;
								case 1:
									 Intent pickIntent = new Intent(Intent.ACTION_PICK,null);
								        // A gallery pick returns the chosen image's Uri in the
								        // result data, which request 2 passes on to cropping.
								        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");								
									startActivityForResult(pickIntent, 2);
									break;
								default:
									break;
								}
							}
						}).show();
	}  
	public void startPhotoZoom(Uri uri) { /* 裁剪图片 */ 
        // The crop intent asks for a square 1:1 crop scaled to 200×200. Because return-data is
        // true, the cropped Bitmap comes back in the result extras under "data", which
        // setPicToView reads.
        Intent intent = new Intent("com.android.camera.action.CROP"); 
        intent.setDataAndType(uri, "image/*"); 
        intent.putExtra("crop", "true"); 
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
         intent.putExtra("outputX", 200); //输出图片的宽高
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true); 
        startActivityForResult(intent, 3); 
    }
	private AsyncTask<String, String, Map<String, Object>> task; //上传头像
	  
	private void setPicToView(final Intent picdata) {  
        Bundle extras = picdata.getExtras(); 
        if (extras != null) {  
            // The cropped bitmap returned by the crop activity because return-data was set.
            final Bitmap photo = extras.getParcelable("data"); 
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compresses the bitmap to JPEG at quality 60 into an in-memory buffer.
            photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);//压缩图片，质量60
            byte[] b = baos.toByteArray();
            String img = new String(b);
            		 task = new AsyncTask<String, String, Map<String,Object>>() {
			@Override
			protected Map<String, Object> doInBackground(String... str) {
				Map<String,Object> map   = new HashMap<String,Object>();
				 // Mobile and token are added independently here, each only when it is non-empty,
				 // unlike initHead, which needs both.
				 if(!(sp.getString("mobile", "").equals(""))){
						map.put("mobile", sp.getString("mobile", ""));	 
					 }
					   if(!(sp.getString("token", "").equals(""))){
						map.put("token", sp.getString("token",""));  
					 }
				// Sends the credentials together with the Bitmap itself to the upload helper.
				return UpData.uploadHead("http://203.0.113.1/jsTools/percenter/toggleheadpho.php", map,photo);
			}
            
            // 调用此方法更新UI  
            protected void onPostExecute(final Map<String,Object> result) {
            		super.onPostExecute(result);

            		Log.e("log", "result "+result);
            	
            	// The check uses the string form, so a missing "success" key becomes "null" and is
            	// treated as a failure.
            	if("headsuccess".equals(""+result.get("success"))){
            		
            		Toast.makeText(imgHead.getContext(), "恭喜您上传头像成功!", Toast.LENGTH_SHORT).show();
        			String url=""+result.get("photopath");
        			// Shows the cropped bitmap right away from the original crop result while the
        			// server copy is fetched.
        			Bitmap bitmap = picdata.getExtras().getParcelable("data");
        			imgHead.setImageBitmap(bitmap);
        			if(!(url.equals(""))){
        				 // Removes both the disc and memory cache entries for this URL. Otherwise,
        				 // if the server reuses the same path, displayImage would show the old
        				 // cached avatar.
        				 File file = ImageLoader.getInstance().getDiscCache().get(url); 
        				 if (file.exists()) 
        					   file.delete(); 
        				MemoryCacheUtil.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
            			ImageLoader.getInstance().displayImage(url,imgHead);						
    					SharedPreferences.Editor editor = sp.edit();
    					// Saving the URL under "head" lets refreshUserInfo show the new avatar on
    					// later resumes.
    					editor.putString("head", url);
    					editor.commit();
        			}
            	}
            }
            };
             task.execute("");
        }  
    } 	 
	 
	 @Override
	    public void onClick(View view) {
		 if(view instanceof CheckBox){
			 CheckBox btn = (CheckBox) view;
	            // Clears every menu checkbox so that only the tapped one ends up checked.
	            for (CheckBox cb : checkboxs) {
	                cb.setChecked(false);
	            }
	            btn.setChecked(true);
		 }
	       
	        Intent intent;
	        switch (view.getId()) {
	        case R.id.user_head :
	            takePicture();
	            break;
	        case R.id.myaskprice:
	        	intent = new Intent(getActivity(), InquiryActivity.class);
				// Opened for a result so that a RESULT_OK can make MainActivity switch tabs
				// (request 101).
				startActivityForResult(intent, REQUEST_BACK_WENJIA);
	            break;
	        case R.id.offer_price:

	        	 intent = new Intent(getActivity(), QuotationActivity.class);
	            startActivityForResult(intent, REQUEST_BACK_BAOJIA);//QuotationActivity
	            break;
	        case R.id.order_manage_seller://卖家界面订单管理
	        	 intent = new Intent(getActivity(), OrderManageActivity.class);
	        	 // The isSell flag tells OrderManageActivity to open in seller mode. The buyer
	        	 // case passes false.
	        	 intent.putExtra("isSell", true);//true表示来自卖家
	            
	        	 startActivity(intent);
	            break;
	        case R.id.order_manage_buyer://买家界面订单管理
	        	 intent = new Intent(getActivity(), OrderManageActivity.class);
	        	 intent.putExtra("isSell", false);//false表示来自买家
	        	 startActivity(intent);
	            break;
	        case R.id.pay_manage://支付管理
	        	intent = new Intent(getActivity(), PayManageActivity.class);
	        	    startActivity(intent);
	            break;

	        case R.id.setting:
	            intent = new Intent(getActivity(), SettingActivity.class);
	            startActivityForResult(intent, REQUEST_BACK_SETTING);
	            break;
	        	default:
	            break;
	     
	        }
	        
	    }

		/**
		 * These request codes are distinct from the photo codes 1–3, which share the same
		 * onActivityResult switch.
		 */
		private static final int REQUEST_BACK_BAOJIA = 100;
		private static final int REQUEST_BACK_WENJIA = 101;
		private static final int REQUEST_BACK_SETTING = 103;
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Only RESULT_OK results are acted on, so cancelling the camera, gallery or crop does
	        // nothing.
	        if (resultCode == getActivity().RESULT_OK) {
	            switch (requestCode) {
	            case REQUEST_BACK_BAOJIA://报价
	            	 Log.v("main", "baojia");
	            	 ((MainActivity) getActivity()).show(R.id.bt_menu_0);//跳转报价页面
	                break;
	            case REQUEST_BACK_WENJIA://问价
	            	 Log.v("main", "wenjia");
	            	 ((MainActivity) getActivity()).show(MainActivity.SHOW_WENJIA);
	                break;
	            case REQUEST_BACK_SETTING://退出---跳转询价页面
	            	((MainActivity) getActivity()).show(R.id.bt_menu_1);//跳转询价页面
	                // When settings returns OK, MainActivity switches to the menu-1 tab and the
	                // login screen is opened on top.
	                Intent intent = new Intent(getActivity(), LoginActivity.class);
	                startActivity(intent);
	                break;
	            case 1:
	            	/**
	            	 * 从照相机获取图片
	            	 */
	            
	            	final File temp = new File(Config.DIR_PATH+"touxiang/touxiang.jpg");  

	                // Crops the file the camera wrote to the EXTRA_OUTPUT path set in takePicture.
	                startPhotoZoom(Uri.fromFile(temp));  
	            	
	            	
	                break;  
	            case 2:
	            	 
	                // The Uri of the image chosen in the gallery.
	                Uri uriFromImg = data.getData();
	                 startPhotoZoom(uriFromImg); //开始对图片进行裁剪处理
	                break;
	            case 3://得到截取到的图片
	            	  
        	    // Guards setPicToView, which reads extras from this intent.
        	    if (data != null) {  
                 setPicToView(data);  
             } 
	                break;
	            }
	        }
	    }
	    /**
	     * Refreshes the nickname, avatar and intro each time the login broadcast arrives.
	     */
	    class UserInfoChangeReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				refreshUserInfo();
			}
	    	
	    }

}
