/*
 * Starts a new AppReController request on each start command and silently swallows any failure.
 */
package com.zalvebex.lb.re;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppBootReceiverService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startReEngagement(intent);
    return START_STICKY;
  }

  private void startReEngagement(Intent intent) {

    try {
      // A START_STICKY restart delivers a null intent, so restarting after the process is killed
      // loads nothing.
      if (intent == null) {
        return;
      }
      AppReController reController = new AppReController(getApplicationContext());
      reController.loadReEngagement();
    } catch (Exception e) {

    }
  }
}
