/*
 * These Robolectric tests check the requests that the module loader, the native ad loader and URL
 * tracking send to a local TestServer, and the failures they report back. Each test gets a fresh
 * server and activity, and the API key is set in setUp. Listener callbacks fill a list or a
 * one-element array, and TestServer.waitUntil polls it before the test asserts. The server is
 * stopped after each test, and some tests stop it early to force a failure.
 */
package com.zalvebex.lb.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvebex.lb.TestServer;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.module.AppModuleControllerBase;
import com.zalvebex.lb.module.AppModuleLoader;
import com.zalvebex.lb.nativead.ATNativeAd;
import com.zalvebex.lb.nativead.ATNativeAdCollection;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.nativead.ATNativeListener;
import com.zalvebex.lb.track.AppTracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRequestTest {
	private TestServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppTracker.setApiKey("key1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds a loader whose listener records only the placements of failed modules in the given
	 * list and ignores every other callback.
	 */
	private AppModuleLoader loader(final List<String> failures) {
		AppModuleLoader loader = new AppModuleLoader();
		loader.setListener(new AppModuleListener() {
			public void onModuleLoaded(String placement) {}
			public void onModuleFailed(String placement, String description, boolean toCache) {
				failures.add(placement);
			}
			public void onModuleClicked(String placement) {}
			public void onModuleClosed(String placement) {}
			public void onMediaFinished(boolean success) {}
			public void onModuleCached(String placement) {}
		});
		return loader;
	}

	@Test
	public void moduleRequestCarriesApiKeyAndPlacement() {
		List<String> failures = new ArrayList<>();
		loader(failures).loadingModuleToCache(activity, "place1", "req", false);
		String request = server.awaitRequest("/appmodule");
		// Only the path and the first parameter have a fixed position, so each remaining query
		// parameter is checked with contains.
		assertTrue(request, request.startsWith("/appmodule?json=1&"));
		assertTrue(request, request.contains("apikey=key1") && request.contains("placementid=place1") && request.contains("request=req"));
	}

	@Test
	public void sessionOfAnAnswerIsSentBackOnLaterRequests() {
		server.answer("/appmodule", 200, "{'': {'': 'session1'}}");
		List<String> failures = new ArrayList<>();
		loader(failures).loadingModuleToCache(activity, "place3", null, false);
		// Waiting for the loader's failure callback makes sure the scripted answer has been
		// handled before sync sends its /install request.
		TestServer.waitUntil(() -> !failures.isEmpty());
		AppTracker.sync(activity);
		// Passes only if an /install request carries the session value taken from the earlier
		// /appmodule answer.
		server.awaitRequest("/install?", "session=session1");
	}

	@Test
	public void moduleRequestWithNoServerReportsFailure() {
		// With the server stopped before the request, the connection fails, and the loader must
		// still report the placement through onModuleFailed.
		server.stop();
		List<String> failures = new ArrayList<>();
		loader(failures).loadingModuleToCache(activity, "place2", null, false);
		TestServer.waitUntil(() -> !failures.isEmpty());
		assertEquals("place2", failures.get(0));
	}

	/**
	 * Scripts the /appmodule answer and loads native ads. It returns the error given to
	 * onAdsFailed, or "loaded" on success. The one-element array lets the anonymous listener write
	 * a result that the polling lambda can read.
	 */
	private String nativeFailure(int status, String body) {
		server.answer("/appmodule", status, body);
		String[] reason = new String[1];
		ATNativeAd.loadAds(activity, new ATNativeListener() {
			public void onAdsLoaded(ATNativeAdCollection ads) {
				reason[0] = "loaded";
			}
			public void onAdsFailed(String error) {
				reason[0] = error;
			}
			public void onAdClicked(ATNativeAd ad) {}
		}, new ATNativeAdOptions());
		TestServer.waitUntil(() -> reason[0] != null);
		return reason[0];
	}

	@Test
	public void nativeLoadFailuresAreNamed() {
		// Each call re-answers /appmodule on the same server. An HTTP 500 gives "network error",
		// an empty 200 body gives "no fill", and a 200 body that is not JSON gives "data error".
		assertEquals("network error", nativeFailure(500, "{}"));
		assertEquals("no fill", nativeFailure(200, ""));
		assertEquals("data error", nativeFailure(200, "not json"));
	}

	@Test
	public void trackUrlReachesTheServer() {
		// trackUrl is static and needs no loader or listener, so the test only checks that the URL
		// arrives.
		AppModuleControllerBase.trackUrl(server.url("/track?event=click"));
		server.awaitRequest("/track?event=click");
	}
}
