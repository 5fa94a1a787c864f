package com.zalvebex.lb.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvebex.lb.BuildConfig;

/**
 * Receives a broadcast and stores one of its string extras in shared preferences.
 * Note: The AppTrackerReceiver must be declared as a receiver in the application manifest.
 */
public class AppTrackerReceiver extends BroadcastReceiver {

	/**
	 * Reads the string extra, falling back to a default value, and saves it.
	 */
	public void onReceive(Context context, Intent intent) { 
	 
	 	 
		String extraValue = ""; 
		try {
			/* Read the extra of the intent */
			 
			extraValue = intent.getStringExtra(BuildConfig.decode("")); 
			 
			if (extraValue == null)
				 
				extraValue = BuildConfig.decode(""); 
		} catch (Exception ex) {
			
			extraValue = BuildConfig.decode("");
		}
		
		Log.d("", BuildConfig.decode("") + extraValue);

		
		
		/* Save the value in shared preference 
		 * 
		 */
		SharedPreferences appPreferences = context 
				.getSharedPreferences(BuildConfig.decode(""), Context.MODE_PRIVATE); 
		 
		SharedPreferences.Editor editorPrefs = appPreferences.edit(); 
		editorPrefs.putString(BuildConfig.decode(""), extraValue);
		editorPrefs.commit();
	}

}
