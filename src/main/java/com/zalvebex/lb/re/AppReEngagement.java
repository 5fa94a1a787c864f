/*
 * Alarm target: takes the wake lock, then starts AppReEngagementService, which releases the lock
 * when it finishes.
 */
package com.zalvebex.lb.re;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.util.AppLog;

public class AppReEngagement extends BroadcastReceiver {
  NotificationManager notificationManager;

  @Override
  public void onReceive(Context context, Intent intent) { //incoming intent is for reengagement notification

    AppWakeLock.acquire(context);
    
    AppLog.i("", BuildConfig.decode(""));
    Intent service = new Intent(context, AppReEngagementService.class);
    try {
      context.startService(service);
    } catch (RuntimeException e) {
      AppWakeLock.release();
      throw e;
    }
  }
}
