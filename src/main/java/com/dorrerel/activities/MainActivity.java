/*
 * Hosts the bottom-tab screen, where a RadioGroup selects which of up to four fragments is visible
 * in the content container. Fragments are created lazily on first selection, cached in a map keyed
 * by tab id, and switched by hiding every cached fragment except the chosen one. Selecting the
 * profile tab without a stored token opens LoginActivity for a result instead, and a successful
 * login then reselects the profile tab. A receiver for the inquiry-success action returns to the
 * home fragment, and two back presses within two seconds end the process.
 */
package com.dorrerel.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melreza.askprice.R;
import com.dorrerel.fragment.HomeFragment;
import com.dorrerel.fragment.InquiryFragment;
import com.dorrerel.fragment.ProfileFragment;
import com.dorrerel.fragment.QuotationListFragment;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class MainActivity extends FragmentActivity {
	/**
	 * Cache of added fragments keyed by tab id; each entry is added to the container once and is
	 * afterwards only shown or hidden.
	 */
	private HashMap<Integer, Fragment> framents;
	private RadioGroup bottomNav;
	private SharedPreferences sp;
	private long exitTime=0;
	private Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		sp = getSharedPreferences("login",MODE_PRIVATE);
		inQuiryBroadcast = new InQuiryBroadcast();
		registerBroadCast();
		
		initView();
		registerEvents();
	}

	private void registerBroadCast() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.dorrerel.action.inquirysuccess");
		registerReceiver(inQuiryBroadcast,mFilter);
	}

	private void registerEvents() {
		bottomNav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switchFragment(checkedId);
				
			}
		});
	}

	private void initView() {
		bottomNav = (RadioGroup) findViewById(R.id.menu_bottom);
		framents = new HashMap<Integer, Fragment>();
		switchFragment(SHOW_MAIN);
	}
	
	/**
	 * Id of the last shown tab, used to restore the radio check when the profile tab is refused.
	 */
	private int currentViewId;
	
	private void switchFragment(int id){
		// Without a login token the profile tab is not shown. The check goes back to the previous
		// tab, which fires the listener again with that id and re-shows it.
		if(id == SHOW_ME && TextUtils.isEmpty(sp.getString("token", null))){
			Intent intent = new Intent(this,LoginActivity.class);
			startActivityForResult(intent, 100);
			bottomNav.check(currentViewId);
			return;
		}
		Fragment curFragment = framents.get(id);
		// A fragment is added only the first time its id is seen; later switches reuse the cached
		// instance, so its state survives.
		if( curFragment == null){
			switch (id) {
			case SHOW_MAIN:
				curFragment = new HomeFragment();
				break;
			case SHOW_BAOJIA:
				curFragment = new QuotationListFragment();
				break;
			case SHOW_WENJIA:
				curFragment = new InquiryFragment();
				break;
			case SHOW_ME:
				curFragment = new ProfileFragment();
				break;
			default:
				break;
			}
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.content, curFragment).commit();
			
			framents.put(id, curFragment);
		}
		showFragment(id);
		currentViewId = id;
	}
	
	private void showFragment(int id){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Every cached fragment is hidden except the requested one, all in one transaction.
		// commitAllowingStateLoss lets the switch run even after state has been saved, for example
		// from a delayed Handler post.
		for (Integer key : framents.keySet()) {
			int curViewId = key;
			Fragment fragmet = framents.get(curViewId);
			if(id == curViewId){
				ft.show(fragmet);
			}else{
				ft.hide(fragmet);
			}
		}
		ft.commitAllowingStateLoss();
	}
	
	private InQuiryBroadcast inQuiryBroadcast;
	public static final int SHOW_MAIN = R.id.bt_menu_1;
	public static final int SHOW_BAOJIA = R.id.bt_menu_0;
	/**
	 * SHOW_WENJIA is -1, not a radio button id, so the inquiry fragment is reached only by calling
	 * switchFragment directly, as show does.
	 */
	public static final int SHOW_WENJIA = -1;
	public static final int SHOW_ME = R.id.bt_menu_2;
	
	public class InQuiryBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("log","-----------问价成功-----------");
			switchFragment(SHOW_MAIN);
		}
	}
	
	/**
	 * Posts the switch 100 ms later. For the inquiry target it first makes sure bt_menu_1 is
	 * checked. If it was not, checking it shows the home fragment through the listener, and a
	 * second 100 ms post then switches to the inquiry fragment, about 200 ms in total.
	 */
	public void show(final int targetId){
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(targetId == SHOW_WENJIA){
					if(bottomNav.getCheckedRadioButtonId() == R.id.bt_menu_1){
						switchFragment(SHOW_WENJIA);
					}else{
						bottomNav.check(R.id.bt_menu_1);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								switchFragment(SHOW_WENJIA);
							}
						}, 100);
					}
				}else{
					bottomNav.check(targetId);
				}
			}
		}, 100);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_MENU) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				// The first back press, or one coming more than 2000 ms after the last hint, shows
				// the hint and records the time. A second press within 2000 ms finishes the
				// activity and kills the process. For example, presses at 0 ms and 1500 ms exit,
				// while presses at 0 ms and 2500 ms show the hint twice.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), getString(R.string.out_hint), Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else{
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}else{
			// Returning false for the menu key skips the default key handling.
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("log", "mainactivity onActivityResult");
		// Request 100 is the login launched from switchFragment, and result 4 means login
		// succeeded. The profile tab is then checked after a 100 ms delay; the token was committed
		// before the result was set, so the token check passes.
		if(requestCode == 100 && resultCode == LoginActivity.resultCode){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bottomNav.check(R.id.bt_menu_2);
				}
			}, 100);
			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(inQuiryBroadcast);
	}
}
