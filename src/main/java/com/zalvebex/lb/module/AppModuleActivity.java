/*
 * Shows a full-screen ad module whose controller is handed over through static fields rather than
 * the intent. A startActivity overload stores either a video or a plain controller, clears the
 * other, and launches this activity with the ad's orientation as an extra. onCreate locks the
 * orientation and asks the stored controller to render into this activity. Pause, resume and focus
 * changes go to the video controller, and onDestroy clears both fields. startActivity must run
 * before onCreate, or the activity finishes at once.
 */
package com.zalvebex.lb.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

public class AppModuleActivity extends Activity {

	/**
	 * Static so the launched instance can reach the controller its caller built; at most one of
	 * the two controller fields is non-null after startActivity.
	 */
	private static AppModuleController moduleController;

	private static AppVideoModuleController videoModuleController;

	/**
	 * True from a focus loss until focus returns; while true, onResume leaves resuming video to
	 * onWindowFocusChanged.
	 */
	protected boolean focusLost = false;

	/**
	 * One of the Configuration orientation constants, or ORIENTATION_UNDEFINED when the intent
	 * carries no value.
	 */
	private int orientation;

	@Override
	public void onBackPressed() {
		AppLog.d("", AppAd.unscrambleString(""));
		// Back is consumed only by tapping close while a close button shows; super is never
		// called, so back never closes the activity directly.
		if (videoModuleController != null && !videoModuleController.isVideoPlaying()
				&& videoModuleController.isEndingInterstitialDisplayed()) {
			if (videoModuleController.closeButtonShown) {
				videoModuleController.onCloseClick(null);
				return;
			}
		} else if (moduleController != null && moduleController.getAdLoaded() && moduleController.closeButtonShown) {
			moduleController.onCloseClick(null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Other values, such as undefined, are ignored so layouts are not rebuilt needlessly.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE 
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (videoModuleController != null) {
				videoModuleController.updateLayout(newConfig.orientation);
			}
			if (moduleController != null) {
				moduleController.updateLayout(newConfig.orientation);
			}
		}
	}

	public static boolean startActivity(Context context, AppVideoModuleController controller, AppAd ad) {
		// Any null argument returns false without launching anything.
		if (context != null && ad != null && controller != null) {
			AppModuleActivity.videoModuleController = controller;
			AppModuleActivity.moduleController = null;
			Intent intent = new Intent(context, AppModuleActivity.class);
			// Required by Android when the given context is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("", ad.getOrientation());
			context.startActivity(intent);
			return true;
		} else {
			AppLog.e("", AppExceptionHandler.getMessage(""));
			return false;
		}
	}

	private void displayModule() {
		if (videoModuleController != null) {
			videoModuleController.displayModuleInCurrentActivity(this);
		}
		if (moduleController != null) {
			moduleController.displayModuleInCurrentActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.d("", AppAd.unscrambleString(""));
		if (!focusLost) {
			if (videoModuleController != null) {
				videoModuleController.resume();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// After onDestroy has cleared the static fields, a recreated instance finds no controller
		// and finishes.
		if (intent != null
				&& (videoModuleController != null || moduleController != null)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			orientation = intent.getIntExtra("",
					Configuration.ORIENTATION_UNDEFINED);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// The sensor variants, available from Gingerbread, let the device flip between
				// both landscape directions; older versions get a fixed one.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			} else {
				// Undefined or unexpected values let the sensor pick any orientation.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			displayModule();
		} else {
			AppLog.e("", AppExceptionHandler.getMessage(""));
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.d("", AppAd.unscrambleString(""));
		if (videoModuleController != null) {
			videoModuleController.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the controllers; a new display needs another startActivity call.
		videoModuleController = null;
		moduleController = null;
	}

	public static boolean startActivity(Context context, AppModuleController controller, AppAd ad) {
		if (context != null && ad != null && controller != null) {
			AppModuleActivity.moduleController = controller;
			AppModuleActivity.videoModuleController = null;

			Intent intent = new Intent(context, AppModuleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("", ad.getOrientation());
			context.startActivity(intent);
			return true;
		} else {
			AppLog.e("", AppExceptionHandler.getMessage(""));
			return false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AppLog.d("",
				AppAd.unscrambleString("") + hasFocus);
		// Example: a dialog takes focus, so focusLost becomes true and onResume skips video; when
		// focus returns, video resumes once and the flag resets.
		if (!hasFocus) {
			focusLost = true;
		}
		// Resume video only when focus comes back after having been lost
		if (focusLost == true && hasFocus == true) {
			focusLost = false;
			if (videoModuleController != null) {
				videoModuleController.resume();
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
