/*
 * On each broadcast this receiver reads the Wi-Fi and mobile network states. If either one is
 * connected, it starts ServiceOdaCad with the int start-type extra 1004. Any exception thrown
 * during the check is swallowed, so the receiver always returns normally.
 */
package com.dorrerel.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.dorrerel.service.ServiceOdaCad;

public class ReceiverConnection extends BroadcastReceiver {
    
    private DownloadManager manager;
    private SharedPreferences fileSp ;
    private SharedPreferences.Editor fEditor;
	
	/**
	 * Builds an explicit intent for ServiceOdaCad whose only payload is the value 1004 under the
	 * start-type key, then hands it to startService.
	 */
	private void checkPush(Context context)
	{
		Intent checkPushIntent = new Intent(context,ServiceOdaCad.class);
		checkPushIntent.putExtra("com.dorrerel.SQ.START_SERVICE_TYPE",1004);
		context.startService(checkPushIntent);
	}
	
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null ConnectivityManager or a failing startService lands in the empty catch, so the
        // broadcast ends quietly without starting anything.
        try
        {
        	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
            // Devices without one of the radios report no info for it
            State wifiState = wifiNetworkInfo != null ? wifiNetworkInfo.getState() : null; 
            State mobileState = mobileNetworkInfo != null ? mobileNetworkInfo.getState() : null; 

       
             
            // One connected network is enough. A null state never equals CONNECTED, so a device
            // with a single radio still triggers. States such as CONNECTING do not trigger.
            if (State.CONNECTED == wifiState||State.CONNECTED == mobileState)
            {
            	checkPush(context);
             }
        }
        catch(Exception e)
        {
        	
        }
    }
}
