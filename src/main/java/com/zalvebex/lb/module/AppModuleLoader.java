package com.zalvebex.lb.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.listener.AppListener;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.listener.AppModuleLoaderListener;
import com.zalvebex.lb.nativead.ATNativeAdCollection;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.re.AppWakeLock;
import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.track.AppTracker;
import com.zalvebex.lb.util.AppConstants;
import com.zalvebex.lb.util.AppFileEncryption;
import com.zalvebex.lb.util.AppLog;
import com.zalvebex.lb.util.AppMediaDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleLoader implements AppModuleLoaderListener{

	private AppModuleControllerBase controller;
	private final boolean verbose = false;
	private String placementId;
	private AppModuleListener listener;
	private List<AppAd> ads;
	private Context context;
	private static boolean loadAllowed = true;
	private int delaySeconds = 0;
	private Handler handler = new Handler();
	private static boolean moduleVisible = false;
	
	private static HashMap<String,String> pendingRequests = new HashMap<String, String>();
	private void ensureResources(final boolean cacheOnly, final boolean silent)
	{
		if (ads != null && ads.size() > 0) {
			
			final AppAd first = ads.get(0);
			if (!AppModuleCache.isResourceUrlUpdated(context, first.getResourceUrl()) && AppModuleCache.isResourceAvailable()) {
				// Resources are up to date
				processAds(cacheOnly, silent);
			}
			else {
				AppMediaDownloader.getInstance().downloadFileInBackground(first.getResourceUrl(), AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME, new AppMediaDownloader.AppMediaDownloaderListener() {
					
					@Override
					public void onCompleted(String result) {
						if (result != null) {
							boolean unzipped = AppModuleCache.unpackZip(AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME);
							if (unzipped && AppModuleCache.isResourceAvailable()) {
								AppModuleCache.updateResourceHash(context, first.getResourceUrl());
							}
							processAds(cacheOnly, silent);
						}
						else {
							processAds(cacheOnly, silent);
						}
					}
				});
				
			}
		}
		
	}
	public static void openExternalURL(Context context, String url){
		
		AppLog.d("",ATNativeAdCollection.decodeString("") + url);
		if(url != null){
			Intent browserIntent = new Intent(ATNativeAdOptions.decodeString(""), Uri.parse(url));
			int flags = Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
			browserIntent.addFlags(flags);
			flags = Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
			browserIntent.addFlags(flags);
			
			context.startActivity(browserIntent);
		}
	}
	
	@Override
	public void onModuleDisplayed(boolean visible) {
		moduleVisible = visible;		
	}
	
	private static boolean tryOpenDeepLink(Context context, String deepLink, String trackUrl){
	
		AppLog.i("",ATNativeAdCollection.decodeString("")+deepLink);
		if(deepLink != null && !deepLink.isEmpty() && deepLink.length() > 0){
			//check if user has this application
			PackageManager manager = context.getPackageManager();
			Intent intent = new Intent(ATNativeAdOptions.decodeString(""));
			intent.setData(Uri.parse(deepLink));
			List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
			AppLog.i("",ATNativeAdCollection.decodeString("")+infos);
			if(infos.size() > 0){
				AppLog.d("",ATNativeAdOptions.decodeString("")+ deepLink + ATNativeAdCollection.decodeString(""));						
				// tracking
				try{
					if(trackUrl != null && !trackUrl.isEmpty() && trackUrl.length() > 0){
						AppLog.d("",ATNativeAdOptions.decodeString("")+ trackUrl);
						AppRequest.AppTrackTask task = new AppRequest.AppTrackTask();
						AppRequest.launchTask(task, new String[]{trackUrl});
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				catch(Exception exception){
					AppLog.e("",ATNativeAdCollection.decodeString("")+exception.getMessage());
				}
				
				return true;
			}
		}
		return false;
	}
	
	private void processAds(final boolean cacheOnly, final boolean silent)
	{
		
		if (!AppModuleCache.isResourceAvailable()) {
			
			onFailed(listener, placementId, "", cacheOnly, silent);
			return;
		}
		boolean placementDownloading = AppVideoModuleController.isPlacementDownloading(placementId);
		if (!cacheOnly) {
			boolean hasNotVideoAds = false;
			for(AppAd ad : ads) {
				if (ad.getCache() == AppAd.CACHE_DISPLAY_ONLY && !ad.isVideo()) {
					hasNotVideoAds = true;
					loadController(ad, cacheOnly, silent);
					break;
				}
			}
			for (AppAd ad : ads) {
				if (ad.getCache() == AppAd.CACHE_DISPLAY_ONLY) {
			    } else if (ad.getCache() == AppAd.CACHE_CACHE_ONLY || hasNotVideoAds) {
					cacheAd(ad, placementDownloading, cacheOnly, silent);
			    } else if (!ad.isVideo()) {
					hasNotVideoAds = true;
					loadController(ad, cacheOnly, silent);
			    } else {
					cacheAd(ad, placementDownloading, cacheOnly, silent);
			    }
			}
			if (!hasNotVideoAds) {
				onModuleCompleted("", cacheOnly, silent);
			}
			return;
			
		}
		
		boolean hasNotVideoAds = false;
		for (AppAd ad : ads) {
			if(!ad.isVideo()) {
				hasNotVideoAds = true;
			}
			ad.setCache(AppAd.CACHE_CACHE_ONLY);
			cacheAd(ad, placementDownloading, cacheOnly, silent);
		}
		
		if(hasNotVideoAds) {
			
			onModuleCompleted("", cacheOnly, silent);
		}
		else if (delaySeconds != 0) {
			
			handler.postDelayed(new Runnable() {			
				@Override
				public void run() {
					onModuleCompleted("", cacheOnly, silent);					
				}
			}, delaySeconds * 1000);
		}
		
	}
	
	public AppModuleLoader(){
		
	}
	private AppModuleControllerBase createController(AppAd ad)
	{
		AppModuleControllerBase controller;			
		if(ad.isVideo()){
			controller = new AppVideoModuleController(context, this);
		}else{
			controller = new AppModuleController(context, this);
		}
		return controller;
	}
	public void loadingModule(Context context, String placementId, String request){
		startLoading(context, placementId, false, request, false);	
	}
	private Rect getScreenRect()
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final int screenWidth = metrics.widthPixels;
		final int screenHeight = metrics.heightPixels;
		
		return new Rect(0, 0, screenWidth, screenHeight);
	}
	private String readAssetJson(boolean isIn)
	{
		StringBuilder jsonBuilder = new StringBuilder();
		InputStream iStream = null; 	
		try {
			if(!isIn)	
			{		
				iStream = context.getAssets().open(ATNativeAdOptions.decodeString(""));	
			}
			else
			{	  	
				iStream = context.getAssets().open(ATNativeAdCollection.decodeString(""));
			}
		}
		catch (IOException e) {		 
			return null;		
		}

		String mLine;
		BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
		try {
			while ((mLine = reader.readLine()) != null) {
				jsonBuilder.append(mLine);
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}
		return jsonBuilder.toString();
	}
	public void resume(){
		if(controller != null){
			controller.resume();
		}
	}
	private List<AppAd> parseResponse(JSONObject json){
		
		if(json.has(ATNativeAdOptions.decodeString(""))){
			try{
				JSONObject inApp = json.getJSONObject(ATNativeAdCollection.decodeString(""));
				String toastMessage =  inApp.getString(ATNativeAdOptions.decodeString(""));
				
				if (toastMessage!=null ) {
					AppLog.ui(toastMessage);
				}

			}
			catch(Exception exception){
			}
		}
		
		String tag = "";
		AppLog.i(tag,ATNativeAdCollection.decodeString(""));
		
		//check deep link (first element only)
		if(json.has(ATNativeAdOptions.decodeString(""))){
			try{
				JSONArray deepJson = json.getJSONArray(ATNativeAdCollection.decodeString(""));
				JSONObject element = deepJson.getJSONObject(0);
				String deepLink =  element.getString(ATNativeAdOptions.decodeString(""));
				AppLog.i(tag,ATNativeAdCollection.decodeString("")+deepLink);
				
				if(deepLink != null && !deepLink.isEmpty() && deepLink.length() > 0){
					//check if user has this application
					PackageManager manager = context.getPackageManager();
					Intent intent = new Intent(ATNativeAdOptions.decodeString(""));
					intent.setData(Uri.parse(deepLink));
					List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
					
					AppLog.i(tag,ATNativeAdCollection.decodeString("")+infos);
					if(infos.size() > 0){
						AppLog.d(tag,ATNativeAdOptions.decodeString("")+ deepLink + ATNativeAdCollection.decodeString(""));						
						// tracking
						try{
							String urlTracking = element.getString(ATNativeAdOptions.decodeString(""));
							if(urlTracking != null && !urlTracking.isEmpty() && urlTracking.length() > 0){
								AppLog.d(tag,ATNativeAdCollection.decodeString("")+ urlTracking);
								AppRequest.AppTrackTask task = new AppRequest.AppTrackTask();
								AppRequest.launchTask(task, new String[]{urlTracking});
							}
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
						catch(Exception exception){
							AppLog.e(tag,ATNativeAdOptions.decodeString("")+exception.getMessage());
						}
						
						return new ArrayList<AppAd>();
					}							
				}
			}
			catch(Exception exception){
			
			}
		}
		
		if(json.has(ATNativeAdCollection.decodeString(""))){
			//Track
			if(json.has(ATNativeAdOptions.decodeString(""))){
				try{
					JSONObject jsonObject = json.getJSONObject(ATNativeAdCollection.decodeString(""));
					String trackData =  jsonObject.getString(ATNativeAdOptions.decodeString(""));					
					if(trackData != null){
						AppTracker.setSessionStore(trackData);						
					}
				}
				catch(Exception exception){
					AppLog.e(tag,ATNativeAdCollection.decodeString("")+exception);
				}
			}
			
			//Urls
			if(json.has(ATNativeAdOptions.decodeString(""))){
				try{
					JSONArray urls = json.getJSONArray(ATNativeAdCollection.decodeString(""));
					for(int index = 0; index < urls.length(); index ++){
						JSONObject element  = urls.getJSONObject(index);
						String deepLink = element.getString(ATNativeAdOptions.decodeString(""));
						String trackingUrl = element.getString(ATNativeAdCollection.decodeString(""));
						tryOpenDeepLink(context, deepLink, trackingUrl);
					}
				}
				catch(Exception exception){}
			}
			
			return parseAdList(json);			
		}
		
		return parseSingleAd(json);
	}
	public void pause(){
		if(controller != null){
			controller.pause();
		}
	}
	static  long lastTimeStamp = 0;
	private void cacheAd(AppAd ad, boolean placementDownloading, boolean cacheOnly, boolean silent)
	{
		long timeStamp = (ad.getTimeStamp() == 0) ? System.currentTimeMillis() : ad.getTimeStamp();
		if (lastTimeStamp == timeStamp) {
			
			timeStamp += 1;
		}

		lastTimeStamp = timeStamp;
		ad.setTimeStamp(timeStamp);
		if (ad.isVideo()) {
			
			if(!placementDownloading){
				if (AppModuleCache.isVideoDownloaded(ad)) {
				
				File videoFile = AppModuleCache.getFileName(placementId, ad, "");
				AppModuleCache.saveEncryptedAd(videoFile, ad);
				onModuleCompleted("", cacheOnly, silent);
			}
			else {
				//download video
				AppVideoModuleController.loadVideoFile(ad, placementId, this, cacheOnly, silent);
			}
			}
			
		} else {
			File image = AppModuleCache.getFileName(placementId, ad, "");
			AppModuleCache.saveEncryptedAd(image, ad);
		}
		
	}
	public static boolean isModuleVisible() {
		return moduleVisible;
	}
	public void destroyModule()
	{		
		if (controller != null) {
			controller.destroyModule();
		}
	}
	public String getContentFromResponse(List<String> data) {
		return data.get(0);
	}
	private List<AppAd> parseAdList(JSONObject json)
	{	
		ATNativeAdOptions.decodeString("");
		String tag = "";
		Rect screenRect = getScreenRect();
		int height = screenRect.height();
		int width = screenRect.width();
		AppAd ad;
		List<AppAd> list = new ArrayList<AppAd>();
		try {

			JSONArray jsonArray;
			if (json.has(ATNativeAdCollection.decodeString(""))) {				
				try {
					delaySeconds = json.getInt(ATNativeAdOptions.decodeString(""));
				} catch (JSONException e) {				
					AppLog.e(tag,ATNativeAdCollection.decodeString("")+e);
				}
				jsonArray = json.getJSONArray(ATNativeAdOptions.decodeString(""));
			}
			else {
				jsonArray = json.getJSONArray(ATNativeAdOptions.decodeString(""));
			}

			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {				
				ad = AppAd.createWithJsonData(jsonArray.getJSONObject(i));
				AppLog.d(tag,ATNativeAdCollection.decodeString("")+ad);
				if (ad != null) {
					if (ad.getHeight() == 0) {
						ad.setHeight(height);
					}
					if (ad.getWidth() == 0) {
						ad.setWidth(width);
					}
				}
				if (ad != null) {
					list.add(ad);
				}
			}

		}
		catch (JSONException e) {
			AppLog.e(tag,ATNativeAdOptions.decodeString(""));
			return null;		

		}
		return list;
	}
	public void setListener(AppModuleListener list)
	{
		listener = list;
	}

	@Override
	public void onModuleCompleted(String message, boolean cacheOnly, boolean silent)
	{
		if (message.equals("") || message.equals("")) {
			onFailed(listener, placementId, message, cacheOnly, silent);
			return;
		}


		if(message.equals("")){
			if ( cacheOnly ) {
				AppModuleControllerBase.onCached(listener, placementId, silent);
		    }
		    return;
		}


		if (message.equals("")) {
			AppLog.e("",ATNativeAdCollection.decodeString(""));
			onFailed(listener, placementId, "", cacheOnly, silent);
			return;
		}

		if (!cacheOnly) {
			loadAllowed = true;
		}
	    
	}

	private void startLoading(Context context, final String placementId, final boolean toCache, String request, final boolean silent)
	{	
		String tag = "";
		this.context = context;
		this.placementId = placementId;
		if (!toCache) {
			if (loadAllowed)
			{	AppLog.w(tag,ATNativeAdOptions.decodeString(""));
				loadAllowed = false;
			}else{
				AppLog.w(tag,ATNativeAdOptions.decodeString(""));
				AppLog.uw(ATNativeAdCollection.decodeString(""));
				return;
			}
		}

		//remove pending callbacks
		handler.removeCallbacksAndMessages(null);

		
		if (!AppTracker.isInternetAvailable(this.context)) {
			AppLog.ue(ATNativeAdCollection.decodeString(""));
			onFailed(listener, placementId, "", toCache, silent);
			return;
		}

		AppAd ad = AppModuleCache.getAvailableAdFromCache(placementId);
		if (ad != null) {		
			loadController(ad, toCache, silent);
			return;
		}

		if (!toCache) {
			AppLog.uw(ATNativeAdOptions.decodeString("")+placementId+ATNativeAdCollection.decodeString(""));
			onFailed(listener, placementId, "", toCache, silent);
			return;
		}	

		if (pendingRequests.get(placementId) != null || AppVideoModuleController.isPlacementDownloading(placementId)) {
			AppLog.uw(ATNativeAdOptions.decodeString(""));
			return;
		}
		else {
			pendingRequests.put(placementId, placementId);
		}
		

		//run server sync
		AppRequest.requestModule(this.context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), placementId, toCache, request, new AppListener(){

			@Override
			public void onServerSync(ArrayList<String> responses) {
					
				// general on server sync processing
				if(responses != null){
					String content = getContentFromResponse(responses);
					if(content.length() > 0){
						
						try{
							
							JSONObject jsonObject = new JSONObject(content) ;
							ads = parseResponse(jsonObject);

							if(ads == null)
							{					
								onFailed(listener, placementId, "", toCache, silent);
							}
							else if (ads.size() == 0)
							{							
								onFailed(listener, placementId, "", toCache, silent);
							}
							else
							{		
								ensureResources(toCache, silent);
							}
						}
						catch(Exception exception){

							AppLog.e("",AppWakeLock.decodeString("")+exception.getMessage());
							AppLog.printStackTrace("",exception);
							onFailed(listener, placementId, "", toCache, silent);
						}						

					}
					else{
						AppLog.e("",BuildConfig.decode(""));
						
						onFailed(listener, placementId, "", toCache, silent);
					}

				}
				else{
						AppLog.e("",AppWakeLock.decodeString(""));
					AppLog.ue(BuildConfig.decode(""));
					onFailed(listener, placementId, "", toCache, silent);
				}
				if (pendingRequests.get(placementId) != null) {
					pendingRequests.remove(placementId);
				}
			}				  
		});
	}
	private boolean loadController(AppAd ad, boolean onlyToCache, boolean silent) {
		String tag = "";
		if (ad == null) {
			AppLog.e(tag,ATNativeAdCollection.decodeString(""));
			return false;
		}

		if (onlyToCache) {
			AppModuleControllerBase.onCached(listener, placementId, silent);
		}
		else {
			controller = createController(ad);
			controller.setModuleToCacheRequest(onlyToCache);
			if (listener != null) {
				controller.setListener(listener);
			}			
			controller.loadingModule(context, placementId, ad);

			// give up if the module has not loaded within 10 seconds
			handler.postDelayed(new Runnable() {			
				@Override
				public void run() {
						AppLog.i("",AppFileEncryption.decodeString("")+controller.isModuleLoaded());
					if (!controller.isModuleLoaded()) {
						if (!controller.isModuleFailed()) {						
							controller.onAppModuleFailed("");
						}
						controller.destroyModule();
					}				
				}
			}, AppConstants.TIMEOUT_MODULE_LOAD);
		}
		return true;
	}
	public void loadingModuleToCache(Context context, String placementId, String request, boolean silent)
	{
		startLoading(context, placementId, true, request, silent);
	}
	private List<AppAd> parseSingleAd(JSONObject json)
	{
		JSONObject jsonObject = null;
		String tag = "";
		String content = null;
		Rect screenRect = getScreenRect();
		int height = screenRect.height();
		int width = screenRect.width();
		try{

			jsonObject = json.getJSONObject("");

		}catch (Exception e) {
			AppLog.e(tag,ATNativeAdOptions.decodeString("")+e);
		}

		try {
			AppLog.d(tag,ATNativeAdCollection.decodeString("")+json.toString());
			content = (String) json.get("");
		}
		catch(Exception e){
			AppLog.e(tag ,ATNativeAdOptions.decodeString(""));
		}

		AppAd ad;

		List<AppAd> list = new ArrayList<AppAd>();
		ad =  AppAd.createWithJsonData(jsonObject);
		if (ad != null) {
			if (ad.getHeight() == 0) {
				ad.setHeight(height);
			}
			if (ad.getWidth() == 0) {
				ad.setWidth(width);
			}
			ad.setHtml(content);
		}

		if(ad != null){
			list.add(ad);
		}

		return list;
	}
    public static void onFailed(AppModuleListener callingListener, String placementId, String error, boolean onlyToCache, boolean silent) {

		if (!onlyToCache) {
			loadAllowed = true;
	    }
	    if (onlyToCache) {
			AppLog.ui(ATNativeAdCollection.decodeString("") + placementId + ATNativeAdOptions.decodeString("") + error);
	    }
	    else {
			AppLog.ui(ATNativeAdCollection.decodeString("")+ placementId + ATNativeAdOptions.decodeString("")  + error);
	    }
	    if (callingListener != null && !silent) {
			callingListener.onModuleFailed(placementId, error, onlyToCache);
	    }
    }
}
