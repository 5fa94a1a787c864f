/*
 * Keeps a single process-wide wake lock in a static field. acquire replaces any current lock with
 * a new one that turns the screen on, and release drops it and clears the field.
 */
package com.zalvebex.lb.re;

import android.content.Context;
import android.os.PowerManager;

import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppLog;

public abstract class AppWakeLock {

  private static PowerManager.WakeLock wakeLock;

  public static void acquire(Context context) {
    AppLog.d("", AppDeviceParamaters.decodeString(""));
    // Releasing the old lock first keeps at most one held when alarms fire repeatedly.
    if (wakeLock != null) wakeLock.release();
    try {
      AppLog.d("", ATNativeAdOptions.decodeString(""));
      PowerManager pm = (PowerManager) context.getSystemService(AppDeviceParamaters.decodeString(""));
      // ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on, and ON_AFTER_RELEASE keeps
      // it on briefly after release. There is no timeout, so the lock holds until release runs.
      wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, ATNativeAdOptions.decodeString(""));
      wakeLock.acquire();
    } catch (Exception e) {
      AppLog.e("", AppDeviceParamaters.decodeString("") + e.getMessage());
      AppLog.printStackTrace("", e);
    }
  }

  public static void release() {
    AppLog.d("", ATNativeAdOptions.decodeString(""));
    try {
      if (wakeLock != null) {
        wakeLock.release();
      }
      wakeLock = null;
    } catch (Exception e) {
      AppLog.e("", AppDeviceParamaters.decodeString("") + e.getMessage());
      AppLog.printStackTrace("", e);
      // Clearing the field after a failed release stops later calls from touching that lock again.
      wakeLock = null;
    }
  }


  // Decodes an obfuscated string by XOR-ing its characters from the end with two alternating keys.
  public static String decodeString(String encoded) {
    int unusedKey = (3 ^ 5) << 4 ^ (3 ^ 5) << 1;
    int length = encoded.length();
    char[] ac = new char[length];
    // oddKey evaluates to 47 and evenKey to 103.
    int oddKey = 5 << 3 ^ (2 ^ 5);
    int evenKey = (3 ^ 5) << 4 ^ (2 ^ 5);
    int k = length - 1;
    // evenKey goes to the last character and every second one before it, while oddKey gets the
    // rest. For a 3-character string, indices 2 and 0 use 103 and index 1 uses 47. The break stops
    // the loop after index 0 when the length is odd.
    while (k >= 0) {
      ac[k] = (char) (encoded.charAt(k) ^ evenKey);
      k--;
      if (k < 0)
        break;
      ac[k] = (char) (encoded.charAt(k) ^ oddKey);
      k--;
    }
    return new String(ac);
  }

}
