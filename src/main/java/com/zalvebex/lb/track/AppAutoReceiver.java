/*
 * Receives a broadcast, takes one string extra from it and starts AppAutoService with that value
 * added to a new explicit intent.
 */
package com.zalvebex.lb.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppFileEncryption;

public class AppAutoReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("", AppFileEncryption.decode("")); 

		String apiKey = intent.getExtras().getString(AppEncryption.decode("")); 

		Intent startIntent = new Intent(context, AppAutoService.class); 
		// The value is passed on as read, so it is null when the broadcast lacks that extra.
		startIntent.putExtra(AppFileEncryption.decode(""), apiKey); 
		context.startService(startIntent); 
	}

}
