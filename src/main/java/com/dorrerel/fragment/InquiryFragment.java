/*
 * Builds a price-inquiry form: a text box, a photo grid, a camera button that opens a take-or-pick
 * popup, and a commit button that uploads the text, the stored login mobile and token, and the
 * photo paths on an AsyncTask. The photos list is shared by the grid adapter, the grid and popup
 * handlers, addPhoto and the upload task, and each change is followed by notifyDataSetChanged. The
 * camera and gallery results arrive in onActivityResult and are copied under PATH_HEAD before
 * addPhoto takes them. A result code of "1" clears the form and, once the user confirms, sends the
 * broadcast action com.dorrerel.action.inquirysuccess.
 */
package com.dorrerel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.Config;
import com.dorrerel.adapter.PhotoGridViewAdapter;
import com.dorrerel.model.PostSendFileEntity;
import com.dorrerel.utils.FileUtils;
import com.dorrerel.utils.InputMethodUtils;
import com.dorrerel.utils.NetWorkUtils;
import com.dorrerel.utils.UpData;
import com.dorrerel.views.SelectPicPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InquiryFragment  extends Fragment implements View.OnClickListener{
    /**
     * Directory that holds both the camera's temporary capture and the copies kept for upload,
     * each copy named by a random UUID.
     */
    private static final String PATH_HEAD=Config.DIR_PATH+"img/";

    private EditText etContent;
    private GridView gridView;
    /**
     * The adapter gets this same list instance, so the code changes it in place and then calls
     * notifyDataSetChanged to refresh the grid.
     */
    private List<String> photos;
    private PhotoGridViewAdapter adapter;

    private ImageButton camera;
    // 拍照的临时图片路径
    private String tempImagePath=null;
    /**
     * Created on first use in takePhoto and reused after that, so it is shown again rather than
     * rebuilt.
     */
    private SelectPicPopupWindow menuWindow;
    private RelativeLayout main;
    private ProgressDialog pd;
    /**
     * The "login" preferences, read during upload for the mobile and token values.
     */
    private SharedPreferences sp;

    private Button btnCommit;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.askprice_fragment, null);
        // One progress dialog per created view; doPublish shows it before the upload and dismisses
        // it when the result arrives.
        pd=new ProgressDialog(getActivity());
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        initView(view);
        registEvents();
        return view;
    }

    private void registEvents() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to photos.size() is just past the last photo; with one photo, a
                // tap at position 1 opens the picker.
                if (position==photos.size()) {
                    takePhoto();
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only positions of actual photos offer deletion; position is final so the dialog
                // listener can remove that index later.
                if (position!=photos.size()) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("删除这张照片")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    photos.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton(android.R.string.cancel, null).create().show();
                    return false;
                }
                return true;
            }
        });
    }
    private void initView(View view) {
        etContent=(EditText) view.findViewById(R.id.edt_content);
        gridView=(GridView) view.findViewById(R.id.gridview);
        // The list is created before the adapter so the adapter and this fragment share it.
        photos=new ArrayList<String>();
        adapter=new PhotoGridViewAdapter(getActivity(), photos);
        gridView.setAdapter(adapter);

        camera=(ImageButton) view.findViewById(R.id.camera);
        btnCommit=(Button) view.findViewById(R.id.btn_commit);
        camera.setOnClickListener(this);
        btnCommit.setOnClickListener(this);

        // Root layout used as the anchor when the photo popup is shown at the bottom.
        main=(RelativeLayout) view.findViewById(R.id.main);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so sp is set before any button on the view can be
        // tapped.
        sp=getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                // A commit needs at least one photo or non-empty text; if either is there, it also
                // needs a network before uploading.
                if ((photos!=null&&photos.size()!=0)||!etContent.getText().toString().equals("")) {
                    if (NetWorkUtils.isNetworkAvailable(getActivity())) {
                        doPublish();
                    }else{
                        Toast.makeText(getActivity(), "网络未连接", Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getActivity(), "请输入询价信息或选取询价图片", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.camera:
                takePhoto();
                break;
        }
    }
    private void takePhoto() {
        InputMethodUtils.openInputMethod(getActivity(), false, etContent);
        if (menuWindow == null) {
            menuWindow = new SelectPicPopupWindow(getActivity(),itemsOnClick);
        }
        //显示窗口
        menuWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    //为弹出窗口实现监听类
    private View.OnClickListener  itemsOnClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // The popup closes first, and PATH_HEAD is created if missing because both branches
            // end up writing files there.
            menuWindow.dismiss();
            File f=new File(PATH_HEAD);
            if (!f.exists())
            {
                f.mkdirs();
            }
            switch (v.getId()) {
                case R.id.btn_take_photo:
                    //拍照
                    Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Each capture writes to the same temp.jpeg; onActivityResult copies it to a
                    // UUID name, so a later capture can overwrite the temp file without losing an
                    // earlier photo.
                    tempImagePath=PATH_HEAD+"temp.jpeg";
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempImagePath)));
                    // Request code 1 marks a camera capture and 2 a gallery pick; onActivityResult
                    // tells them apart by these values.
                    startActivityForResult(intent, 1);
                    break;
                case R.id.btn_pick_photo:
                    //从系统相册选择
                    Intent intentFromGallery = new Intent(
                            Intent.ACTION_PICK, null);
                    intentFromGallery.setDataAndType(
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intentFromGallery, 2);
                    Log.e("log", "btn_pick_photo finish");
                    break;
                default:
                    break;
            }
        }
    };

    private void doPublish() {
        task=new AsyncTask<String, String, PostSendFileEntity>() {
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses
                // it.
                pd.setCancelable(false);
                pd.show();
            };
            @Override
            protected PostSendFileEntity doInBackground(String... params) {
                List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
                Map<String,Object> paraMap=new HashMap<String, Object>();
                // Only non-empty values are sent: the text, and the mobile and token saved under
                // "login".
                if (!(etContent.getText() + "").equals("")) {
                    paraMap.put("asktext", etContent.getText() + "");
                }
                if (!sp.getString("mobile", "").equals("")) {
                    paraMap.put("mobile", sp.getString("mobile", ""));
                }
                if (!sp.getString("token","").equals("")) {
                    paraMap.put("token", sp.getString("token",""));
                }
                list.add(paraMap);

                // The upload returns an entity whose getmRet value decides the outcome in
                // onPostExecute; a null result is reported as a server error.
                return UpData.upPicAndTextForPostFile("http://203.0.113.10/sfuncs/askprice_mob/askup.php", paraMap, photos);
            }

            @Override
            protected void onPostExecute(PostSendFileEntity result) {
                super.onPostExecute(result);
                // The fragment may be detached when the upload ends; with no activity, nothing in
                // the UI is touched.
                if (getActivity() == null) {
                    return;
                }
                pd.dismiss();
                Log.e("log", "publish result:"+result);
                if (result!=null) {
                    Log.e("log", "publish result:"+result.getmRet());
                    InputMethodUtils.openInputMethod(getActivity(), false, etContent);
                    // "1" means accepted: show a notice whose OK button sends the success
                    // broadcast, then clear the text and photos and restore the camera button's
                    // default image.
                    if (result.getmRet().equals("1")) {
                        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("你的问价已提交，请耐心等待后台审核！").setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.e("log", "------------onclick-----begin----------");
                                        Intent intent=new Intent();
                                        intent.setAction("com.dorrerel.action.inquirysuccess");
                                        getActivity().sendBroadcast(intent);
                                        Log.e("log", "------------onclick-----end----------");
                                    }
                                }).create().show();
                        etContent.setText("");
                        photos.clear();
                        adapter.notifyDataSetChanged();
                        camera.setImageResource(R.drawable.publish_camera_bg);
                    }else if(result.getmRet().equals("0")){
                        Log.e("log", "error:"+result.getError());
                        if (result.getError()==null) {
                            Toast.makeText(getActivity(), "提交失败,请重试！", Toast.LENGTH_LONG).show();
                        }else if (result.getError().equals("tokenerror")) {
                            Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_LONG).show();
                        }else if (result.getError().equals("mobileerror")) {
                            Toast.makeText(getActivity(), "手机号错误！", Toast.LENGTH_LONG).show();
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), "服务器异常，请稍后重试！", Toast.LENGTH_LONG).show();
                }
            }
        };
        // The "" argument is not read by doInBackground, which takes everything from the views and
        // preferences.
        task.execute("");
    }

    AsyncTask<String, String, PostSendFileEntity> task;
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("log", "inquiryfragment onActivityResult");
        // Only RESULT_OK is handled, so a cancelled capture or pick changes nothing.
        if (resultCode==Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The capture in temp.jpeg is copied to a new UUID-named file; the photo is
                    // added only if FileUtils.saveImage returns true.
                    String aimPath=PATH_HEAD+UUID.randomUUID().toString()+".jpeg";
                    if (FileUtils.saveImage(tempImagePath, aimPath)) {
                        addPhoto(aimPath);
                    }else{
                        Toast.makeText(getActivity(), "存储失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    Log.e("log", "onActivityResult 2 begin");
                    aimPath=PATH_HEAD+UUID.randomUUID().toString()+".jpeg";
                    Uri uri=data.getData();
                    Log.e("log", "uri:"+uri);
                    // The gallery Uri is turned into a file path by FileUtils.getRealFilePath and
                    // then copied to a UUID name, as for the camera.
                    if (FileUtils.saveImage(FileUtils.getRealFilePath(getActivity(), data.getData()), aimPath)) {
                        addPhoto(aimPath);
                    }else{
                        Toast.makeText(getActivity(), "存储失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    public void addPhoto(String path){
        // A 150 by 150 thumbnail is read for the camera button; if it is null the button keeps its
        // old image, but the path is still added.
        Bitmap bm=FileUtils.readBitMap(path, 150, 150);
        if (bm!=null) {
            camera.setImageBitmap(bm);
        }
        // Clearing before adding means the list holds only the newest photo, so the grid and the
        // upload each get one picture at most.
        photos.clear();
        photos.add(path);
        adapter.notifyDataSetChanged();
    }
}
