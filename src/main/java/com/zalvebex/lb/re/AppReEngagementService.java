/*
 * Runs when the alarm fires. It sets a boolean preference to true, then starts a new
 * AppReController request. The finally block releases the wake lock on every exit, including a
 * null intent and exceptions.
 */
package com.zalvebex.lb.re;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppLog;

public class AppReEngagementService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    runReEngagement(intent);
    return START_STICKY;
  }

  private void runReEngagement(Intent intent) {

    try {
      if (intent == null) {
        return;
      }
      AppLog.d("", BuildConfig.decode(""));

      SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppEncryption.decodeString(""), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean(BuildConfig.decode(""), true);
      // commit writes synchronously, so the flag is stored before the request begins.
      editor.commit();

      (new AppReController(getApplicationContext())).loadReEngagement();
    } catch (Exception e) {
      AppLog.printStackTrace("", e);
    } finally {
      // Runs as soon as loadReEngagement returns, while the request still runs on its AsyncTask.
      // The later call from postNotification finds a null field and does nothing.
      AppWakeLock.release();
    }

  }
}
