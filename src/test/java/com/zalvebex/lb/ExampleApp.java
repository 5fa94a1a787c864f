/*
 * Drives the SDK end to end under Robolectric against the server named by the system property,
 * printing every callback and collecting it in answers. The steps run in order: start the session,
 * cache a placement, load it, then load native ads and send their impressions. Each step waits
 * through TestServer.idleUntil, which runs the main looper so that AsyncTask results and posted
 * work arrive. A missing answer only prints a line, so the run goes on to the next step instead of
 * failing.
 */
package com.zalvebex.lb;

import android.app.Activity;
import android.os.AsyncTask;

import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.nativead.ATNativeAd;
import com.zalvebex.lb.nativead.ATNativeAdCollection;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.nativead.ATNativeListener;
import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.track.AppTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example app's part, with Robolectric as the Android host (not part of the test suite). With the ad server
 * stand-in of stubs/ad-server started: mvn -B test -Dtest=ExampleApp -Dcom.zalvebex.lb.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	/**
	 * Callback texts in arrival order; await compares its size, so each count passed to await is a
	 * running total across the steps.
	 */
	private final List<String> answers = new ArrayList<>();

	private void answer(String text) {
		System.out.println("example: " + text);
		answers.add(text);
	}

	/**
	 * Returns after the ten-second timeout as well, so the next step still runs.
	 */
	private void await(int count, String step) {
		if (!TestServer.idleUntil(() -> answers.size() >= count)) {
			System.out.println("example: no answer to " + step + " within 10 s");
		}
	}

	@Test
	public void run() {
		// When the property is unset, TYPE.getUrl builds the address from AppConstants instead.
		System.out.println("example: ad server " + System.getProperty(AppRequest.SERVER_PROPERTY));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppTracker.setModuleListener(new AppModuleListener() {
			public void onModuleLoaded(String placement) {
				answer("onModuleLoaded " + placement);
			}
			public void onModuleFailed(String placement, String description, boolean toCache) {
				answer("onModuleFailed " + placement + " '" + description + "' " + toCache);
			}
			public void onModuleClicked(String placement) {
				answer("onModuleClicked " + placement);
			}
			public void onModuleClosed(String placement) {
				answer("onModuleClosed " + placement);
			}
			public void onMediaFinished(boolean success) {
				answer("onMediaFinished " + success);
			}
			public void onModuleCached(String placement) {
				answer("onModuleCached " + placement);
			}
		});
		// Auto-cache is off; this sends the install sync before any load.
		AppTracker.startSession(activity, "example-api-key", false);

		// answered once when the ads are parsed and once more when the video has downloaded
		AppTracker.loadModuleToCache(activity, "example", null, false);
		await(2, "loadModuleToCache");
		AppTracker.loadModule(activity, "example");
		// One more answer, making three in total.
		await(3, "loadModule");

		// One-element array so the anonymous listener can hand the collection back to this method.
		final ATNativeAdCollection[] loaded = new ATNativeAdCollection[1];
		AppTracker.loadNativeAds(activity, new ATNativeListener() {
			public void onAdsLoaded(ATNativeAdCollection adCollection) {
				loaded[0] = adCollection;
				for (ATNativeAd ad : adCollection.getAds()) {
					answer("onAdsLoaded: " + ad.getTitle());
				}
			}
			public void onAdsFailed(String reason) {
				answer("onAdsFailed " + reason);
			}
			public void onAdClicked(ATNativeAd ad) {
				answer("onAdClicked " + ad.getTitle());
			}
		}, new ATNativeAdOptions());
		// onAdsLoaded adds one answer per ad, so a collection of several ads passes this count at
		// once.
		await(4, "loadNativeAds");
		if (loaded[0] != null) {
			loaded[0].doAllImpressions();
			// AppRequest.launchTask runs its tasks on this executor, and its counters show when
			// all tasks queued on it have finished.
			ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// The result is ignored, so the line below prints even after a timeout.
			TestServer.idleUntil(() -> requests.getCompletedTaskCount() == requests.getTaskCount());
			System.out.println("example: impressions sent");
		}
	}
}
