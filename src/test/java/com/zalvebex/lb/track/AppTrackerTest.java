/*
 * These Robolectric tests drive AppTracker's static entry points: session start, caching and
 * showing modules, native ads, deep links, and the auto receiver and service. setUp registers one
 * module listener that records loaded, failed and cached callbacks as strings in a shared list,
 * and tests assert on these entries by position. TestServer supplies scripted answers and records
 * each request. Most tests call startSession first so that a key is set and the cache root exists
 * before modules load.
 */
package com.zalvebex.lb.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.zalvebex.lb.TestServer;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.module.AppModuleCache;
import com.zalvebex.lb.nativead.ATNativeAd;
import com.zalvebex.lb.nativead.ATNativeAdCollection;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.nativead.ATNativeListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTrackerTest {
	private TestServer server;
	private Activity activity;
	/**
	 * Entries look like "failed <placement> <toCache>", so assertions check both the event and the
	 * cache flag.
	 */
	private final List<String> callbacks = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The listener is set statically, so each test's setUp replaces the previous test's
		// listener.
		AppTracker.setModuleListener(new AppModuleListener() {
			public void onModuleLoaded(String placement) {
				callbacks.add("loaded " + placement);
			}
			public void onModuleFailed(String placement, String description, boolean toCache) {
				callbacks.add("failed " + placement + " " + toCache);
			}
			public void onModuleClicked(String placement) {}
			public void onModuleClosed(String placement) {}
			public void onMediaFinished(boolean success) {}
			public void onModuleCached(String placement) {
				callbacks.add("cached " + placement);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void startSessionReadiesTheCacheAndSyncs() {
		AppTracker.startSession(activity, "key1", false);
		// startSession must create the cache root directory and send an /install request carrying
		// the key.
		assertTrue(new File(AppModuleCache.getCacheRoot()).isDirectory());
		server.awaitRequest("/install?", "apikey=key1");
	}

	@Test
	public void loadModuleToCacheParsesTheAdsAndDownloadsTheVideo() throws Exception {
		// These shared fields make up both valid entries: one adds HTML, and the other adds a
		// video whose media URL points at the test server.
		String ad = "positionX: 0, positionY: 0, closeTrackingUrls: [], clickTrackingUrls: [], fullScreen: 1";
		// the first entry lacks the ad's required fields, so it is skipped
		server.answer("/appmodule", 200, "{'': [{}, {" + ad + ", html: '<p>ad</p>'}, {" + ad
				+ ", video: {mediaUrl: '" + server.url("/video.mp4") + "'}}]}");
		server.answer("/video.mp4", 200, "video bytes");
		AppTracker.startSession(activity, "key2", false);
		AppTracker.loadModuleToCache(activity, "cacheplace", null, false);
		server.awaitRequest("/appmodule?", "apikey=key2", "placementid=cacheplace");
		// the code reports each stored ad through onModuleCompleted, whose blank status names a failure
		TestServer.waitUntil(() -> callbacks.size() == 2);
		assertEquals("failed cacheplace true", callbacks.get(1));
		// The downloaded video lands under the cache root with a name starting with the placement.
		// Exactly one such file holds the served bytes.
		File[] media = new File(AppModuleCache.getCacheRoot()).listFiles((dir, name) -> name.startsWith("cacheplace"));
		assertEquals(1, media.length);
		assertEquals("video bytes", new String(Files.readAllBytes(media[0].toPath()), "UTF-8"));
	}

	@Test
	public void loadModuleWithNothingCachedFails() {
		AppTracker.startSession(activity, "key3", false);
		// With nothing cached, loadModule reports failure with toCache false before returning, so
		// callbacks is read without waiting.
		AppTracker.loadModule(activity, "showplace");
		assertEquals("failed showplace false", callbacks.get(0));
	}

	@Test
	public void loadModuleWithoutNetworkFailsAndSendsNothing() {
		AppModuleCache.init(activity);
		// Setting the active network to null makes the connectivity check fail, so loadModule must
		// fail at once and the server must record zero requests.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppTracker.loadModule(activity, "offline");
		assertEquals("failed offline false", callbacks.get(0));
		assertEquals(0, server.requests().size());
	}

	@Test
	public void nativeAdsLoadTrackAndClick() {
		// The first ad carries a click URL, impression, click tracking and video start URLs. The
		// second carries only a title and an impression URL.
		server.answer("/appmodule", 200, "{'': [{textTitle: 'First', clickUrl: 'http://shop.example/1', impressionUrls: ['"
				+ server.url("/imp/1") + "'], clickTrackingUrls: ['" + server.url("/click/1") + "'], mediaType: 'Video', video: {mediaStartUrls: ['"
				+ server.url("/start/1") + "']}}, {textTitle: 'Second', impressionUrls: ['" + server.url("/imp/2") + "']}]}");
		List<Object> events = new ArrayList<>();
		ATNativeListener listener = new ATNativeListener() {
			public void onAdsLoaded(ATNativeAdCollection ads) {
				events.add(ads);
			}
			public void onAdsFailed(String reason) {
				events.add(reason);
			}
			public void onAdClicked(ATNativeAd ad) {
				events.add(ad);
			}
		};
		ATNativeAdOptions options = new ATNativeAdOptions();
		options.setSid("s1");
		AppTracker.loadNativeAds(activity, listener, options);
		// Only sid is set on the options, yet the request must also carry width=120, height=120
		// and type=Image.
		server.awaitRequest("/appmodule?", "width=120", "height=120", "type=Image", "sid=s1");
		TestServer.waitUntil(() -> !events.isEmpty());
		ATNativeAdCollection ads = (ATNativeAdCollection) events.get(0);
		assertEquals("First", ads.getAds().get(0).getTitle());
		assertEquals("Second", ads.getAds().get(1).getTitle());

		// doAllImpressions must hit the impression URL of every ad in the collection.
		ads.doAllImpressions();
		server.awaitRequest("/imp/1");
		server.awaitRequest("/imp/2");
		ATNativeAd first = ads.getAds().get(0);
		// A click sends the click tracking URL, starts an activity for the click URL, and passes
		// the ad to onAdClicked as the second event.
		first.doClick(activity);
		server.awaitRequest("/click/1");
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("http://shop.example/1", browser.getDataString());
		assertEquals(first, events.get(1));
		// ATNativeAdTrackStart fires the ad's video start URLs.
		first.doTrackEvent(ATNativeAd.ATNativeAdTrackStart);
		server.awaitRequest("/start/1");

		// An empty list in the answer makes the second load fail with "no fill" as the third
		// event.
		server.answer("/appmodule", 200, "{'': []}");
		AppTracker.loadNativeAds(activity, listener, options);
		TestServer.waitUntil(() -> events.size() == 3);
		assertEquals("no fill", events.get(2));
	}

	@Test
	public void deepLinksThatResolveAreOpened() {
		Intent link = new Intent("", Uri.parse("myapp://open"));
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "my.app";
		app.activityInfo.name = "my.app.Open";
		// Registering resolve info makes the package manager resolve the link intent, so the link
		// counts as openable.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(link, app);
		server.answer("/appmodule", 200, "{'': [{'': 'myapp://open'}]}");
		// With a null listener, the test can only observe the deep link through the activity that
		// the loader starts itself.
		AppTracker.loadNativeAds(activity, null, new ATNativeAdOptions());
		server.awaitRequest("/appmodule?");
		TestServer.waitUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		assertEquals("myapp://open", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

		AppTracker.startSession(activity, "key8", false);
		// The same answer, loaded through the module cache path, must also open the link.
		AppTracker.loadModuleToCache(activity, "deeplink", null, false);
		TestServer.waitUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		assertEquals("myapp://open", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void autoReceiverStartsTheServiceThatSetsTheKeyAndSyncs() {
		new AppAutoReceiver().onReceive(activity, new Intent().putExtra("", "key7"));
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AppAutoService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the test builds the service from the
		// recorded intent and runs startCommand, which must set the key from the extra and sync.
		Robolectric.buildService(AppAutoService.class, started).create().startCommand(0, 1);
		assertEquals("key7", AppTracker.getApiKey());
		server.awaitRequest("/install?", "apikey=key7");
	}
}
