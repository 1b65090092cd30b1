/*
 * Receives a broadcast and only writes one fixed info line to the log, leaving the context and
 * intent unused.
 */
package com.dorrerel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 支付成功的广播
 */
public class PaySucceeBroadcast extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("tag", "-----------成功注册支付成功的广播-----------");

	}

}
