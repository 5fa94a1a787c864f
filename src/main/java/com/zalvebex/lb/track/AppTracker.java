/*
 * Holds the SDK's session state in static fields and turns public calls into work for the loaders,
 * the cache and AppRequest. startSession has to come first: it stores the api key and auto-cache
 * flag, readies AppModuleCache, then syncs, and the sync reads the key just stored. Each module
 * load builds a fresh AppModuleLoader that gets whatever module listener is set at that moment.
 * The session string kept here is added by AppRequest to every query as "session".
 */
package com.zalvebex.lb.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.module.AppModuleCache;
import com.zalvebex.lb.module.AppModuleLoader;
import com.zalvebex.lb.nativead.ATNativeAd;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.nativead.ATNativeListener;
import com.zalvebex.lb.request.AppRequest;

/**
 * The SDK's public entry: starts the session and loads modules and native ads.
 */
public class AppTracker {

	/**
	 * Set by startSession or setApiKey and read by sync; while null, AppRequest leaves apikey out
	 * of the query, since null params are skipped.
	 */
	private static String apiKey;
	private static boolean autoCache;
	/**
	 * While null, queries carry no session parameter.
	 */
	private static String sessionStore;
	private static AppModuleListener moduleListener;
	private static ATNativeListener nativeListener;

	/**
	 * Keeps the api key, readies the cache and syncs with the server.
	 */
	public static void startSession(Context context, String apiKey, boolean autoCache) {
		AppTracker.apiKey = apiKey;
		AppTracker.autoCache = autoCache;
		AppModuleCache.init(context);
		// Runs after apiKey is assigned above, because sync reads that static field.
		sync(context);
	}

	/**
	 * Sends the api key and the session data to the server's install address.
	 */
	public static void sync(Context context) {
		// With no listener the server's answer is dropped, and the null placement and request are
		// left out of the query.
		AppRequest.requestModule(context, AppRequest.TYPE.INSTALL, null, apiKey, null, false, null, null);
	}

	public static void setModuleListener(AppModuleListener listener) {
		moduleListener = listener;
	}

	public static void loadModule(Context context, String placementId) {
		// A new loader per call, so a listener set later does not reach loads already started.
		AppModuleLoader loader = new AppModuleLoader();
		loader.setListener(moduleListener);
		loader.loadingModule(context, placementId, null);
	}

	public static void loadModuleToCache(Context context, String placementId, String request, boolean silent) {
		AppModuleLoader loader = new AppModuleLoader();
		loader.setListener(moduleListener);
		loader.loadingModuleToCache(context, placementId, request, silent);
	}

	public static void loadNativeAds(Context context, ATNativeListener listener, ATNativeAdOptions options) {
		// Kept so getNativeListener returns the listener of the latest call.
		nativeListener = listener;
		ATNativeAd.loadAds(context, listener, options);
	}

	public static boolean autoCacheEnabled() {
		return autoCache;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static void setApiKey(String key) {
		apiKey = key;
	}

	public static ATNativeListener getNativeListener() {
		return nativeListener;
	}

	public static void setSessionStore(String session) {
		sessionStore = session;
	}

	public static String getSessionStore() {
		return sessionStore;
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// False both when there is no active network and when it is not connected.
		return network != null && network.isConnected();
	}
}
