/*
 * Fetches a remote config, schedules RTC_WAKEUP alarms that target AppReEngagement, and posts one
 * auto-cancelling notification built from that config. loadReEngagement starts an
 * AppRequest.AppReTask that is given this controller. setResults parses JSON into a ReConfig, and
 * it must run before reEngagementInitialized for the config path to be taken. That path
 * reschedules the alarm and, when a stored flag is set, shows the notification. Without a config,
 * showNotification falls back to scheduleAlarm, which picks the next delay from a stored counter.
 * Only shared preferences outlive this instance; results, config, task, alarmManager and
 * pendingIntent belong to it alone.
 */
package com.zalvebex.lb.re;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AppReController {
  
  /**
   * Used for preferences, system services and PendingIntents; both services in this package pass
   * the application context.
   */
  protected Context context;

  static int counter = 0;

  /**
   * loadReEngagement checks this so it does not start a second request while one is pending or
   * running. It is per instance, and both services build a new controller each time, so it does
   * not stop requests from separate service starts.
   */
  private AppRequest.AppReTask task = null;
  private JSONObject results;
  private PendingIntent pendingIntent;
  /**
   * Parsed form of results; null after a null argument to setResults or a failed parse.
   */
  private ReConfig config;
  
  private AlarmManager alarmManager;

  
  public AppReController(Context context) {
    this.context = context;
  }

  /**
   * Reads one nested object for the start delay in seconds and another for the notification title
   * and text. A missing key or wrong type makes getJSONObject, getInt or getString throw
   * JSONException. The catch turns that into null, so callers get either a complete ReConfig or
   * null.
   */
  public static ReConfig fromJSONObject(JSONObject obj) {
    try {
      if (obj == null) {
        return null;
      }
      JSONObject re = obj.getJSONObject("");
      JSONObject notif = obj.getJSONObject(AppExceptionHandler.decodeString(""));

      if (re == null || notif == null) {
        return null;
      }
      
      ReConfig reConfig = new ReConfig();
      reConfig.reengagementstart = re.getInt(AppEncryption.decodeString(""));
      reConfig.title = notif.getString(AppExceptionHandler.decodeString(""));
      reConfig.content = notif.getString(AppEncryption.decodeString(""));

      AppLog.i("", AppExceptionHandler.decodeString("") + reConfig.reengagementstart + AppEncryption.decodeString("") + reConfig.title + AppExceptionHandler.decodeString("") + reConfig.content);

      return reConfig;
    } catch(Exception e) {
      return null;
    }
  }
    
  /**
   * A null argument clears config but keeps the previous results. reEngagementInitialized needs
   * both, so it then skips the reschedule.
   */
  public void setResults(JSONObject jsonObject) {
    if(jsonObject != null) {
      results = jsonObject;
      SharedPreferences.Editor editor = context.getSharedPreferences(AppExceptionHandler.decodeString(""), Context.MODE_PRIVATE).edit();
      config = AppReController.fromJSONObject(results);
    }
    else
      config = null;

  }

  /**
   * Reads an int preference, defaulting to 0 when absent, and writes that value plus one. commit
   * writes synchronously, so the value is stored before postNotification returns.
   */
  private void incrementLaunchCount() {
    AppLog.i("", AppEncryption.decodeString(""));
    SharedPreferences preferences = context.getSharedPreferences(AppExceptionHandler.decodeString(""), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();

    int count = preferences.getInt(AppEncryption.decodeString(""), 0);
    editor.putInt(AppExceptionHandler.decodeString(""), count + 1);
    editor.commit();
  }

  /**
   * Picks when the next AppReEngagement alarm fires from a counter kept as a string preference,
   * updates that counter, then sets an exact RTC_WAKEUP alarm.
   */
  private void scheduleAlarm() {
    SharedPreferences preferences = context.getSharedPreferences(AppEncryption.decodeString(""), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    long launchCount = Integer.parseInt(preferences.getString(AppExceptionHandler.decodeString(""), ""));
    long initialTime = System.currentTimeMillis();
    long launchTime = initialTime;

    // Default delay of 10 seconds, kept by the last two branches.
    launchTime += 10 * 1000L;

    // Above 25, the delay is a stored interval in seconds and the counter preference is
    // overwritten. With a stored interval of 3600, the alarm is set at now + 3,600,000 ms. The
    // default interval of 0 puts the alarm at the current time, so it fires at once.
    if (launchCount > 25L) {
      long timeInterval = preferences.getLong(AppEncryption.decodeString(""), 0L);
      AppLog.i("", AppExceptionHandler.decodeString("") + timeInterval + AppEncryption.decodeString(""));
      AppLog.i("", AppExceptionHandler.decodeString("") + launchCount);
      launchTime = initialTime + timeInterval * 1000L;
      editor.putString(AppEncryption.decodeString(""), "");
      editor.commit();
    }
    else if ((launchCount % 5L == 0L) && (launchCount > 0L)) {
      launchTime = initialTime + 10 * 1000L;
      AppLog.i("", AppExceptionHandler.decodeString("") + launchCount);
      editor.putString(AppEncryption.decodeString(""), "" + (launchCount + 1L));
      editor.commit();
    }
    else {
      AppLog.i("", AppExceptionHandler.decodeString("") + launchCount);

      editor.putString(AppEncryption.decodeString(""), "" + (launchCount + 1L));
      editor.commit();
    }

    alarmManager = (AlarmManager) context.getSystemService(AppExceptionHandler.decodeString(""));

    Intent intent = new Intent(context, AppReEngagement.class);
    // Request code 0 and the same explicit intent as rescheduleAlarm, so both methods use one
    // PendingIntent. Each AlarmManager.set replaces any alarm either method left pending.
    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      alarmManager.set(AlarmManager.RTC_WAKEUP, launchTime, pendingIntent);
    }
    catch (Exception e) {
      AppLog.printStackTrace("", e);
    }
  }

  /**
   * Starts a request only when this instance has no task or its last task reached FINISHED. A
   * PENDING or RUNNING task only gets logged. The request URL is read from shared preferences.
   */
  public void loadReEngagement() {
    boolean executeTask = true;
    if (task != null) {
      AppLog.i("", AppEncryption.decodeString("") + task.getStatus());
      executeTask = task.getStatus() == AsyncTask.Status.FINISHED;
    }
    if (executeTask) {
      String url = context.getSharedPreferences(AppExceptionHandler.decodeString(""), Context.MODE_PRIVATE).getString(AppEncryption.decodeString(""), "");
      task = new AppRequest.AppReTask(this, context, url);
      // An AsyncTask can be executed only once, which is why a new AppReTask is built for every
      // request.
      task.execute(new String[] { "" });
    }
    else {
      AppLog.i("", AppExceptionHandler.decodeString(""));
    }
  }

  /**
   * When config is loaded, the alarm is rescheduled first. The boolean preference is reset to
   * false before showNotification runs, so one set flag gives at most one notification attempt.
   */
  public void reEngagementInitialized() {
    if(results != null && config != null) {
      rescheduleAlarm();
    }

    SharedPreferences preferences = context.getSharedPreferences(AppEncryption.decodeString(""), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();

    boolean displayed = preferences.getBoolean(AppExceptionHandler.decodeString(""), false);

    if (displayed) {
        editor.putBoolean(AppEncryption.decodeString(""), false);
        editor.commit();
        showNotification();
    }
  }

  /**
   * Cancels the pending AppReEngagement alarm. For a non-negative reengagementstart, it sets a new
   * alarm that many seconds from now and saves the value as a long preference. For
   * reengagementstart 86400, the alarm is set at now + 86,400,000 ms. A negative value leaves no
   * alarm scheduled. Exceptions are only logged.
   */
  private void rescheduleAlarm() {
    AppLog.i("", AppEncryption.decodeString(""));
    SharedPreferences.Editor editor = context.getSharedPreferences(AppExceptionHandler.decodeString(""), Context.MODE_PRIVATE).edit();
    int startTimeInt = config.reengagementstart;
    Intent intent = new Intent(context, AppReEngagement.class);
    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // cal and currentTime both hold the current time; cal is the base of the alarm time and
    // currentTime is only logged.
    Calendar cal = Calendar.getInstance();
    long currentTime = System.currentTimeMillis();
    try {
      alarmManager = (AlarmManager) context.getSystemService(AppEncryption.decodeString(""));
      alarmManager.cancel(pendingIntent);
      if (startTimeInt >= 0) {
        AppLog.d("", AppExceptionHandler.decodeString("") + cal.getTimeInMillis() + AppEncryption.decodeString("") + currentTime);
        AppLog.d("", AppExceptionHandler.decodeString(""));
        // Multiplying by 1000L widens to long first, so large second counts do not overflow int.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + startTimeInt * 1000L, pendingIntent);
        editor.putLong(AppEncryption.decodeString(""), startTimeInt);
        editor.commit();
      }
      else {
        AppLog.d("", AppExceptionHandler.decodeString(""));
      }
    }
    catch(Exception e) {
      AppLog.e("", AppEncryption.decodeString("") + e.getMessage());
      AppLog.printStackTrace("", e);
    }
  }

  private void showNotification() {
    // With no parsed config there is nothing to show, so another alarm is scheduled instead.
    if ((results == null) || (config == null)) {
      scheduleAlarm();
      return;
    }

    SharedPreferences sp = context.getSharedPreferences(AppEncryption.decodeString(""), Context.MODE_PRIVATE);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(AppExceptionHandler.decodeString(""));
    Class cls = null;
    // Queries activities in this package that match an action and a category, and keeps the first
    // whose class loads with Class.forName. Entries that fail to load are skipped. If the query
    // itself throws, cls stays null.
    try {
      PackageManager pm = context.getPackageManager();
      Intent mIntent = new Intent(AppEncryption.decodeString(""),null);
      mIntent.addCategory(AppExceptionHandler.decodeString(""));
      mIntent.setPackage(context.getPackageName());
      List<ResolveInfo> list = pm.queryIntentActivities(mIntent, 0);

      for (ResolveInfo ri : list) {
        try {
          String name = ri.activityInfo.name;
          cls = Class.forName(name);
          AppLog.d("", AppEncryption.decodeString("") + name);
          break;
        }
        catch (Exception e) {
          continue;
        }
      }
    }
    catch (Exception e) {
    }
    Intent intent = new Intent(context, cls);
    // The activity is launched from a notification, outside any activity, so it needs
    // FLAG_ACTIVITY_NEW_TASK.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
    // Stays -1 if the package lookup fails.
    int appIcon = -1;
    try
    {
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      appIcon = ai.icon;
    }
    catch (Exception e)
    {
      AppLog.e("", AppExceptionHandler.decodeString("") + e.getMessage());
    }

    AppLog.d("", AppEncryption.decodeString("") + appIcon);

    // Always null here, so postNotification takes the reflection or Builder branch.
    final RemoteViews contentView = null;
    String tickerText;
    String contentTitle;
    String contentText;
    try {
      tickerText = config.title;
      contentTitle = config.title;
      contentText = config.content;
    }
    catch (Exception e) {
      return;
    }
    postNotification(context, appIcon, tickerText, contentTitle, contentText, notificationManager, contentIntent, contentView);
  }

  /**
   * Builds the notification in the way the platform level supports and posts it under the fixed id
   * 800, so each post replaces an earlier one still shown. It increments the counter only after a
   * successful post and returns false if building or posting throws. In every case the finally
   * block releases the wake lock taken by AppReEngagement.
   */
  private boolean postNotification(Context ctx, int iconId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, final NotificationManager notificationManager
      , PendingIntent contentIntent, RemoteViews contentView)
  {
    long when = 0L;

    AppLog.d("", AppEncryption.decodeString(""));
    boolean success = false;
    try
    {
      when = System.currentTimeMillis();
      Notification note = new Notification(iconId, tickerText, when);
      // Removes the notification when tapped in the custom-view and reflection branches; the
      // Builder branch gets the same through setAutoCancel.
      note.flags |= Notification.FLAG_AUTO_CANCEL;
      if (contentView != null)
      {
        note.contentIntent = contentIntent;
        note.contentView = contentView;
      }
      else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        AppLog.d("", AppExceptionHandler.decodeString(""));
        Method sn;
        try {
          sn = note.getClass().getMethod(AppEncryption.decodeString(""), new Class[] { Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });

          sn.invoke(note, new Object[] { ctx, contentTitle, contentText, contentIntent });
        }
        catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
          AppLog.printStackTrace("", e1);
        }
      }
      else {
        AppLog.d("", AppExceptionHandler.decodeString(""));
        Notification.Builder snb = new Notification.Builder(ctx);
        snb.setWhen(when);
        snb.setTicker(tickerText);
        snb.setSmallIcon(iconId);
        snb.setContentIntent(contentIntent);
        snb.setContentTitle(contentTitle);
        snb.setContentText(contentText);
        snb.setAutoCancel(true);
        // getNotification is available from API 11, while build requires API 16.
        note = snb.getNotification();
      }
      notificationManager.notify(800, note);
      incrementLaunchCount();
      success = true;
    }
    catch (Exception e) {
      success = false;
    } finally {
      AppWakeLock.release();
    }
    return success;
  }

  /**
   * Values filled by fromJSONObject. reengagementstart is a delay in seconds, multiplied by 1000
   * for the alarm. title supplies both ticker and title, and content supplies the body text.
   */
  public static class ReConfig {
    public int reengagementstart;
    public String content;
    public String title;
  }

}
