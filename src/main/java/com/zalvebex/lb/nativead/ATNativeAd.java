package com.zalvebex.lb.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalvebex.lb.advert.AppJSInterface;
import com.zalvebex.lb.listener.AppListener;
import com.zalvebex.lb.module.AppAd;
import com.zalvebex.lb.module.AppModuleLoader;
import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.track.AppTracker;
import com.zalvebex.lb.util.AppConstants;
import com.zalvebex.lb.util.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zalvebex.lb.module.AppAd.jsonArrayToArrayList;

public class ATNativeAd
{
	String title;
	String description;
	String callToAction;
	String mediaType;
	int duration;
	String imageUrlLandscape;
	String imageUrlPortrait;
	public String getImageUrlPortrait() {
		return imageUrlPortrait;
	}
	List<String> startUrls,progress25Urls,progress50Urls,progress75Urls,endUrls;
	List<String> muteUrls,unmuteUrls,pauseUrls,resumeUrls,replayUrls,fullscreenUrls,exitFullscreenUrls,acceptInvitationUrls,skipUrls;
	String mediaUrl;
	String iconUrl;
	String clickUrl;
	String marketplaceAppId;
	List<String> clickTrackingUrls;
	List<String> impressionUrls;
	static final String keyDuration = "duration";
	static final String keyVideo = "video";
	static final String keyImpressionUrls = "impressionUrls";
	static final String keyClickTrackingUrls = "clickTrackingUrls";
	static final String keyClickUrl = "clickUrl";
	static final String keyMarketplaceAppId = "marketplaceAppId";
	static final String keyIconUrl = "iconUrl";
	static final String keyMediaUrl = "mediaUrl";
	static final String keyMediaType = "mediaType";
	static final String keyImageUrlLandscape = "imageUrlLandscape";
	static final String keyImageUrlPortrait = "imageUrlPortrait";
	static final String keyTextTitle = "textTitle";
	static final String keyTextDescription = "textDescription";
	static final String keyTextCallToAction = "textCallToAction";
	
	static final String keyMediaStartUrls = "mediaStartUrls";
	static final String keyMediaProgress25Urls = "mediaProgress25Urls";
	static final String keyMediaProgress50Urls = "mediaProgress50Urls";
	static final String keyMediaProgress75Urls = "mediaProgress75Urls";
	static final String keyMediaEndUrls = "mediaEndUrls";
	static final String keyMediaMuteUrls = "mediaMuteUrls";
	static final String keyMediaUnmuteUrls = "mediaUnmuteUrls";
	static final String keyMediaPauseUrls = "mediaPauseUrls";
	static final String keyMediaResumeUrls = "mediaResumeUrls";
	static final String keyMediaReplayUrls = "mediaReplayUrls";
	static final String keyMediaFullscreenUrls = "mediaFullscreenUrls";
	static final String keyMediaExitFullscreenUrls = "mediaExitFullscreenUrls";
	static final String keyMediaAcceptInvitationUrls = "mediaAcceptInvitationUrls";
	static final String keyMediaSkipUrls = "mediaSkipUrls";
	public static int ATNativeAdTrackStart = 0;
	public static int ATNativeAdTrackProgress25 = 1;
	public static int ATNativeAdTrackProgress50 = 2;
	public static int ATNativeAdTrackProgress75 = 3;
	public static int ATNativeAdTrackEnd = 4;
	public static int ATNativeAdTrackMute = 5;
	public static int ATNativeAdTrackUnmute = 6;
	public static int ATNativeAdTrackPause = 7;
	public static int ATNativeAdTrackResume = 8;
	public static int ATNativeAdTrackReplay = 9;
	public static int ATNativeAdTrackFullscreen = 10;
	public static int ATNativeAdTrackExitFullscreen = 11;
	public static int ATNativeAdTrackAcceptInvitation = 12;
	public static int ATNativeAdTrackSkip = 13;

	public String getMediaType()
	{
		return mediaType;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public String getImageUrlLandscape()
	{
		return imageUrlLandscape;
	}
	
	public String getMediaUrl()
	{
		return mediaUrl;
	}
	
	public String getIconUrl()
	{
		return iconUrl;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getCallToAction()
	{
		return callToAction;
	}
	
	public List<String> getClickTrackingUrls()
	{
		return clickTrackingUrls;
	}
	
	public void doClick(Context context)
	{
		fireTrackUrls(clickTrackingUrls);
		AppModuleLoader.openExternalURL(context, clickUrl);
		onAdClicked(AppTracker.getNativeListener(),this);
	}
	
	public void doTrackEvent(int videoEvent)
	{
		if (videoEvent == ATNativeAdTrackStart)
		{
			fireTrackUrls(startUrls);
		}else if (videoEvent == ATNativeAdTrackProgress25)
		{
			fireTrackUrls(progress25Urls);
		}else if (videoEvent == ATNativeAdTrackProgress50)
		{
			fireTrackUrls(progress50Urls);
		}else if (videoEvent == ATNativeAdTrackProgress75)
		{
			fireTrackUrls(progress75Urls);
		}else if (videoEvent == ATNativeAdTrackEnd)
		{
			fireTrackUrls(endUrls);
		}else if (videoEvent == ATNativeAdTrackMute)
		{
			fireTrackUrls(muteUrls);
		}else if (videoEvent == ATNativeAdTrackUnmute)
		{
			fireTrackUrls(unmuteUrls);
		}else if (videoEvent == ATNativeAdTrackPause)
		{
			fireTrackUrls(pauseUrls);
		}else if (videoEvent == ATNativeAdTrackResume)
		{
			fireTrackUrls(resumeUrls);
		}else if (videoEvent == ATNativeAdTrackReplay)
		{
			fireTrackUrls(replayUrls);
		}else if (videoEvent == ATNativeAdTrackFullscreen)
		{
			fireTrackUrls(fullscreenUrls);
		}else if (videoEvent == ATNativeAdTrackExitFullscreen)
		{
			fireTrackUrls(exitFullscreenUrls);
		}else if (videoEvent == ATNativeAdTrackAcceptInvitation)
		{
			fireTrackUrls(acceptInvitationUrls);
		}else if (videoEvent == ATNativeAdTrackSkip)
		{
			fireTrackUrls(skipUrls);
		}
	}
	
	public void doImpression()
	{
		if (impressionUrls != null)
			for (String url: impressionUrls)
			{
				AppRequest.launchTask(new AppRequest.AppTrackTask(), url);
			}
	}
	
	private void fireTrackUrls(Collection<String> trackUrls)
	{
		if (trackUrls != null)
		for (String url: trackUrls)
		{
			AppRequest.launchTask(new AppRequest.AppTrackTask(), url);
		}
	}
	
	public ATNativeAd(JSONObject data)
	{
		try{
		    if (data.has(keyTextTitle))
			{
		    	title = data.getString(keyTextTitle);
			}
		    if (data.has(keyTextDescription))
			{
		    	description = data.getString(keyTextDescription);
			}
		    if (data.has(keyTextCallToAction))
			{
		    	callToAction = data.getString(keyTextCallToAction);
			}
		    if (data.has(keyMediaType))
		    {
		    	mediaType = data.getString(keyMediaType);
		    	if (ATNativeAdOptions.MEDIA_TYPE_VIDEO.equals(mediaType))
		    	{
		    		if (data.has(keyVideo))
		    		{
		    		  JSONObject video = data.getJSONObject(keyVideo);
		    		  if (video.has(keyDuration))
		    		  {
		    			 duration = video.getInt(keyDuration);
		    		  }
		    		  if (video.has(keyImageUrlLandscape))
		    		  {
		    			  imageUrlLandscape = video.getString(keyImageUrlLandscape);
		    		  }
		    		  if (video.has(keyImageUrlPortrait))
		    		  {
		    			  imageUrlPortrait = video.getString(keyImageUrlPortrait);
		    		  }
		    		  if (video.has(keyMediaStartUrls))
			    		  {
			    			  startUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaStartUrls));
			    		  }
		    		  if (video.has(keyMediaProgress25Urls))
		    		  {
		    			  progress25Urls = jsonArrayToArrayList(video.getJSONArray(keyMediaProgress25Urls));
		    		  }
		    		  if (video.has(keyMediaProgress50Urls))
		    		  {
		    			  progress50Urls = jsonArrayToArrayList(video.getJSONArray(keyMediaProgress50Urls));
		    		  } 
		    		  if (video.has(keyMediaProgress75Urls))
		    		  {
		    			  progress75Urls = jsonArrayToArrayList(video.getJSONArray(keyMediaProgress75Urls));
		    		  }
		    		  if (video.has(keyMediaEndUrls))
		    		  {
		    			  endUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaEndUrls));
		    		  } 
		    		  if (video.has(keyMediaMuteUrls))
		    		  {
		    			  muteUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaMuteUrls));
		    		  }
		    		  if (video.has(keyMediaUnmuteUrls))
		    		  {
		    			  unmuteUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaUnmuteUrls));
		    		  }
		    		  if (video.has(keyMediaPauseUrls))
		    		  {
		    			  pauseUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaPauseUrls));
		    		  }
		    		  if (video.has(keyMediaResumeUrls))
		    		  {
		    			  resumeUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaResumeUrls));
		    		  }
		    		  if (video.has(keyMediaReplayUrls))
		    		  {
		    			  replayUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaReplayUrls));
		    		  }
		    		  if (video.has(keyMediaFullscreenUrls))
		    		  {
		    			  fullscreenUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaFullscreenUrls));
		    		  }
		    		  if (video.has(keyMediaExitFullscreenUrls))
		    		  {
		    			  exitFullscreenUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaExitFullscreenUrls));
		    		  }
		    		  if (video.has(keyMediaAcceptInvitationUrls))
		    		  {
		    			  acceptInvitationUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaAcceptInvitationUrls));
		    		  }
		    		  if (video.has(keyMediaSkipUrls))
		    		  {
		    			  skipUrls = jsonArrayToArrayList(video.getJSONArray(keyMediaSkipUrls));
		    		  }
		    		}
		    	}
		    }
		    if (data.has(keyMediaUrl))
			{
		    	mediaUrl = data.getString(keyMediaUrl);
			}
		    if (data.has(keyIconUrl))
			{
		    	iconUrl = data.getString(keyIconUrl);
			}
		    if (data.has(keyMarketplaceAppId))
			{
		    	marketplaceAppId = data.getString(keyMarketplaceAppId);
			}
		    if (data.has(keyClickUrl))
			{
		    	clickUrl = data.getString(keyClickUrl);
			}
		    if (data.has(keyImpressionUrls))
			{
		    	impressionUrls = jsonArrayToArrayList(data.getJSONArray(keyImpressionUrls));
			}
		    if (data.has(keyClickTrackingUrls))
			{
		    	clickTrackingUrls = jsonArrayToArrayList(data.getJSONArray(keyClickTrackingUrls));
			}
		} catch (JSONException je)
		{
			AppLog.e("", AppAd.unscrambleString("")+je);
			title = null;
		}
	}
	
	public static void loadAds(final Context context,final ATNativeListener listener, ATNativeAdOptions options)
	{
		AppLog.ui(AppAd.unscrambleString(""));
		AppRequest.requestNative(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), options, new AppListener()
		{
			public void onServerSync(ArrayList<String> results)
			{
				if (results != null)
			    {
			    	String output = results.get(0);
			    	if (output.length() > 0)
					{
			    		try
			    		{
				    	    JSONObject data = new JSONObject(output);
				    	    List<ATNativeAd> ads = parseAds(context,data);
				    	    if (ads == null)
				    	    {
				    	    	onAdsFailed(listener,AppConstants.MODULE_ERROR_NO_FILL);
				    	    	return;
				    	    }
				    	    if (ads.size() == 0)
				    	    {
				    	    	onAdsFailed(listener,AppConstants.MODULE_ERROR_NO_FILL);
				    	    	return;
				    	    }
				    	    ATNativeAdCollection adCollection = new ATNativeAdCollection();
				    	    adCollection.setAds(ads);
				    	    onAdsLoaded(listener,adCollection);
			    	    } catch (Exception e)
		    	    	{
		    	    	  AppLog.e("",ATNativeAdCollection.decodeString("")+e.getMessage());
		    	    	  AppLog.printStackTrace("", e);
		    	    	  onAdsFailed(listener,AppConstants.MODULE_ERROR_DATA);
		    	    	  return;
		    	    	}
			        } else
			        {
			           AppLog.e("",AppJSInterface.decodeString(""));
			           onAdsFailed(listener,AppConstants.MODULE_ERROR_NO_FILL);
			        }
			    } else
			    {
			    	  AppLog.e("",ATNativeAdCollection.decodeString(""));
			    	  AppLog.ue(AppJSInterface.decodeString(""));
			    	  onAdsFailed(listener,AppConstants.MODULE_ERROR_NETWORK);
			    }
			}
		});
	}
	
	public static void onAdsLoaded(ATNativeListener listener, ATNativeAdCollection adCollection)
	{
		AppLog.ui(ATNativeAdOptions.decodeString(""));
		if (listener != null)
		    listener.onAdsLoaded(adCollection);
	}
	
	public static void onAdsFailed(ATNativeListener listener, String error)
	{
		AppLog.ui(AppAd.unscrambleString("")+error);
		if (listener != null)
		    listener.onAdsFailed(error);
	}
	
	public static void onAdClicked(ATNativeListener listener, ATNativeAd nativeAd)
	{
		AppLog.ui(AppAd.unscrambleString(""));
		if (listener != null)
		    listener.onAdClicked(nativeAd);
	}
	
	private static void handleLaunchData(Context context, JSONObject data) {
	    try {
	    	if (data.has(AppAd.unscrambleString("")))
	    	{
		        try
		        {
		            JSONObject sessionObj = data.getJSONObject(ATNativeAdOptions.decodeString(""));
		            String session = sessionObj.getString(AppAd.unscrambleString(""));
		            if (session != null)
		            {
				    	AppTracker.setSessionStore(session);
		            }
		        } catch(Exception e)
		        {
		        	AppLog.e("",ATNativeAdOptions.decodeString("")+e);
		        }
	    	}
	    	if (data.has(AppAd.unscrambleString("")))
	    	{
		        JSONArray deepLinks = data.getJSONArray(ATNativeAdOptions.decodeString(""));
		        // Iterate over the deep links checking if they resolve
		        for(int i = 0; i< deepLinks.length(); i++) {
		        	
		            JSONObject linkData = deepLinks.getJSONObject(i);
		            String link = linkData.getString(AppAd.unscrambleString(""));
		            String trackingUrl = linkData.getString(ATNativeAdOptions.decodeString(""));
		            
		            // Create an intent to check if the deep link can be openned
		            openDeepLink(context,link,trackingUrl);
		        }
	    	}
	    } catch(Exception e) {
	    	AppLog.e("",AppAd.unscrambleString("")+e);
	    }
	}
	
	private static boolean openDeepLink(Context context, String link, String trackingUrl)
	{
		AppLog.i("",ATNativeAdOptions.decodeString("")+link);
		if (link == null || link.isEmpty() || link.length() == 0)
			return false;
		
		PackageManager manager = context.getPackageManager();
        Intent linkIntent = new Intent(AppAd.unscrambleString(""));
        linkIntent.setData(Uri.parse(link));
        List<ResolveInfo> links = manager.queryIntentActivities(linkIntent, 0);
        AppLog.i("",ATNativeAdOptions.decodeString("")+links);
        
        if (links.size() > 0)
        {
        	 AppLog.d("",AppAd.unscrambleString("")+link+ATNativeAdOptions.decodeString(""));
        	 try
             {
		         if(trackingUrl != null && !trackingUrl.isEmpty() && trackingUrl.length() > 0)
		         {
		               AppLog.d("",AppAd.unscrambleString("")+trackingUrl);
		               AppRequest.launchTask(new AppRequest.AppTrackTask(), trackingUrl);
		         }
		         linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		         context.startActivity(linkIntent);
         } catch (Exception e)
         {
             AppLog.e("",ATNativeAdOptions.decodeString("")+e.getMessage());
         }
         return true;
        }
        return false;
	}
	
	private static List<ATNativeAd> parseAds(Context context, JSONObject data)
	{
		AppLog.i("",ATNativeAdOptions.decodeString(""));
		if (data.has(AppAd.unscrambleString(""))) 
		{
			try
			{
				JSONArray deepLinks = data.getJSONArray(ATNativeAdOptions.decodeString(""));
				JSONObject linkData = deepLinks.getJSONObject(0);
	            String link = linkData.getString(AppAd.unscrambleString(""));
	            AppLog.i("",ATNativeAdOptions.decodeString("")+link);
	            boolean linkOpened = openDeepLink(context,link,linkData.getString(AppAd.unscrambleString("")));
	            if(linkOpened) {
		              return new ArrayList<ATNativeAd>();
	            }
			}catch (Exception e) {}
		}
		logAdInfo(context,data);
		handleLaunchData(context,data);     
		List<ATNativeAd> ads = new ArrayList<ATNativeAd>();

		try
		{
			JSONArray unitsArray = data.getJSONArray(ATNativeAdOptions.decodeString(""));
			for (int i = 0, count = unitsArray.length(); i < count; i++)
			{
				JSONObject adData = unitsArray.getJSONObject(i);
				ATNativeAd ad = new ATNativeAd(adData);
				AppLog.d("",AppAd.unscrambleString("")+ad.toString());
				if (ad != null && ad.title != null) ads.add(ad);
			}
			return ads;
		} catch (JSONException e) {
			AppLog.e("",ATNativeAdOptions.decodeString(""));
		}
		return null;
	}
	
	private static void logAdInfo(Context context, JSONObject data)
	{
		if (data.has(ATNativeAdOptions.decodeString(""))) {
			try{
			   JSONObject adinfo = data.getJSONObject(AppAd.unscrambleString(""));
			   String message = adinfo.getString(ATNativeAdOptions.decodeString(""));
			   if (message == null) return;
			   AppLog.ui(message);
		    } catch (Exception e){}
		}
	}
}
