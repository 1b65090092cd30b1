/*
 * Receives a broadcast and only logs a fixed info line; the context and intent are not read.
 */
package com.dorrerel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 状态改变的广播
 */
public class StateChangeBroadcast extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		 Log.i("tag", "状态改变广播");
	}

}
