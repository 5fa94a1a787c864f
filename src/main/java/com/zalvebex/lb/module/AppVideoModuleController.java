/*
 * Plays a full-screen video ad and reports its progress through tracking URLs. loadingModule
 * resets the per-ad flags and launches AppModuleActivity, which later hands its Activity to
 * displayModuleInCurrentActivity. That method layers a background web view, the video view and a
 * container holding the overlay and content web views. Playback starts when the overlay web view
 * reports it has loaded, and MediaPlayer callbacks plus a 500 ms poll then fire quartile URLs and
 * push timers into the overlay. HTML commands arriving through controlMedia can skip, stop, mute,
 * replay, pause, resume or accept an invitation. destroyAd tears down the views, deletes the
 * cached video and finishes the activity, while static helpers track background video downloads by
 * placement and ad timestamp.
 */
package com.zalvebex.lb.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvebex.lb.advert.AppJSInterface;
import com.zalvebex.lb.advert.AppVideoView;
import com.zalvebex.lb.advert.AppWebView;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.listener.AppModuleLoaderListener;
import com.zalvebex.lb.nativead.ATNativeAdCollection;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.track.AppTracker;
import com.zalvebex.lb.util.AppConstants;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;
import com.zalvebex.lb.util.AppMediaDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppVideoModuleController extends AppModuleControllerBase {
	/**
	 * Set when the MediaPlayer reports it is prepared and cleared by replayVideo; controlMedia
	 * reads it together with pendingPlay to decide whether the skip button can be shown at once.
	 */
	boolean prepared;
	/**
	 * Starts true in the constructor; only the non-autoplay path of displayModuleInCurrentActivity
	 * overwrites it, with the result of showEndScreen(false).
	 */
	boolean displayed;
	private RelativeLayout rootLayout;
	private RelativeLayout container;
	AppVideoView videoView;
	private AppWebView backgroundWebView;
	private AppWebView contentWebView;
	private AppWebView overlayWebView;
	/**
	 * Guards destroyModule so the close and teardown path runs at most once through that entry
	 * point.
	 */
	private boolean destroyed;
	private AppModuleLoaderListener loaderListener;
	/**
	 * Set at the end of onPlaybackEnded; it stops the 100 percent media notifier fallback from
	 * firing on a second end event.
	 */
	private boolean endHandled;
	/**
	 * Makes sure the media notifier callback fires once per playback: the progress poll sets it at
	 * the threshold, and onPlaybackEnded sets it unconditionally.
	 */
	boolean notifierFired = false;
	/**
	 * Set by the play command from the overlay HTML; onPrepared checks it so the skip button
	 * appears whichever of the two events comes second.
	 */
	boolean pendingPlay;
	/**
	 * destroyAd finishes the activity only when this controller launched it.
	 */
	private boolean activityLaunched;
	private boolean videoPaused;
	/**
	 * Captured by pause() in whole seconds and pushed back into the overlay by resume(); both
	 * start at 0 until the first pause.
	 */
	int remainingSeconds;
	int skipRemaining;
	/**
	 * Ad dimensions captured in loadingModule; updateLayout swaps them when the screen orientation
	 * does not match the ad's shape.
	 */
	private int adHeight;
	private int adWidth;
	private boolean videoPlaying;
	private boolean videoStarted;
	/**
	 * Set when playback completes, when a skip has skip URLs, or when an accepted invitation has
	 * accept URLs.
	 */
	private boolean actionTaken;
	private boolean endUrlsSent;
	private boolean endingDisplayed;
	private boolean finished;
	/**
	 * Each quartile flag guards its tracking URLs so they go out once per playback; replayVideo
	 * clears them.
	 */
	boolean progress25Reported;
	boolean progress50Reported;
	boolean progress75Reported;
	/**
	 * Makes sure showSkipButton is called once per playback, whether onPrepared or the play
	 * command triggers it.
	 */
	boolean skipButtonShown;
	boolean playbackError;

	/**
	 * Shared by every controller: the key is the placement id plus a separator plus the ad
	 * timestamp. loadVideoFile adds an entry when a download starts and removes it on completion,
	 * and the two static checks scan the keys.
	 */
	private static HashMap<String, AppAd> downloadingAds = new HashMap<String, AppAd>();

	/**
	 * Video AppModuleController Constructor
	 * 
	 * @param ctx
	 *            - Application Context
	 * @param loaderListener
	 *            - object that implements AppModuleLoaderListener listener
	 */
	public AppVideoModuleController(Context ctx,
			final AppModuleLoaderListener loaderListener) {
		// displayed starts true here; nothing else in the constructor prepares views, because they
		// need an Activity that only arrives later.
		this.destroyed = false;
		displayed = true;
		this.loaderListener = loaderListener;
	}

	/**
	 * Resets the state of the controller and starts showing the given ad.
	 * 
	 * @param ctx
	 *            - Application Context
	 * @param placementId
	 * @param newAd
	 */
	@Override
	public void loadingModule(Context ctx, String placementId, AppAd newAd) {
		// Clears the playback and tracking flags so a reused controller starts the next ad fresh;
		// prepared, pendingPlay and skipButtonShown are reset elsewhere, in replayVideo.
		closed = false;
		loadingStarted = false;
		finished = false;
		AppModuleControllerBase.moduleName = placementId;
		videoPlaying = false;
		videoPaused = false;
		activityLaunched = false;
		videoStarted = false;
		actionTaken = false;
		endUrlsSent = false;
		endHandled = false;
		progress25Reported = false;
		progress50Reported = false;
		progress75Reported = false;
		notifierFired = false;
		endingDisplayed = false;
		if (destroyed) {
			AppLog.d("", AppAd.unscrambleString(""));
		}
		// The ad is replaced before the null check, so a call with a null newAd still overwrites
		// the previous ad.
		ad = newAd;
		// All three arguments are required. With them the dimensions are cached and the activity
		// is launched; without them only an error is logged and nothing is shown.
		if (ctx != null && placementId != null && newAd != null) {
			adHeight = ad.getHeight();
			adWidth = ad.getWidth();
			showAd(ctx);
			return;
		}
		AppLog.e("", ATNativeAdOptions.decodeString(""));
	}

	/**
	 * Tries launch a new AppModuleActivity full screen activity to display the
	 * video.
	 * 
	 * @param ctx
	 * @return
	 */
	boolean showFullscreen(Context ctx) {
		// showAd calls showFullscreen, which calls notifyAndShow, which calls startModuleActivity;
		// the return values along this chain are ignored, so each step reports true.
		notifyAndShow(ctx);
		return true;
	}

	/**
	 * Notifies the loader listener that the module is displayed and starts the
	 * module activity.
	 * 
	 * @param ctx
	 * @return success
	 */
	boolean notifyAndShow(Context ctx) {
		// The loader is told the module is displayed before the activity starts, so it learns of
		// the display even though the views are only built later, in
		// displayModuleInCurrentActivity.
		loaderListener.onModuleDisplayed(true);
		return startModuleActivity(ctx);
	}

	/**
	 * Shows the video ad.
	 * 
	 * @param ctx
	 *            - Application Context
	 * 
	 * @return true
	 */
	boolean showAd(Context ctx) {
		showFullscreen(ctx);
		return true;
	}

	/**
	 * Start a new Activity to show the module in a full screen view of the
	 * video.
	 * 
	 * @param ctx
	 * @return success
	 */
	boolean startModuleActivity(Context ctx) {
		// The activity receives this controller and is expected to call
		// displayModuleInCurrentActivity; the flag set next lets destroyAd finish that activity.
		AppModuleActivity.startActivity(ctx, this, ad);
		activityLaunched = true;
		return true;
	}

	/**
	 * Saves the ad into the cache file of the placement.
	 * 
	 * @param placementId
	 * @param cachedAd
	 * @return success
	 */
	boolean saveAd(String placementId, AppAd cachedAd) {
		// Writes the ad, encrypted, to the cache file that AppModuleCache derives from the
		// placement and the ad.
		return AppModuleCache.saveEncryptedAd(
				AppModuleCache.getFileName(placementId, cachedAd, ""), cachedAd);
	}

	/**
	 * Show the end screen fullscreen video.
	 * 
	 * @param ended
	 * @return success
	 */
	boolean showEndScreen(boolean ended) {
		AppLog.d("", AppAd.unscrambleString("") + ended);

		boolean rv = true;

		// Any previous content web view is detached and dropped, so the null check below always
		// builds a new one.
		if (contentWebView != null) {
			container.removeView(contentWebView);
			contentWebView = null;
		}

		String newContentHtml = null;
		// An ending screen without HTML returns false at once; onPlaybackEnded then reports a
		// click and destroys the ad.
		if (ended == true) {
			newContentHtml = ad.getEndingHtml();
			if (newContentHtml == null || "".equals(newContentHtml)) {
				return false;
			}
		} else {
			// if there is no starting interstitial use the default
			newContentHtml = ad.getStartingHtml();
			// Without starting HTML, a default template is formatted with adHeight and adWidth in
			// that order. The method then returns false, which sets displayed to false.
			if (newContentHtml == null || "".equals(newContentHtml)) {
				newContentHtml = String.format(ATNativeAdOptions.decodeString(""),
						adHeight, adWidth);
				rv = false;
			}
		}
		AppLog.d("", AppAd.unscrambleString(""));

		if (contentWebView == null) {
			// add webContentView
			contentWebView = new AppWebView(activity, this);
			contentWebView.setBackgroundColor(Color.TRANSPARENT);
			contentWebView.setVisibilityControl(false);
			contentWebView.setOpenNative(ad.isOpenNative());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// A brand-new web view has no parent; the removal only guards against adding a view
			// that already has a parent, which ViewGroup.addView rejects.
			ViewGroup contentParent = (ViewGroup) contentWebView.getParent();
			if (contentParent != null) {
				contentParent.removeView(contentWebView);
			}
			container.addView(contentWebView, lp);
			contentWebView.requestFocus();
		}

		// setContentHidden needs contentWebView, which is guaranteed to exist at this point. Each
		// call to this method also adds another close button to the container.
		setContentHidden(false);
		addCloseButton();

		// Clears the web view's loading URL before new HTML is loaded into it.
		contentWebView.setLoadingURL(null);
		loadHtml(contentWebView, newContentHtml);
		// Only the ending screen marks endingDisplayed and clears the overlay, so countdown or
		// skip text no longer shows over it.
		if (ended == true) {
			endingDisplayed = true;
			AppLog.d("", ATNativeAdOptions.decodeString(""));
			if (overlayWebView != null) {
				overlayWebView.clearView();
			}

		}

		return rv;
	}

	/**
	 * Unloads and stops all views and video
	 */
	void releaseViews() {
		// Views are detached from both layouts at once; destroying the web views and stopping the
		// player happen later, on the UI thread.
		try {
			if (container != null) {
				container.removeAllViews();
			}
			if (rootLayout != null) {
				rootLayout.removeAllViews();
			}

		} catch (Exception e) {
			AppLog.e("", ATNativeAdOptions.decodeString("") + e.getMessage());
		}

		try {
			// Needs a non-null activity; any exception from posting is logged. The fields are
			// nulled only when the runnable runs, so code later in the same call still sees the
			// old references.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (contentWebView != null) {
						contentWebView.destroy();
						contentWebView = null;
					}

					if (backgroundWebView != null) {
						backgroundWebView.destroy();
						backgroundWebView = null;
					}

					if (overlayWebView != null) {
						overlayWebView.destroy();
						overlayWebView = null;
					}

					// Once videoView is null, the progress poll in onPrepared stops rescheduling
					// itself.
					if (videoView != null) {
						videoView.stopPlayback();
						videoView = null;
					}
				}
			});

		} catch (Exception e) {
			AppLog.e("",
					AppAd.unscrambleString("") + e.getMessage());
		}
	}

	/**
	 * Sets up the video view and its listeners.
	 */
	@SuppressLint("NewApi")
	void createVideoView() {
		// Builds the player and its listeners and adds it to rootLayout. setVideoPath at the end
		// starts asynchronous preparation, which leads to onPrepared.
		videoView = new AppVideoView(activity, ad);

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppLog.w("", AppAd.unscrambleString("")
						+ what + AppJSInterface.decodeString("") + extra);
				// Keeps the failing player so setMuted can still reach it. Returning false means
				// the error is not reported as handled.
				videoView.setMediaPlayer(mp);
				playbackError = true;
				return false;
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {
				AppLog.d("",
						AppExceptionHandler.decodeString(""));
				// The prepared player is stored for setMuted, which returns false until this has
				// happened.
				videoView.setMediaPlayer(mediaPlayer);
				playbackError = false;
				prepared = true;
				// Covers the order where the play command arrived before preparation; the matching
				// branch in controlMedia covers the opposite order, and skipButtonShown keeps the
				// button to one call.
				if (pendingPlay && !skipButtonShown) {
					skipButtonShown = true;
					int allowSkip = ad.getAllowSkip();
					int duration = videoView.getDuration() / 1000;
					showSkipButton(allowSkip, duration);
				}
				// Remaining seconds are measured from the last paused position, for example (30000
				// - 12000) / 1000 = 18.
				int t = (videoView.getDuration() - videoView
						.getLastPausedPosition()) / 1000;
				updateCountdown(t);
				// Integer division truncates toward zero. With a 5 s skip time, resuming from 2000
				// ms gives 3 and from 7000 ms gives -2, which is not sent. Resuming from 5500 ms
				// gives -500 / 1000 = 0, which is still sent.
				int remainUntilSkip = (videoView.getSkipAllowTime() * 1000 - videoView
						.getLastPausedPosition()) / 1000;
				if (remainUntilSkip >= 0) {
					updateSkipTimer(remainUntilSkip);
				}

				// Polls playback every 500 ms. The notifier fires once when the position in
				// percent reaches the ad's notifier threshold, and each quartile fires its URLs
				// once.
				videoView.post(new Runnable() {
					@Override
					public void run() {
						// releaseViews nulls videoView, which ends the poll cleanly after
						// teardown.
						if (videoView != null) {
							// Fraction of the video played, for example 7500 / 30000 = 0.25, which
							// reaches the first quartile.
							float percent = (float) videoView
									.getCurrentPosition()
									/ videoView.getDuration();
							if (!notifierFired
									&& ad.getAllowMediaNotifier() == 1
									&& percent * 100 >= ad
											.getMediaNotifierPercent()) {
								notifierFired = true;
								if (listener != null) {
									listener.onMediaFinished(true);
								}
								AppLog.ui(AppEncryption
										.decodeString(""));
							}
							if (!progress25Reported && percent >= 0.25) {
								AppLog.i("",
										AppExceptionHandler
												.decodeString(""));
								progress25Reported = true;
								ArrayList<String> tracksUrls = ad
										.getMediaProgress25Urls();
								if (tracksUrls != null
										&& tracksUrls.size() > 0) {
									// Each URL sits in its own try, so one failing URL does not
									// stop the others.
									for (int i = 0; i < tracksUrls.size(); i++) {
										String url = null;
										try {
											url = tracksUrls.get(i);
											AppLog.i(
													"",
													AppEncryption
															.decodeString("")
															+ url);
											trackUrl(url);
										} catch (Exception e) {
											AppLog.e(
													"",
													AppExceptionHandler
															.decodeString("")
															+ e.getMessage());
										}
									}
								} else {
									AppLog.i(
											"",
											AppEncryption
													.decodeString(""));
								}
							}

							if (!progress50Reported && percent >= 0.5) {
								AppLog.i("",
										AppExceptionHandler
												.decodeString(""));
								progress50Reported = true;
								ArrayList<String> tracksUrls = ad
										.getMediaProgress50Urls();
								if (tracksUrls != null
										&& tracksUrls.size() > 0) {
									for (int i = 0; i < tracksUrls.size(); i++) {
										String url = null;
										try {
											url = tracksUrls.get(i);
											AppLog.i(
													"",
													AppEncryption
															.decodeString("")
															+ url);
											trackUrl(url);
										} catch (Exception e) {
											AppLog.e(
													"",
													AppExceptionHandler
															.decodeString("")
															+ e.getMessage());
										}
									}
								} else {
									AppLog.i(
											"",
											AppEncryption
													.decodeString(""));
								}
							}

							if (!progress75Reported && percent >= 0.75) {
								AppLog.i("",
										AppExceptionHandler
												.decodeString(""));
								progress75Reported = true;
								ArrayList<String> tracksUrls = ad
										.getMediaProgress75Urls();
								if (tracksUrls != null
										&& tracksUrls.size() > 0) {
									for (int i = 0; i < tracksUrls.size(); i++) {
										String url = null;
										try {
											url = tracksUrls.get(i);
											AppLog.i(
													"",
													AppEncryption
															.decodeString("")
															+ url);
											trackUrl(url);
										} catch (Exception e) {
										}
									}
								}
							}

							// Polling continues only while some quartile is unreported; after the
							// 75 percent report the poll stops, and so does the notifier check
							// inside it.
							if (!progress25Reported || !progress50Reported
									|| !progress75Reported) {

								videoView.postDelayed(this, 500);
							}

						}
					}
				});
			}
		});

		// The info listener, which only logs, is installed only when the SDK version is at or
		// above the JELLY_BEAN_4_2 constant.
		if (Build.VERSION.SDK_INT >= AppConstants.JELLY_BEAN_4_2) {
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					AppLog.w("",
							ATNativeAdCollection.decodeString("")
									+ what
									+ ATNativeAdCollection
											.decodeString("") + extra);
					return false;
				}
			});
		}

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				AppLog.d("",
						AppAd.unscrambleString(""));
				// Natural completion counts as an action and ends playback through the not-skipped
				// path, which fires the end URLs.
				actionTaken = true;
				onPlaybackEnded(false);
			}
		});

		RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// With keepAspectRatio the full-size view is centered; otherwise it is pinned to all four
		// edges of rootLayout.
		if (ad.isKeepAspectRatio()) {
			lpLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			lpLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		// Added to rootLayout after the background web view and before the container, so it draws
		// above the background and beneath the overlay and content.
		rootLayout.addView(videoView, lpLayout);

		videoView.setVideoPath(ad.getMediaLocalPath());
	}

	/**
	 * Attempts to begin the playback of the video.
	 * 
	 * @return success
	 */
	boolean startPlayback() {
		// onAppModuleLoaded calls this each time the overlay web view reports a load, so start
		// URLs go out again on every such load.
		fireStartUrls();
		videoView.start();
		videoPlaying = true;
		endingDisplayed = false;
		// Same countdown and skip timer arithmetic as in onPrepared, measured from the last paused
		// position.
		int t = (videoView.getDuration() - videoView.getLastPausedPosition()) / 1000;
		updateCountdown(t);
		int remainUntilSkip = (videoView.getSkipAllowTime() * 1000 - videoView
				.getLastPausedPosition()) / 1000;
		if (remainUntilSkip >= 0) {
			updateSkipTimer(remainUntilSkip);
		}
		return true;
	}

	/**
	 * Adds the close button to the top right corner. When a close delay is set
	 * a rotating loading image is shown until the delay has passed.
	 */
	private void addCloseButton() {

		// The close button is a square of the ad's close size. The margins are 10 percent of that
		// size, for example 50 px gives 5 px top and right.
		int closeW = ad.getCloseSize();
		int closeH = ad.getCloseSize();
		ViewGroup.MarginLayoutParams lpBtn = new ViewGroup.MarginLayoutParams(closeW,
				closeH);
		int margin = (closeH * 10) / 100;
		int rightMargin = (closeW * 10) / 100;
		lpBtn.setMargins(0, margin, rightMargin, 0);
		final RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(lpBtn);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		final ImageButton closeButton = new ImageButton(activity);
		closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setBackgroundColor(0);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping close fires the close URLs and destroys the ad.
				onCloseClick(contentWebView);
			}
		});
		closeButton.setImageBitmap(BitmapFactory.decodeFile(AppModuleCache.getResourceFolder()
				+ ATNativeAdOptions.decodeString("")
				+ AppModuleCache.CLOSE_IMAGE));

		// A zero delay shows the button immediately. Otherwise a spinner occupies the same spot
		// for closeDelay seconds and is then replaced by the button.
		if (ad.getCloseDelay() == 0) {
			container.addView(closeButton, lpClose);
			closeButtonShown = true;
		} else {

			Drawable frameBitmap = Drawable.createFromPath(AppModuleCache.getResourceFolder()
					+ AppAd.unscrambleString("")
					+ AppModuleCache.LOAD_IMAGE);

			final ImageView loading = new ImageView(activity);
			loading.setScaleType(ImageView.ScaleType.FIT_CENTER);
			loading.setPadding(0, 0, 0, 0);
			loading.setBackgroundDrawable(frameBitmap);
			// The spinner turns once every 2000 ms around its own center at a constant speed,
			// repeating until it is cleared.
			final RotateAnimation animation = new RotateAnimation(0.0f, 360.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(2000);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			loading.startAnimation(animation);
			// An empty click listener makes the spinner clickable, so taps on it do not pass to
			// the views beneath.
			loading.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});

			container.addView(loading, lpClose);
			// Needs handler, which displayModuleInCurrentActivity creates. The delay is given in
			// seconds, for example 3 becomes 3000 ms.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loading.clearAnimation();
					container.removeView(loading);
					container.addView(closeButton, lpClose);
					closeButtonShown = true;
				}
			}, ad.getCloseDelay() * 1000);
		}
	}

	@Override
	public void onCloseClick(WebView webView) {
		AppLog.d("", ATNativeAdOptions.decodeString(""));
		// Each close URL is fired in its own try, then the ad is torn down through destroyAd.
		ArrayList<String> tracksUrls = ad.getCloseTrackingUrls();
		AppLog.d("",
				AppAd.unscrambleString("") + tracksUrls.toString());
		if (tracksUrls != null && tracksUrls.size() > 0) {
			for (int i = 0; i < tracksUrls.size(); i++) {
				String url = null;
				try {
					AppLog.d("", ATNativeAdOptions.decodeString("")
							+ tracksUrls.get(i));
					url = tracksUrls.get(i);
					trackUrl(url);
				} catch (Exception e) {
				}
			}
		}

		destroyAd();
	}

	/**
	 * Loads the skip settings into the overlay.
	 * 
	 * @param allow
	 * @param videoDuration
	 *            - length of video
	 * @return success
	 */
	boolean showSkipButton(int allow, int videoDuration) {
		// A negative skip setting or duration is rejected with false and nothing is sent to the
		// overlay.
		if (allow < 0 || videoDuration < 0) {
			AppLog.e("",
					ATNativeAdOptions.decodeString("") + allow
							+ AppAd.unscrambleString("") + videoDuration);
			return false;
		}
		// The skip setting and duration in seconds are embedded in a URL that the overlay web view
		// loads. Without an overlay nothing happens, but the method still returns true.
		String url = ATNativeAdOptions.decodeString("") + allow
				+ AppAd.unscrambleString("") + videoDuration + ATNativeAdOptions.decodeString("");
		if (overlayWebView != null) {
			overlayWebView.loadUrl(url);
		}

		return true;
	}

	/**
	 * Updates the timer displayed on the overlay to show the time until
	 * skipping is allowed.
	 * 
	 * @param seconds
	 *            - amount of time until skippable
	 */
	void updateSkipTimer(int seconds) {
		// Sends the seconds left until skipping to the overlay by loading a URL; it does nothing
		// without an overlay.
		if (overlayWebView != null) {
			String url = AppAd.unscrambleString("") + seconds + ATNativeAdOptions.decodeString("");
			overlayWebView.loadUrl(url);
		}
	}

	/**
	 * Updates the overlay countdown timer to show time remaining on the video
	 * 
	 * @param seconds
	 *            - amount of time left
	 */
	void updateCountdown(int seconds) {
		// Sends the remaining playback seconds to the overlay the same way; it does nothing
		// without an overlay.
		if (overlayWebView != null) {
			String url = ATNativeAdOptions.decodeString("") + seconds + AppAd.unscrambleString("");
			overlayWebView.loadUrl(url);
		}
	}

	/**
	 * Shows the invitation screen.
	 * 
	 * @return success
	 */
	boolean showInvitation() {
		boolean rv = true;

		// Works like showEndScreen but uses the invitation HTML, adds no close button and sets no
		// open-native option; missing HTML returns false.
		if (contentWebView != null) {
			container.removeView(contentWebView);
			contentWebView = null;
		}
		String newContentHtml = ad.getInvitationHtml();
		if (newContentHtml == null || "".equals(newContentHtml)) {
			return false;
		}

		if (contentWebView == null) {
			// add webContentView
			contentWebView = new AppWebView(activity, this);
			contentWebView.setBackgroundColor(Color.TRANSPARENT);
			contentWebView.setVisibilityControl(false);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			ViewGroup contentParent = (ViewGroup) contentWebView.getParent();
			if (contentParent != null) {
				contentParent.removeView(contentWebView);
			}
			container.addView(contentWebView, lp);
			contentWebView.requestFocus();
		}

		setContentHidden(false);

		contentWebView.setLoadingURL(null);
		loadHtml(contentWebView, newContentHtml);
		// The invitation counts as an ending for isEndingInterstitialDisplayed, and the overlay is
		// cleared beneath it.
		endingDisplayed = true;
		if (overlayWebView != null) {
			overlayWebView.clearView();
		}
		return rv;
	}

	/**
	 * A way for the webview to notify the controller that it is ready to be
	 * visible and displayed.
	 * 
	 * @param webView
	 */
	@Override
	public void onAppModuleLoaded(WebView webView) {

		// The first load from any web view marks the module as loaded and notifies the loader and
		// the listener once.
		if (!loadingStarted) {
			loadingStarted = true;
			loaderListener.onModuleCompleted("", moduleToCacheRequest, false);
			onLoaded(listener, moduleName);
		}

		// Only a load of the overlay web view starts playback, and each such load does.
		if (webView == overlayWebView) {
			AppLog.d("", ATNativeAdOptions.decodeString(""));
			startPlayback();
		}
	}

	/**
	 * Hides or shows the content.
	 * 
	 * @param hidden
	 */
	void setContentHidden(boolean hidden) {
		int visibility = View.VISIBLE;
		if (hidden) {
			visibility = View.GONE;
		}
		// Needs contentWebView to exist; hiding uses GONE, so the content takes no layout space.
		contentWebView.setVisibility(visibility);
	}

	/**
	 * Hides or shows the video content.
	 * 
	 * @param hidden
	 */
	void setVideoHidden(boolean hidden) {
		int visibility = View.VISIBLE;
		if (hidden) {
			visibility = View.GONE;
		}
		// Needs videoView. The overlay is hidden whichever way the video is toggled.
		videoView.setVisibility(visibility);
		setOverlayHidden(true);
	}

	/**
	 * Hides or shows the overlay.
	 * 
	 * @param hidden
	 */
	void setOverlayHidden(boolean hidden) {
		Log.d(ATNativeAdOptions.decodeString(""), AppAd.unscrambleString("")
				+ hidden);
		int visibility = View.VISIBLE;
		if (hidden) {
			visibility = View.GONE;
		}
		// Without an overlay web view only the log line runs.
		if (overlayWebView != null) {
			overlayWebView.setVisibility(visibility);
		}
	}

	@Override
	public void setLoading(WebView webView, boolean isLoading) {
	}

	/**
	 * At the appropriate times fires off urls to track start, end, etc of ad.
	 */
	private void fireStartUrls() {
		// Start URLs are fired one by one, each in its own try so a failure does not stop the
		// rest.
		ArrayList<String> trackingUrls = ad.getMediaStartUrls();
		AppLog.d("",
				AppAd.unscrambleString("") + trackingUrls.toString());
		if (trackingUrls != null && trackingUrls.size() > 0) {
			for (int i = 0; i < trackingUrls.size(); i++) {
				try {
					String url = trackingUrls.get(i);
					trackUrl(url);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops the video, shows the end screen and fires the skip or end urls.
	 * 
	 * @param skipped
	 *            - true when the video was skipped, false when it completed
	 */
	void onPlaybackEnded(boolean skipped) {
		// The player is stopped and hidden before any screen is swapped, so the video does not
		// keep playing under the ending HTML.
		stopVideo();

		boolean isInternetAvailable = AppTracker
				.isInternetAvailable(activity.getApplicationContext());

		// Without a connection a dialog is shown and the module is destroyed, and the method
		// returns before any skip or end URLs are fired.
		if (isInternetAvailable) {
			boolean endShown = showEndScreen(true);
			// Without ending HTML the end is reported as a click and the ad is destroyed; the
			// tracking below still runs afterwards.
			if (!endShown) {
				try {
					onClicked(listener, moduleName, null);
					destroyAd();
				} catch (Exception e) {
					AppLog.printStackTrace("", e);
				}
			}
		} else {
			AppWebView.showInternetDialog(activity.getApplicationContext());
			destroyModule();
			return;
		}

		// A skip fires the skip URLs and counts as an action only when such URLs exist; a
		// completion fires the end URLs and sets endUrlsSent.
		if (skipped) {
			ArrayList<String> tracksUrls = ad.getMediaSkipUrls();
			if (tracksUrls != null && tracksUrls.size() > 0) {
				actionTaken = true;
				for (int i = 0; i < tracksUrls.size(); i++) {
					String url = null;
					try {
						url = tracksUrls.get(i);
						AppLog.i("", AppAd.unscrambleString("")
								+ url);
						trackUrl(url);
					} catch (Exception e) {
					}
				}
			}
		} else {
			ArrayList<String> tracksUrls = ad.getMediaEndUrls();
			if (tracksUrls != null && tracksUrls.size() > 0) {
				endUrlsSent = true;
				for (int i = 0; i < tracksUrls.size(); i++) {
					String url = null;
					try {
						url = tracksUrls.get(i);
						AppLog.i("",
								ATNativeAdOptions.decodeString("")
										+ url);
						trackUrl(url);
					} catch (Exception e) {
					}
				}
			}
		}
		// Fire the AllowMediaNotifier notification here if the callback
		// hasn't been invoked yet
		if (endHandled == false && ad.getAllowMediaNotifier() == 1
				&& ad.getMediaNotifierPercent() == 100 && notifierFired == false) {
			notifierFired = true;
			if (listener != null) {
				listener.onMediaFinished(!skipped);
			}
			AppLog.ui(AppAd.unscrambleString(""));
		}

		// Both flags are set however the branches above went, so a later end event cannot fire the
		// notifier again.
		endHandled = true;
		notifierFired = true;
	}

	@Override
	public void destroyModule() {

		// The first call marks the module destroyed and then goes through onCloseClick, so the
		// close URLs fire before teardown.
		if (destroyed) {
			return;
		}
		destroyed = true;

		onCloseClick(contentWebView);

	}

	@Override
	public void destroyAd(WebView webView) {
		AppLog.i("", ATNativeAdOptions.decodeString(""));
		destroyAd();
	}

	public void destroyAd() {

		// Stop the player and release the views
		releaseViews();
		// The order matters: views are released first, then the cached video and invalid videos
		// are deleted, then the loader is told the module is no longer displayed.
		deleteCachedVideo();
		AppModuleCache.deleteInvalidVideos();

		if (loaderListener != null) {
			loaderListener.onModuleDisplayed(false);
		}

		// Only an activity that this controller launched is finished.
		if (activity != null && activityLaunched) {
			activity.finish();
		}

		// The closed callback goes out only if a web view ever reported a load.
		if (loadingStarted == true) {
			onClosed(listener, moduleName);
		}
	}

	/**
	 * Returns a boolean for if the Ad is loaded or not.
	 * 
	 * @return loaded
	 */
	@Override
	public boolean isModuleLoaded() {
		return loadingStarted;
	}

	@Override
	public void pause() {
		// Only a playing video is paused. The rounded values are kept for resume, for example
		// (30000 - 12400) / 1000.0 = 17.6, which rounds to 18.
		if (videoView != null && videoPlaying) {
			videoPaused = true;
			videoView.onPause();
			remainingSeconds = Math.round((videoView.getDuration() - videoView
					.getCurrentPosition()) / 1000.0f);
			// Becomes negative once the skip time has passed, for example 5 s at 7000 ms gives -2,
			// and resume then skips the skip timer update. At 5400 ms, -0.4 rounds to 0, which is
			// still sent.
			skipRemaining = Math
					.round((videoView.getSkipAllowTime() * 1000 - videoView
							.getCurrentPosition()) / 1000.0f);
			AppLog.d("", ATNativeAdOptions.decodeString("")
					+ remainingSeconds);
			ArrayList<String> tracksUrls = ad.getMediaPauseUrls();
			AppLog.d("",
					AppAd.unscrambleString("") + tracksUrls.toString());
			if (tracksUrls != null && tracksUrls.size() > 0) {
				for (int i = 0; i < tracksUrls.size(); i++) {
					try {
						trackUrl(tracksUrls.get(i));
					} catch (Exception e) {
					}
				}
			}
		}
	}

	@Override
	public void resume() {
		// Only a video that pause() stopped is resumed and tracked; the timers are pushed to the
		// overlay either way.
		if (videoView != null && videoPaused) {
			videoPaused = false;
			videoView.onResume();
			ArrayList<String> tracksUrls = ad.getMediaResumeUrls();
			AppLog.d("",
					AppAd.unscrambleString("") + tracksUrls.toString());
			if (tracksUrls != null && tracksUrls.size() > 0) {
				for (int i = 0; i < tracksUrls.size(); i++) {
					try {
						trackUrl(tracksUrls.get(i));
					} catch (Exception e) {
					}
				}
			}
		}
		// Uses the values from the most recent pause, or 0 if there has been none.
		updateCountdown(remainingSeconds);
		if (skipRemaining >= 0) {
			updateSkipTimer(skipRemaining);
		}
	}

	/**
	 * Deletes the current video file from cache.
	 * 
	 * @return success
	 */
	boolean deleteCachedVideo() {
		try {
			// Deletes cache files that share the ad file's timestamp; any exception gives false.
			File destFile = AppModuleCache.getFileName(moduleName, ad, "");
			return AppModuleCache.deleteFilesByTimeStampOfAdFile(destFile);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Stops the video and hides the video view.
	 */
	void stopVideo() {
		// Resets the last paused position so later countdown arithmetic measures from the start.
		// This needs videoView, and the overlay is hidden together with the video.
		videoView.setLastPausedPosition(0);
		setVideoHidden(true);
		videoView.stopPlayback();
		videoPlaying = false;
	}

	/**
	 * Loads the current ad html into the overlaywebview as a layover.
	 * 
	 * @return success
	 */
	boolean showOverlay() {
		// Without overlay HTML nothing is built and false is returned.
		String html = ad.getOverlayHtml();
		if (html == null || html.length() == 0) {
			return false;
		}
		if (overlayWebView == null) {
			overlayWebView = new AppWebView(activity, this);
			overlayWebView.setVisibilityControl(false);
			overlayWebView.setBackgroundColor(Color.TRANSPARENT);
		}

		// The web view is reused across calls, so it is detached from any earlier parent before
		// being added again.
		ViewGroup parent = (ViewGroup) overlayWebView.getParent();
		if (parent != null) {
			parent.removeView(overlayWebView);
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(overlayWebView, lp);

		overlayWebView.setLoadingURL(null);
		// The overlay loads hidden. Its load event reaches onAppModuleLoaded, which starts
		// playback.
		loadHtml(overlayWebView, html);
		setOverlayHidden(true);
		return true;

	}

	/**
	 * Loads the background html as a backgroundwebview into the rootLayout of
	 * the current video view.
	 * 
	 * @return success
	 */
	boolean loadBackground() {
		// The background goes into rootLayout beneath the video view, not into the container;
		// without background HTML it returns false.
		String html = ad.getBackgroundHtml();
		if (html == null || html.length() == 0) {
			return false;
		}
		if (backgroundWebView == null) {
			backgroundWebView = new AppWebView(activity, this);
			backgroundWebView.setVisibilityControl(false);
		}
		ViewGroup parent = (ViewGroup) backgroundWebView.getParent();
		if (parent != null) {
			parent.removeView(backgroundWebView);
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(backgroundWebView, lp);

		backgroundWebView.setLoadingURL(null);
		loadHtml(backgroundWebView, html);

		return true;
	}

	/**
	 * Controls the play/pause or other players controls to the incoming html
	 * web command.
	 * 
	 * @param webView
	 * @param command
	 */
	@Override
	public void controlMedia(WebView webView, String command) {
		AppLog.i("", ATNativeAdOptions.decodeString("") + command);
		// command must be non-null. It is compared case-insensitively against each command in turn
		// and the first match runs; an unmatched command is ignored.
		if (command.equalsIgnoreCase("")) {
			// This branch hides the content, shows the overlay and keeps it hidden; the overlay's
			// load then starts playback through onAppModuleLoaded.
			setContentHidden(true);
			showOverlay();
			setOverlayHidden(true);
		} else if (command.equalsIgnoreCase("")) {
			// This branch is the skip path: it fires the skip URLs and shows the ending screen.
			onPlaybackEnded(true);
		} else if (command.equalsIgnoreCase("")) {
			stopVideo();
		} else if (command.equalsIgnoreCase("")) {
			setMuted(true);
		} else if (command.equalsIgnoreCase("")) {
			setMuted(false);
		} else if (command.equalsIgnoreCase("")) {
			// Replay resets the playback state and keeps the content hidden, and returns without
			// reaching the remaining branches.
			replayVideo();
			setContentHidden(true);
			return;
		} else if (command.equalsIgnoreCase("")) {
			// The play request is recorded. If the player is already prepared the skip button is
			// shown here; otherwise onPrepared shows it.
			pendingPlay = true;
			if (!skipButtonShown && prepared && videoView != null) {
				skipButtonShown = true;
				int duration = videoView.getDuration() / 1000;
				showSkipButton(ad.getAllowSkip(), duration);
			}
		} else if (command.equalsIgnoreCase("")) {
			AppLog.d("",
					AppAd.unscrambleString(""));
			pause();
		} else if (command.equalsIgnoreCase("")) {
			AppLog.d("",
					ATNativeAdOptions.decodeString(""));
			resume();
		} else if (command.equalsIgnoreCase("")) {
			// Do Nothing
		} else if (command.equalsIgnoreCase("")) {
			// Do nothing
		} else if (command.equalsIgnoreCase("")) {
			acceptInvitation();
		}

	}

	/**
	 * Mutes or unmutes the volume of the video.
	 * 
	 * @param mute
	 *            - set to true to mute set to false to unmute
	 * @return success
	 */
	boolean setMuted(boolean mute) {
		// Needs a prepared or failed player stored by the listeners; without one nothing changes
		// and false is returned.
		if (videoView == null) {
			return false;
		}
		MediaPlayer mp = videoView.getMediaPlayer();
		if (mp == null) {
			return false;
		}
		// Both channels are set to 0 for mute and 1 for unmute.
		float left = 0;
		float right = 0;
		if (mute == false) {
			left = 1;
			right = 1;
		}
		try {
			mp.setVolume(left, right);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.printStackTrace("", e);
		}
		// Mute or unmute URLs are fired even when setVolume threw.
		if (mute == true) {
			ArrayList<String> tracksUrls = ad.getMediaMuteUrls();
			AppLog.d("",
					ATNativeAdOptions.decodeString("")
							+ tracksUrls.toString());
			if (tracksUrls != null && tracksUrls.size() > 0) {
				for (int i = 0; i < tracksUrls.size(); i++) {
					trackUrl(tracksUrls.get(i));
				}
			}
		} else {
			ArrayList<String> tracksUrls = ad.getMediaUnmuteUrls();
			AppLog.d("", AppAd.unscrambleString("")
					+ tracksUrls.toString());
			if (tracksUrls != null && tracksUrls.size() > 0) {
				for (int i = 0; i < tracksUrls.size(); i++) {
					trackUrl(tracksUrls.get(i));
				}
			}
		}
		return true;
	}

	/**
	 * Replays the video
	 * 
	 * @return
	 */
	boolean replayVideo() {
		// Shows the video and restarts it from 0; the overlay is hidden again by setVideoHidden.
		setVideoHidden(false);
		videoView.seekTo(0);
		videoView.start();
		// Clearing these flags lets a later preparation together with a play command show the skip
		// button again.
		pendingPlay = false;
		prepared = false;
		skipButtonShown = false;
		String html = ad.getOverlayHtml();
		// Reloading the overlay HTML brings about a new load event, and onAppModuleLoaded then
		// calls startPlayback.
		if (overlayWebView != null && html != null && html.length() > 0) {
			overlayWebView.setLoadingURL(null);
			loadHtml(overlayWebView, html);
		}
		videoPlaying = true;
		endingDisplayed = false;
		// The quartiles can be reported again, but only while the poll started in onPrepared is
		// running.
		progress25Reported = false;
		progress50Reported = false;
		progress75Reported = false;
		ArrayList<String> tracksUrls = ad.getMediaReplayUrls();
		AppLog.d("", ATNativeAdOptions.decodeString("")
				+ tracksUrls.toString());
		if (tracksUrls != null && tracksUrls.size() > 0) {
			for (int i = 0; i < tracksUrls.size(); i++) {
				AppLog.d("", AppAd.unscrambleString("")
						+ tracksUrls.get(i));
				trackUrl(tracksUrls.get(i));
			}
		}
		return true;
	}

	/**
	 * Check if the video is playing
	 * 
	 * @return
	 */
	public boolean isVideoPlaying() {
		return videoPlaying;
	}

	/**
	 * Stops the video, shows the invitation screen and fires the accept
	 * invitation urls.
	 */
	void acceptInvitation() {
		AppLog.d("",
				AppAd.unscrambleString(""));
		// Follows onPlaybackEnded: the video is stopped and the invitation is shown when online.
		// Missing invitation HTML reports a click and destroys the ad; offline shows a dialog and
		// returns.
		stopVideo();
		boolean isInternetAvailable = AppTracker
				.isInternetAvailable(activity.getApplicationContext());

		if (isInternetAvailable) {
			boolean invitationShown = showInvitation();
			if (!invitationShown) {
				try {
					onClicked(listener, moduleName, null);
					destroyAd();
				} catch (Exception e) {
					AppLog.printStackTrace("", e);
				}
			}
		} else {
			AppWebView.showInternetDialog(activity.getApplicationContext());
			destroyModule();
			return;
		}
		ArrayList<String> tracksUrls = ad.getMediaAcceptInvitationUrls();
		AppLog.d("",
				ATNativeAdOptions.decodeString("") + tracksUrls.toString());
		if (tracksUrls != null && tracksUrls.size() > 0) {
			// Counts as an action only when accept URLs exist.
			actionTaken = true;
			for (int i = 0; i < tracksUrls.size(); i++) {
				try {
					String url = tracksUrls.get(i);
					AppLog.i("", AppAd.unscrambleString("")
							+ url);
					trackUrl(url);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void setListener(AppModuleListener listener) {
		this.listener = listener;
	}

	public boolean displayModuleInCurrentActivity(Activity newActivity) {
		// Switch the current activity
		if (newActivity != null) {
			this.activity = newActivity;
		}
		this.handler = new Handler();

		// Set up layouts
		rootLayout = new RelativeLayout(activity);
		container = new RelativeLayout(activity);
		rootLayout.setBackgroundColor(Color.BLACK);
		// The mask alpha fraction is scaled to 0–255, for example 0.5 gives 127 after the cast
		// truncates.
		int alpha = (int) (ad.getMaskAlpha() * 255);
		rootLayout.getBackground().setAlpha(alpha);
		loadBackground();
		// With autoplay, the overlay is loaded and its load starts playback. Otherwise the
		// starting screen fills the content web view and the video view is created but not
		// started.
		if (ad.isAutoPlay()) {
			createVideoView();
			showOverlay();
			setOverlayHidden(true);
		} else {
			createVideoView();
			displayed = showEndScreen(false);
		}

		// The container is added last so the overlay and content draw above the video and the
		// background.
		rootLayout.addView(container);
		// Must follow the addView above, since updateLayout only resizes a container that is
		// attached to rootLayout.
		updateLayout(activity.getResources().getConfiguration().orientation);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		activity.addContentView(rootLayout, lp);
		return true;
	}

	public void updateLayout(int screenOrientation) {
		try {
			int[] dimensions = AppDeviceParamaters
					.getScreenWidthHeight(activity);
			int windowWidth = dimensions[0];
			int windowHeight = dimensions[1];
			ViewGroup.MarginLayoutParams lpContainer = null;
			// When the orientation does not match the ad's shape, width and height swap. For
			// example, a 480x320 ad in portrait on 1080x1920 gets a container 320 wide and 480
			// tall, with left margin (1080-320)/2 = 380 and top margin (1920-480)/2 = 720.
			if ((screenOrientation == Configuration.ORIENTATION_PORTRAIT && adWidth > adHeight)
					|| (screenOrientation == Configuration.ORIENTATION_LANDSCAPE && adWidth < adHeight)) {
				lpContainer = new ViewGroup.MarginLayoutParams(adHeight,
						adWidth);
				lpContainer.setMargins(
						(windowWidth - adHeight) / 2,
						(windowHeight - adWidth) / 2, 0, 0);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lpContainer);
				if (container.getParent() == rootLayout) {
					rootLayout.updateViewLayout(container, lp);
				}
			} else {
				lpContainer = new ViewGroup.MarginLayoutParams(adWidth,
						adHeight);
				lpContainer.setMargins(
						(windowWidth - adWidth) / 2,
						(windowHeight - adHeight) / 2, 0, 0);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lpContainer);
				if (container.getParent() == rootLayout) {
					rootLayout.updateViewLayout(container, lp);
				}
			}

			// During playback, portrait fires the exit-fullscreen URLs and any other orientation
			// fires the fullscreen URLs; any exception in this method is logged and ignored.
			if (videoPlaying) {
				if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
					// changed from landscape to portrait
					ArrayList<String> trackUrls = ad
							.getMediaExitFullscreenUrls();
					AppLog.d("", ATNativeAdOptions.decodeString("")
							+ trackUrls.toString());
					if (trackUrls != null && trackUrls.size() > 0) {
						for (int i = 0; i < trackUrls.size(); i++) {
							AppLog.d("", AppAd.unscrambleString("")
									+ trackUrls.get(i));
							trackUrl(trackUrls.get(i));
						}
					}
				} else {
					// changed from portrait to landscape
					ArrayList<String> trackUrls = ad.getMediaFullscreenUrls();
					AppLog.d("", ATNativeAdOptions.decodeString("")
							+ trackUrls.toString());
					if (trackUrls != null && trackUrls.size() > 0) {
						for (int i = 0; i < trackUrls.size(); i++) {
							AppLog.d("", AppAd.unscrambleString("")
									+ trackUrls.get(i));
							trackUrl(trackUrls.get(i));
						}
					}
				}
			}

		} catch (Exception e) {
			AppLog.printStackTrace("", e);
		}
	}

	/**
	 * Check if the end screen is showing or has been shown
	 * 
	 * @return
	 */
	public boolean isEndingInterstitialDisplayed() {
		return endingDisplayed;
	}

	/**
	 * Checks to see if placement is currently being downloaded
	 * 
	 * @param placementId
	 * @return
	 */
	public static boolean isPlacementDownloading(String placementId) {
		Iterator<Map.Entry<String, AppAd>> it = downloadingAds.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, AppAd> pairs = it.next();
			String key = pairs.getKey();
			// A placement counts as downloading when any key starts with the placement id followed
			// by the separator.
			int index = key.indexOf(placementId
					+ ATNativeAdOptions.decodeString(""));
			if (index == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks the downloading list for the placement and version
	 * 
	 * @param placementId
	 * @param placementVersion
	 * @return
	 */
	public static boolean isVideoDownloading(String placementId,
			String placementVersion) {
		Iterator<Map.Entry<String, AppAd>> it = downloadingAds.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, AppAd> pairs = it.next();
			String key = pairs.getKey();
			// Only an exact key match counts; the key built in loadVideoFile ends with the ad
			// timestamp.
			if (key.equals(placementId + AppAd.unscrambleString("")
					+ placementVersion)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Downloads the video of the ad in the background and stores the ad in the
	 * cache when the download completes.
	 */
	public static boolean loadVideoFile(final AppAd ad, final String placementId,
			final AppModuleLoader loader, final boolean cacheOnly,
			final boolean silent) {

		AppMediaDownloader.AppMediaDownloaderListener downloadListener = new AppMediaDownloader.AppMediaDownloaderListener() {

			@Override
			public void onCompleted(String localMediaPath) {

				// The entry is removed first, on success or failure, so the placement no longer
				// counts as downloading.
				if (downloadingAds.get(placementId
						+ ATNativeAdCollection.decodeString("")
						+  ad.getTimeStamp()) != null) {
					downloadingAds.remove(placementId
							+ ATNativeAdCollection.decodeString("") + ad.getTimeStamp());
				}

				// A failed download still notifies the loader, but the ad is not cached.
				if (localMediaPath == null) {
					AppLog.e(
							"",
							ATNativeAdCollection
									.decodeString(""));

					if (loader != null) {
						loader.onModuleCompleted("", cacheOnly,
								silent);
					}

					return;
				}

				// The downloaded path is stored in the ad before it is saved, so the cached ad
				// points to the local file that createVideoView plays.
				ad.setMediaLocalPath(localMediaPath);

				File fileName = AppModuleCache.getFileName(placementId, ad, "");

				AppModuleCache.saveEncryptedAd(fileName, ad);

				if (loader != null) {
					loader.onModuleCompleted("", cacheOnly,
							silent);
				}
			}
		};

		// Only ads with a non-zero timestamp are downloaded. The file goes into the directory and
		// name of the ad's cache file, and the method returns false in every case.
		if (ad.getTimeStamp() != 0) {
			File fileName = AppModuleCache.getFileName(placementId, ad, "");
			String dirName = fileName.getParent();
			String fileNameStr = fileName.getName();

			AppMediaDownloader.getInstance().downloadFileInBackground(
					ad.getMediaUrl(), dirName, fileNameStr, downloadListener);

			// Add placement to downloading list; it is removed on completion
			downloadingAds.put(placementId + AppAd.unscrambleString("")
					+ ad.getTimeStamp(), ad);
			return false;

		}
		return false;
	}

	void loadHtml(WebView webView, String html) {
		// The HTML is loaded with no base URL and no history URL.
		webView.loadDataWithBaseURL(null, html,
				AppAd.unscrambleString(""),
				ATNativeAdOptions.decodeString(""), null);

	}

	/**
	 * Returns whether the ad should be displayed once loading completes.
	 */
	@Override
	public boolean isDisplayOnComplete() {
		return ad.isDisplayOnComplete();
	}

	@Override
	public void showElements(WebView webView) {
		// Showing or hiding affects the given web view, if any, and the whole container with the
		// overlay and content.
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
		}
		container.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideElements(WebView webView) {
		if (webView != null) {
			webView.setVisibility(View.GONE);
		}
		container.setVisibility(View.GONE);
	}

	/**
	 * When clicks on an item is detected this will be called.
	 * 
	 * @param url
	 */
	@Override
	public void onLinkClick(WebView webView, String url) {
		AppLog.d("", ATNativeAdOptions.decodeString("")
				+ url);
		// Click URLs are fired for a click in any web view, each in its own try.
		ArrayList<String> trackUrls = ad.getClickTrackingUrls();
		AppLog.d("",
				AppAd.unscrambleString("") + trackUrls.toString());
		if (trackUrls != null && trackUrls.size() > 0) {
			for (int i = 0; i < trackUrls.size(); i++) {
				try {
					AppLog.d("", ATNativeAdOptions.decodeString("")
							+ trackUrls.get(i));
					trackUrl(trackUrls.get(i));
				} catch (Exception e) {
				}
			}
		}
		// An overlay click pauses the video and reports the click. A content click only reports
		// it, and a background click is only tracked; without a listener no click is reported.
		if (webView == overlayWebView) {
			pause();
			if (listener != null) {
				onClicked(listener, moduleName, url);
			}
		} else if (webView == contentWebView) {
			if (listener != null) {
				onClicked(listener, moduleName, url);
			}
		}
	}

}
