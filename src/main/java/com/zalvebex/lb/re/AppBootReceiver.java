/*
 * Starts AppBootReceiverService on every broadcast this receiver gets, ignoring the intent's
 * action and extras.
 */
package com.zalvebex.lb.re;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent serviceIntent = new Intent(context, AppBootReceiverService.class);
    context.startService(serviceIntent);
  }
}
