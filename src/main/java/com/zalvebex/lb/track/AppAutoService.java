package com.zalvebex.lb.track;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

public class AppAutoService extends Service {
	@Override
	public IBinder onBind(Intent arg0) { 
		Log.d("", BuildConfig.decode(""));   //DEBUG
		return null;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		AppLog.enableLog(true); //ENABLE LOGGING
		Log.d("", AppExceptionHandler.decode("")); //DEBUG
		setApiKeyAndSync(intent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		AppLog.enableLog(true); //ENABLE LOGGING 
		Log.d("", BuildConfig.decode("")); //DEBUG		 	
		setApiKeyAndSync(intent);  
        // Ask the system to restart the service with the last intent if it is killed.
        return START_REDELIVER_INTENT; 
	}
	/**
	 * Set Api key and perform sync to send old data if available.
	 * @param intent
	 */
	private void setApiKeyAndSync(Intent intent) {
		//Get the API Key 
		String apiKey = intent.getExtras().getString(AppExceptionHandler.decode("")); 
		
		AppTracker.setApiKey(apiKey); 			 		
 		AppTracker.sync(getApplicationContext());
	} 
}
