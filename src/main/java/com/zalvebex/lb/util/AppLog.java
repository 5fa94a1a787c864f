/*
 * Gates Android logging behind two static switches: developer output from i, d, v, w, e, timeTracK
 * and printStackTrace appears only after enableLog(true), while the ui, ue and uw messages under
 * the shared user tag appear unless enableUserLog(false) is called. The switches and the prefix
 * are plain statics with no synchronization.
 */
package com.zalvebex.lb.util;

import android.text.format.DateFormat;
import android.util.Log;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.module.AppAd;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class AppLog {

	/**
	 * Starts false, so every developer log call is dropped until enableLog(true) is called.
	 */
	private static boolean enabled = false;
	private static boolean userLogEnabled = true; 
	/**
	 * Prepended only by i, d, v, w and e; the user, time and stack-trace methods log without it.
	 */
	private static String prefix = "";
	
	public static void enableLog(boolean enable) {
		Log.i("", AppAd.unscrambleString("") + enable);
		enabled = enable;
	}
	
	public static void enableUserLog(boolean b) {
		userLogEnabled = b;
	}
	
	public static void setPreText(String pre) {
		prefix = pre;
	}
	
	public static void timeTracK(String tag, String msg) {
		if (enabled) {
			Date now = new Date();
			CharSequence s  = DateFormat.format(BuildConfig.decode(""), now.getTime());
			Log.v(tag, AppAd.unscrambleString("") + msg + BuildConfig.decode("") + s);
		}
	}
	
	public static void i(String tag,String msg) {
		if (enabled) {
			Log.i(tag, prefix + msg);
		}
	}
	
	public static void ui(String msg) {
		if (userLogEnabled) {
			Log.i(AppConstants.APPLOGTAGUSER, msg);
		}
	}
	
	public static void ue(String msg) {
		if (userLogEnabled) {
			Log.e(AppConstants.APPLOGTAGUSER, msg);
		}
	}
	
	public static void uw(String msg) {
		if (userLogEnabled) {
			Log.w(AppConstants.APPLOGTAGUSER, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, prefix + msg);
		}
	}
	
	public static void v(String tag, String msg) {
		if (enabled) {
			Log.v(tag, prefix + msg);
		}
	}

	public static void w(String tag,String msg) {
		if (enabled) {
			Log.w(tag, prefix + msg);
		}
	}
	
	public static void e(String tag,String msg) {
		if (enabled) {
			Log.e(tag, prefix + msg);
		}
	}
	
	public static void printStackTrace(String TAG,Exception e) {
		if (enabled) {
			StringWriter writer = new StringWriter();
			// Renders the full stack trace, including causes, into one string so it goes out as a
			// single debug entry.
			e.printStackTrace(new PrintWriter(writer));
			Log.d(TAG,writer.toString());
		}
	}
}
