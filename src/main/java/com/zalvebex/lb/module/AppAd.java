/*
 * Holds one advertisement's display, content, video and tracking settings, and builds instances
 * from a JSON object through the static factory createWithJsonData. The factory reads top-level
 * fields in one pass and the optional nested video object in a second pass, writing into locals
 * that start with defaults. Only after both passes succeed does it create an instance and copy
 * every value in through the setters, so a JSONException in either pass yields null rather than a
 * half-filled ad. Each JSON array of tracking URLs becomes an ArrayList of strings through
 * jsonArrayToArrayList. The class is Serializable, so its set of fields is also its stored form.
 */
package com.zalvebex.lb.module;

import com.zalvebex.lb.util.AppConstants;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAd implements Serializable {
    /**
     * The fixed serialVersionUID lets streams written earlier still deserialize after compatible
     * field changes; changing the value makes those older streams fail to load.
     */
    private static final long serialVersionUID = 6143504164927898177L;
    
    // Advertisement metadata
    private long timeStamp;
    /**
     * Starts as AppConstants.CACHE_EXPIRY in the constructor, and the factory falls back to the
     * same value when the top-level expiry entry is absent or cannot be read as a long.
     */
    private long cacheExpiry;
    
    // Display dimensions and values
    private int width;
    private int height;
    /**
     * The factory sets this to true only when the JSON integer is exactly 1, so 0, 2 or -1 all
     * give false.
     */
    private boolean fullScreen;
    private int positionX;
    private int positionY;
    /**
     * The factory uses 0.5 when the JSON value is missing or cannot be parsed from a string.
     */
    private float maskAlpha;
    
    // Content fields
    private String html;
    private String resourceUrl;
    
    // Tracking URLs
    private ArrayList<String> closeTrackingUrls;
    private ArrayList<String> clickTrackingUrls;
    
    // Video advertisement specific fields
    public static final int CACHE_DISPLAY_ONLY = 0;
    /**
     * These are the values meant for the cache field. The factory uses CACHE_DISPLAY_OR_CACHE (2)
     * when the video object gives no cache entry, and otherwise stores whatever integer arrives,
     * without a range check.
     */
    public static final int CACHE_CACHE_ONLY = 1;
    public static final int CACHE_DISPLAY_OR_CACHE = 2;
    
    /**
     * The factory sets this only from whether a mediaUrl was found, not from whether a video
     * object was present.
     */
    private boolean video;
    private int cache;
    /**
     * In the factory this becomes true only for a top-level integer value of exactly 1.
     */
    private boolean displayOnComplete = false;
    private int allowSkip;
    private boolean autoPlay;
    private boolean keepAspectRatio;
    private int orientation;
    
    private String mediaUrl;
    /**
     * The factory always sets this to null; nothing in the JSON supplies a local path.
     */
    private String mediaLocalPath;
    /**
     * An explicit mediaId from the video object takes priority over one derived from mediaUrl.
     * With neither present it stays null.
     */
    private String mediaId;
    private long mediaExpiry;
    
    private String backgroundHtml;
    private String overlayHtml;
    private String startingHtml;
    private String endingHtml;
    private String invitationHtml;
    
    /**
     * On instances built by createWithJsonData, each of these lists is non-null and is empty when
     * its JSON key is absent.
     */
    private ArrayList<String> mediaStartUrls;
    private ArrayList<String> mediaEndUrls;
    private ArrayList<String> mediaSkipUrls;
    private ArrayList<String> mediaReplayUrls;
    private ArrayList<String> mediaProgress25Urls;
    private ArrayList<String> mediaProgress50Urls;
    private ArrayList<String> mediaProgress75Urls;
    private ArrayList<String> mediaMuteUrls;
    private ArrayList<String> mediaUnmuteUrls;
    private ArrayList<String> mediaPauseUrls;
    private ArrayList<String> mediaResumeUrls;
    private ArrayList<String> mediaFullscreenUrls;
    private ArrayList<String> mediaExitFullscreenUrls;
    private ArrayList<String> mediaAcceptInvitationUrls;
    
    /**
     * False by default, both in the constructor and in the factory, unless clickOpenNative equals
     * 1.
     */
    private boolean openNative;
    /**
     * The factory defaults this to 30 and closeDelay to 0 when their keys are absent.
     */
    private int closeSize;
    private int closeDelay;
    private int allowMediaNotifier;
    /**
     * The factory defaults this to 100 and allowMediaNotifier to 0 when the video object leaves
     * them out.
     */
    private int mediaNotifierPercent;

	/**
	 * These are the JSON field names read by createWithJsonData. KEY_VIDEO names a nested object.
	 * KEY_CACHE, KEY_ALLOW_SKIP, KEY_AUTO_PLAY, KEY_KEEP_ASPECT_RATIO, KEY_ALLOW_MEDIA_NOTIFIER,
	 * every KEY_MEDIA_* key and the *_HTML keys other than KEY_HTML are looked up inside that
	 * nested object. All the other keys are read from the top-level object.
	 */
	private static final String KEY_EXPIRY = "expiry";
	private static final String KEY_HTML = "html";
	private static final String KEY_HEIGHT = "";
	private static final String KEY_WIDTH = "";
	private static final String KEY_POSITION_X = "positionX";
	private static final String KEY_POSITION_Y = "positionY";
	private static final String KEY_CLOSE_TRACKING_URLS = "closeTrackingUrls";
	private static final String KEY_CLICK_TRACKING_URLS = "clickTrackingUrls"; 
	private static final String KEY_FULL_SCREEN = "fullScreen";
	private static final String KEY_ORIENTATION = "orientation";
	private static final String KEY_MASK_ALPHA = "maskAlpha";
	private static final String KEY_VIDEO = "video";
	private static final String KEY_CACHE = "cache";
	private static final String KEY_ALLOW_SKIP = "allowSkip";
	private static final String KEY_AUTO_PLAY = "autoPlay";
	private static final String KEY_KEEP_ASPECT_RATIO = "keepAspectRatio";
	private static final String KEY_MEDIA_URL = "mediaUrl";
	private static final String KEY_BACKGROUND_HTML = "backgroundHtml";
	private static final String KEY_STARTING_HTML = "startingHtml";
	private static final String KEY_OVERLAY_HTML = "overlayHtml";
	private static final String KEY_ENDING_HTML = "endingHtml";
	private static final String KEY_INVITATION_HTML = "invitationHtml";
	private static final String KEY_MEDIA_START_URLS = "mediaStartUrls";
	private static final String KEY_MEDIA_END_URLS = "mediaEndUrls";
	private static final String KEY_MEDIA_SKIP_URLS = "mediaSkipUrls";
	private static final String KEY_MEDIA_REPLAY_URLS = "mediaReplayUrls";
	private static final String KEY_MEDIA_PROGRESS25_URLS = "mediaProgress25Urls";
	private static final String KEY_MEDIA_PROGRESS50_URLS = "mediaProgress50Urls";
	private static final String KEY_MEDIA_PROGRESS75_URLS = "mediaProgress75Urls";
	private static final String KEY_MEDIA_MUTE_URLS = "mediaMuteUrls";			
	private static final String KEY_MEDIA_UNMUTE_URLS = "mediaUnmuteUrls";
	private static final String KEY_MEDIA_PAUSE_URLS = "mediaPauseUrls";
	private static final String KEY_MEDIA_RESUME_URLS = "mediaResumeUrls";
	private static final String KEY_MEDIA_FULLSCREEN_URLS = "mediaFullscreenUrls";
	private static final String KEY_MEDIA_EXIT_FULLSCREEN_URLS = "mediaExitFullscreenUrls";
	private static final String KEY_MEDIA_ACCEPT_INVITATION_URLS = "mediaAcceptInvitationUrls";
	private static final String KEY_CLICK_OPEN_NATIVE = "clickOpenNative";
	private static final String KEY_RESOURCE_URL = "resourceUrl";
	private static final String KEY_CLOSE_DELAY = "closeDelay";
	private static final String KEY_CLOSE_SIZE = "closeSize";
	private static final String KEY_ALLOW_MEDIA_NOTIFIER = "allowMediaNotifier";
	private static final String KEY_MEDIA_NOTIFIER_PERCENT = "mediaNotifierPercent";
	private static final String KEY_MEDIA_ID = "mediaId";		
	private static final String KEY_MEDIA_EXPIRY = "mediaExpiry";
	private static final String KEY_DISPLAY_ON_COMPLETE = "displayOnComplete";
	
	/**
	 * All getters and setters hand over the field's own reference with no copy, so a caller that
	 * modifies a returned list changes this ad's list too.
	 */
	public ArrayList<String> getMediaExitFullscreenUrls() {
		return this.mediaExitFullscreenUrls;
	}

	public void setMediaExitFullscreenUrls(ArrayList<String> mediaExitFullscreenUrls_) {
		this.mediaExitFullscreenUrls = mediaExitFullscreenUrls_;
	}
	
    // Public constructor
    public AppAd() {
        // Set some known defaults
        this.openNative = false;
        // The factory overwrites this with the parsed expiry; an ad made only with this
        // constructor keeps the AppConstants value. Every list field stays null here until its
        // setter runs.
        this.cacheExpiry = AppConstants.CACHE_EXPIRY;
    }
    
    // Getters and setters
    public void setHtml(String html_) {
        this.html = html_;
    }
        
    public String getHtml() {
        return this.html;
    }
    
    public void setOverlayHtml(String overlayHtml_) {
        this.overlayHtml = overlayHtml_;
    }
        
    public String getOverlayHtml() {
        return this.overlayHtml;
    }
    
    public void setResourceUrl(String resourceUrl_) {
        this.resourceUrl = resourceUrl_;
    }
        
    public String getResourceUrl() {
        return this.resourceUrl;
    }
    
    public void setHeight(int height_) {
        this.height = height_;
    }
        
    public int getHeight() {
        return this.height;
    }
    
    public void setWidth(int width_) {
        this.width = width_;
    }
        
    public int getWidth() {
        return this.width;
    }
    
    public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls_) {
        this.closeTrackingUrls = closeTrackingUrls_;
    }
        
    public ArrayList<String> getCloseTrackingUrls() {
        return this.closeTrackingUrls;
    }
    
    public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls_) {
        this.clickTrackingUrls = clickTrackingUrls_;
    }
        
    public ArrayList<String> getClickTrackingUrls() {
        return this.clickTrackingUrls;
    }

    public void setCacheExpiry(long cacheExpiry_) {
        this.cacheExpiry = cacheExpiry_;
    }
    
    public long getCacheExpiry() {
        return this.cacheExpiry;
    }
    
    public void setVideo(boolean video_) {
        this.video = video_;
    }
        
    public boolean isVideo() {
        return this.video;
    }
        
    public void setFullScreen(boolean fullScreen_) {
        this.fullScreen = fullScreen_;
    }
        
    public boolean isFullScreen() {
        return this.fullScreen;
    }
        
    public void setCache(int cache_) {
        this.cache = cache_;
    }
        
    public int getCache() {
        return this.cache;
    }
    
    public void setDisplayOnComplete(boolean complete) {
    	this.displayOnComplete = complete;
    }
    
    public boolean isDisplayOnComplete() {
    	return this.displayOnComplete;
    }
    
    public void setAllowSkip(int allowSkip_) {
        this.allowSkip = allowSkip_;
    }
        
    public int getAllowSkip() {
        return this.allowSkip;
    }

	public void setAutoPlay(boolean autoPlay_) {
        this.autoPlay = autoPlay_;
    }
        
    public boolean isAutoPlay() {
        return this.autoPlay;
    }
    
    public void setKeepAspectRatio(boolean keepAspectRatio_) {
        this.keepAspectRatio = keepAspectRatio_;
    }
        
    public boolean isKeepAspectRatio() {
        return this.keepAspectRatio;
    }
    
    public void setCloseSize(int closeSize_) {
        this.closeSize = closeSize_;
    }
        
    public int getCloseSize() {
        return this.closeSize;
    }
    
    public void setOrientation(int orientation_) {
        this.orientation = orientation_;
    }
        
    public int getOrientation() {
        return this.orientation;
    }
    
    public void setMediaUrl(String mediaUrl_) {
        this.mediaUrl = mediaUrl_;
    }
        
    public String getMediaUrl() {
        return this.mediaUrl;
    }
    
    public void setMediaLocalPath(String mediaLocalPath_) {
        this.mediaLocalPath = mediaLocalPath_;
    }
        
    public String getMediaLocalPath() {
        return this.mediaLocalPath;
    }
        
    public void setBackgroundHtml(String backgroundHtml_) {
        this.backgroundHtml = backgroundHtml_;
    }
        
    public String getBackgroundHtml() {
        return this.backgroundHtml;
    }
        
    public void setStartingHtml(String startingHtml_) {
        this.startingHtml = startingHtml_;
    }
        
    public String getStartingHtml() {
        return this.startingHtml;
    }

    public void setEndingHtml(String endingHtml_) {
        this.endingHtml = endingHtml_;
    }
        
    public String getEndingHtml() {
        return this.endingHtml;
    }
       
    public void setTimeStamp(long timeStamp_) {
        this.timeStamp = timeStamp_;
    }
    
    public long getTimeStamp() {
        return this.timeStamp;
    }
    
    public void setInvitationHtml(String invitationHtml_) {
        this.invitationHtml = invitationHtml_;
    }
        
    public String getInvitationHtml() {
        return this.invitationHtml;
    }
    
    public void setPositionX(int positionX_) {
        this.positionX = positionX_;
    }
        
    public int getPositionX() {
        return this.positionX;
    }
       
    public void setPositionY(int positionY_) {
        this.positionY = positionY_;
    }
        
    public int getPositionY() {
        return this.positionY;
    }
          
    public void setMaskAlpha(float maskAlpha_) {
        this.maskAlpha = maskAlpha_;
    }
        
    public float getMaskAlpha() {
        return this.maskAlpha;
    }
    
    public void setMediaId(String mediaId_) {
        this.mediaId = mediaId_;
    }
        
    public String getMediaId() {
        return this.mediaId;
    }
        
    public void setMediaExpiry(long mediaExpiry_) {
        this.mediaExpiry = mediaExpiry_;
    }
        
    public long getMediaExpiry() {
        return this.mediaExpiry;
    }
    
    public void setMediaStartUrls(ArrayList<String> mediaStartUrls_) {
        this.mediaStartUrls = mediaStartUrls_;
    }
        
    public ArrayList<String> getMediaStartUrls() {
        return this.mediaStartUrls;
    }
    
    public void setMediaEndUrls(ArrayList<String> mediaEndUrls_) {
        this.mediaEndUrls = mediaEndUrls_;
    }
        
    public ArrayList<String> getMediaEndUrls() {
        return this.mediaEndUrls;
    }
    
    public void setMediaSkipUrls(ArrayList<String> mediaSkipUrls_) {
        this.mediaSkipUrls = mediaSkipUrls_;
    }
        
    public ArrayList<String> getMediaSkipUrls() {
        return this.mediaSkipUrls;
    }
    
    public void setMediaReplayUrls(ArrayList<String> mediaReplayUrls_) {
        this.mediaReplayUrls = mediaReplayUrls_;
    }
        
    public ArrayList<String> getMediaReplayUrls() {
        return this.mediaReplayUrls;
    }
    
    public void setMediaProgress25Urls(ArrayList<String> mediaProgress25Urls_) {
        this.mediaProgress25Urls = mediaProgress25Urls_;
    }
        
    public ArrayList<String> getMediaProgress25Urls() {
        return this.mediaProgress25Urls;
    }
    
    public void setMediaProgress50Urls(ArrayList<String> mediaProgress50Urls_) {
        this.mediaProgress50Urls = mediaProgress50Urls_;
    }
        
    public ArrayList<String> getMediaProgress50Urls() {
        return this.mediaProgress50Urls;
    }
    
    public void setMediaProgress75Urls(ArrayList<String> mediaProgress75Urls_) {
        this.mediaProgress75Urls = mediaProgress75Urls_;
    }
        
    public ArrayList<String> getMediaProgress75Urls() {
        return this.mediaProgress75Urls;
    }
    
    public void setMediaMuteUrls(ArrayList<String> mediaMuteUrls_) {
        this.mediaMuteUrls = mediaMuteUrls_;
    }
        
    public ArrayList<String> getMediaMuteUrls() {
        return this.mediaMuteUrls;
    }
    
    public void setMediaUnmuteUrls(ArrayList<String> mediaUnmuteUrls_) {
        this.mediaUnmuteUrls = mediaUnmuteUrls_;
    }
        
    public ArrayList<String> getMediaUnmuteUrls() {
        return this.mediaUnmuteUrls;
    }
    
    public void setMediaPauseUrls(ArrayList<String> mediaPauseUrls_) {
        this.mediaPauseUrls = mediaPauseUrls_;
    }
        
    public ArrayList<String> getMediaPauseUrls() {
        return this.mediaPauseUrls;
    }
    
    public void setMediaResumeUrls(ArrayList<String> mediaResumeUrls_) {
        this.mediaResumeUrls = mediaResumeUrls_;
    }
        
    public ArrayList<String> getMediaResumeUrls() {
        return this.mediaResumeUrls;
    }
    
    public void setMediaFullscreenUrls(ArrayList<String> mediaFullscreenUrls_) {
        this.mediaFullscreenUrls = mediaFullscreenUrls_;
    }
        
    public ArrayList<String> getMediaFullscreenUrls() {
        return this.mediaFullscreenUrls;
    }
    
    public void setMediaAcceptInvitationUrls(ArrayList<String> mediaAcceptInvitationUrls_) {
        this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls_;
    }
        
    public ArrayList<String> getMediaAcceptInvitationUrls() {
        return this.mediaAcceptInvitationUrls;
    }
    
    public void setOpenNative(boolean openNative_) {
        this.openNative = openNative_;
    }
        
    public boolean isOpenNative() {
        return this.openNative;
    }
    
    public void setCloseDelay(int closeDelay_) {
        this.closeDelay = closeDelay_;
    }
        
    public int getCloseDelay() {
        return this.closeDelay;
    }
    
    public void setAllowMediaNotifier(int allowMediaNotifier_) {
        this.allowMediaNotifier = allowMediaNotifier_;
    }
        
    public int getAllowMediaNotifier() {
        return this.allowMediaNotifier;
    }
    
    public void setMediaNotifierPercent(int mediaNotifierPercent_) {
        this.mediaNotifierPercent = mediaNotifierPercent_;
    }
        
    public int getMediaNotifierPercent() {
        return this.mediaNotifierPercent;
    }
    


    /**
     * Returns null for a null argument, or when a required field is missing or has the wrong type;
     * otherwise it returns a fully populated ad. On the top level, positionX, positionY and
     * fullScreen are required as ints, and closeTrackingUrls and clickTrackingUrls as arrays,
     * because they are read with getInt or getJSONArray without a has() check, and those calls
     * throw JSONException when the key is absent.
     */
    public static AppAd createWithJsonData(JSONObject jsonData) {
    	
        AppAd appAd;
        
        // This check must come first: every later step calls methods on jsonData.
        if (jsonData == null) {
            AppLog.e("",AppDeviceParamaters.k(""));
            return null;
        }
        
        // Resource data
        String html = "";
        // resourceUrl stays null unless the key is present, whereas html starts as an empty string
        // so that it is never null on a built ad.
        String resourceUrl = null;
        int height = 0;
        int width = 0;
        
        // Common settings
        int positionX = 0;
        int positionY = 0;
        // maskAlpha has no initial value; the inner try/catch below assigns it on both the success
        // path and the failure path before it is used.
        float maskAlpha;
        boolean fullScreen = false;

        // Both arrays are assigned only inside the first parse block. Any failure there returns
        // null, so whenever the setters run, both arrays hold values.
        JSONArray closeTrackingUrls;
        JSONArray clickTrackingUrls;

        // Video-specific values
		boolean video = false;		
		// These defaults apply when the video object or one of its entries is absent. For example,
		// a video object holding only mediaUrl yields cache 2, allowSkip 0, autoPlay true and
		// keepAspectRatio true.
		int cache = CACHE_DISPLAY_OR_CACHE;
		int allowSkip = 0;
		boolean autoPlay = true;
		boolean keepAspectRatio = true;
		boolean openNative = false;

		boolean displayOnComplete = false;
		
		String mediaId = null;
		long mediaExpiry = 0;

		String mediaUrl = null;
		String backgroundHtml = null;
		String startingHtml = null;
		String overlayHtml = null;
		String endingHtml = null;
		String invitationHtml = null;
		
		JSONArray mediaStartUrls = null;
		JSONArray mediaEndUrls = null;
		JSONArray mediaSkipUrls = null;
		JSONArray mediaReplayUrls = null;
		JSONArray mediaProgress25Urls = null;
		JSONArray mediaProgress50Urls = null;
		JSONArray mediaProgress75Urls = null;
		JSONArray mediaMuteUrls = null;
		JSONArray mediaUnmuteUrls = null;
		JSONArray mediaPauseUrls = null;
		JSONArray mediaResumeUrls = null;
		JSONArray mediaFullscreenUrls = null;
		JSONArray mediaExitFullscreenUrls = null;
		JSONArray mediaAcceptInvitationUrls = null;

		// Further defaults for absent keys. mediaNotifierPercent starts at 100, orientation at 0
		// and allowMediaNotifier at 0.
		int closeSize = 30;
		int closeDelay = 0;
		int orientation = 0;
		
		int allowMediaNotifier = 0;
		int mediaNotifierPercent = 100;

		long cacheExpiry;
		
		// The expiry is read in its own try, which catches every Exception, so a bad expiry does
		// not abort parsing. For example, {"expiry":"abc"} makes getLong throw, and cacheExpiry
		// becomes CACHE_EXPIRY.
		try {
			cacheExpiry = jsonData.getLong(KEY_EXPIRY);
		} 
		catch (Exception e) {
			cacheExpiry = AppConstants.CACHE_EXPIRY;
		}
        
		// Try to parse JSON object into values
		try {
			// The cast expects a JSON string value; when the key is absent, html keeps its
			// empty-string default.
			if (jsonData.has(KEY_HTML)) {
				html = (String)jsonData.get(KEY_HTML);
			}
			
			if (jsonData.has(KEY_HEIGHT)) {
				height= jsonData.getInt(KEY_HEIGHT);
			}
			
			if (jsonData.has(KEY_WIDTH)) {
				width = jsonData.getInt(KEY_WIDTH);
			}
			
			if (jsonData.has(KEY_DISPLAY_ON_COMPLETE)) {
				// Only the value 1 maps to true. A value that is not an integer throws
				// JSONException, and the whole parse returns null.
				int boolInt = jsonData.getInt(KEY_DISPLAY_ON_COMPLETE);
				displayOnComplete = boolInt == 1;
			}
			
			// orientation is optional and stays 0 when absent; it is read from the top level, not
			// from the video object.
			if (jsonData.has(KEY_ORIENTATION)) {
				orientation = jsonData.getInt(KEY_ORIENTATION);
			}
			
			// These five reads have no has() guard, so a missing value makes the method return
			// null through the catch below.
			positionX = jsonData.getInt(KEY_POSITION_X);
			positionY = jsonData.getInt(KEY_POSITION_Y);
			
			closeTrackingUrls = jsonData.getJSONArray(KEY_CLOSE_TRACKING_URLS);
			clickTrackingUrls = jsonData.getJSONArray(KEY_CLICK_TRACKING_URLS);
			
			// Consider fullScreen to be true if field value is 1
			int boolInt = jsonData.getInt(KEY_FULL_SCREEN);
			fullScreen = boolInt == 1;
			
			// The mask alpha is expected in string form. "0.8" gives 0.8f. A plain JSON number
			// such as 0.8 makes the String cast throw ClassCastException, which is caught and
			// gives 0.5f, and a missing key likewise gives 0.5f.
			try {
				String maskAlphaString = (String)jsonData.get(KEY_MASK_ALPHA);
				maskAlpha = Float.parseFloat(maskAlphaString);
			} 
			catch (Exception e) {
				maskAlpha = 0.5f;
			}
				
			// Optional values
			if (jsonData.has(KEY_RESOURCE_URL)) {
				// getString is used here rather than a cast, unlike html, so a non-string value is
				// handled by org.json instead of by a Java cast.
				resourceUrl = jsonData.getString(KEY_RESOURCE_URL);
			}
			
			if (jsonData.has(KEY_CLICK_OPEN_NATIVE)) {
				// The integer value 1 turns native opening on, and any other integer leaves it
				// off.
				int clickOpenNativeInt = jsonData.getInt(KEY_CLICK_OPEN_NATIVE);
				openNative = clickOpenNativeInt == 1;
			}
			
			if (jsonData.has(KEY_CLOSE_DELAY)) {
				closeDelay = jsonData.getInt(KEY_CLOSE_DELAY);
			}
			
			// Overrides the default of 30 only when the key is present; a non-integer value aborts
			// the parse.
			if (jsonData.has(KEY_CLOSE_SIZE)) {
				closeSize = jsonData.getInt(KEY_CLOSE_SIZE);
			}
			
		} catch (JSONException e) {
			// On any JSONException in the top-level pass, the method logs and returns null before
			// an AppAd is created.
			AppLog.e("",AppEncryption.D("")+e);
			return null;
		}

		// The video pass has its own try. Each entry in it is optional, but an entry that is
		// present with the wrong type, or a video value that is not an object, discards the whole
		// ad.
		try {
			if (jsonData.has(KEY_VIDEO)) {
				JSONObject videoObject = jsonData.getJSONObject(KEY_VIDEO);

				if (videoObject.has(KEY_CACHE)) {
					// Stored as given; nothing checks it against the CACHE_* constants.
					cache = videoObject.getInt(KEY_CACHE);
				}
				
				if (videoObject.has(KEY_ALLOW_SKIP)) {
					allowSkip = videoObject.getInt(KEY_ALLOW_SKIP);
				}
				if (videoObject.has(KEY_AUTO_PLAY)) {
					int boolInt = videoObject.getInt(KEY_AUTO_PLAY);
					// Same 1-means-true rule as fullScreen, so 0 turns autoPlay off and any other
					// integer also turns it off.
					autoPlay = boolInt == 1;
				}
				
				if (videoObject.has(KEY_KEEP_ASPECT_RATIO)) {
					int boolInt = videoObject.getInt(KEY_KEEP_ASPECT_RATIO);
					keepAspectRatio = boolInt == 1;
				}
				
				// Type arrays for JSON lists
				if (videoObject.has(KEY_MEDIA_START_URLS)) {
					mediaStartUrls = videoObject.getJSONArray(KEY_MEDIA_START_URLS);
				}
				
				if (videoObject.has(KEY_MEDIA_END_URLS)) {
					mediaEndUrls = videoObject.getJSONArray(KEY_MEDIA_END_URLS);
				}
				
				if (videoObject.has(KEY_MEDIA_SKIP_URLS)) {
					mediaSkipUrls = videoObject.getJSONArray(KEY_MEDIA_SKIP_URLS);
				}
				
				if (videoObject.has(KEY_MEDIA_REPLAY_URLS)) {
					mediaReplayUrls = videoObject.getJSONArray(KEY_MEDIA_REPLAY_URLS);
				}
				
				if (videoObject.has(KEY_MEDIA_URL)) {
					mediaUrl = videoObject.getString(KEY_MEDIA_URL);
				}

				if (videoObject.has(KEY_BACKGROUND_HTML)) {
					backgroundHtml = videoObject.getString(KEY_BACKGROUND_HTML);
				}
				
				if (videoObject.has(KEY_STARTING_HTML)) {
					startingHtml= videoObject.getString(KEY_STARTING_HTML);
				}

				if (videoObject.has(KEY_OVERLAY_HTML)) {
					overlayHtml = videoObject.getString(KEY_OVERLAY_HTML);
				}

				if (videoObject.has(KEY_ENDING_HTML)) {
					endingHtml = videoObject.getString(KEY_ENDING_HTML);
				}

				if (videoObject.has(KEY_INVITATION_HTML)) {
					invitationHtml = videoObject.getString(KEY_INVITATION_HTML);
				}
				
				if (videoObject.has(KEY_MEDIA_PROGRESS25_URLS)) {
					mediaProgress25Urls = videoObject.getJSONArray(KEY_MEDIA_PROGRESS25_URLS);
				}
				
				if (videoObject.has(KEY_MEDIA_PROGRESS50_URLS)) {
					mediaProgress50Urls = videoObject.getJSONArray(KEY_MEDIA_PROGRESS50_URLS);
				}
				
				if (videoObject.has(KEY_MEDIA_PROGRESS75_URLS)) {
					mediaProgress75Urls = videoObject.getJSONArray(KEY_MEDIA_PROGRESS75_URLS);
				}

				if (videoObject.has(KEY_ALLOW_MEDIA_NOTIFIER)) {
					allowMediaNotifier = videoObject.getInt(KEY_ALLOW_MEDIA_NOTIFIER);
				}

				if (videoObject.has(KEY_MEDIA_NOTIFIER_PERCENT)) {
					mediaNotifierPercent = videoObject.getInt(KEY_MEDIA_NOTIFIER_PERCENT);
				}

				if (videoObject.has(KEY_MEDIA_MUTE_URLS)) {
					mediaMuteUrls = videoObject.getJSONArray(KEY_MEDIA_MUTE_URLS);
				}

				if (videoObject.has(KEY_MEDIA_UNMUTE_URLS)) {
					mediaUnmuteUrls = videoObject.getJSONArray(KEY_MEDIA_UNMUTE_URLS);
				}

				if (videoObject.has(KEY_MEDIA_PAUSE_URLS)) {
					mediaPauseUrls = videoObject.getJSONArray(KEY_MEDIA_PAUSE_URLS);
				}

				if (videoObject.has(KEY_MEDIA_RESUME_URLS)) {
					mediaResumeUrls = videoObject.getJSONArray(KEY_MEDIA_RESUME_URLS);
				}

				if (videoObject.has(KEY_MEDIA_FULLSCREEN_URLS)) {
					mediaFullscreenUrls = videoObject.getJSONArray(KEY_MEDIA_FULLSCREEN_URLS);
				}

				if (videoObject.has(KEY_MEDIA_EXIT_FULLSCREEN_URLS)) {
					mediaExitFullscreenUrls = videoObject.getJSONArray(KEY_MEDIA_EXIT_FULLSCREEN_URLS);
				}

				if (videoObject.has(KEY_MEDIA_ACCEPT_INVITATION_URLS)) {
					mediaAcceptInvitationUrls = videoObject.getJSONArray(KEY_MEDIA_ACCEPT_INVITATION_URLS);
				}
				
				// The priority is an explicit mediaId, then a value derived from mediaUrl, then
				// null. The derivation uses getBytes() with the platform default charset.
				if (videoObject.has(KEY_MEDIA_ID)) {
					mediaId = videoObject.getString(KEY_MEDIA_ID);
				}
				else if (mediaUrl != null) {
					// Derive the mediaId from the SHA-1 of the media URL
					mediaId = AppEncryption.sha1(mediaUrl.getBytes());
				}
				
				if (videoObject.has(KEY_MEDIA_EXPIRY)) {
					// Read with getInt and stored into the long mediaExpiry, which stays 0 when
					// the key is absent.
					mediaExpiry = videoObject.getInt(KEY_MEDIA_EXPIRY);
				}
				
				AppLog.d("",AppDeviceParamaters.k("")+mediaProgress25Urls+
						AppEncryption.D("")+mediaProgress50Urls+
						AppDeviceParamaters.k("")+mediaProgress75Urls);
			}
		}
		catch (JSONException e) {
			AppLog.e("",AppEncryption.D("")+e);
			return null;
		}
        
        // video depends only on mediaUrl being present. A video object without mediaUrl still
        // stores its other settings but leaves video false.
        if(mediaUrl!=null) {
        	video = true;
        }

        // The instance is created only after both parse passes have succeeded, so callers never
        // receive an object with part of the JSON applied.
        appAd = new AppAd();

        appAd.setWidth(width);
        appAd.setHeight(height);
        appAd.setFullScreen(fullScreen);
        appAd.setPositionX(positionX);
        appAd.setPositionY(positionY);
        appAd.setMaskAlpha(maskAlpha);
        // Each JSONArray, including null ones from absent keys, goes through jsonArrayToArrayList,
        // so every URL list on the result is a non-null list.
        appAd.setCloseTrackingUrls(jsonArrayToArrayList(closeTrackingUrls));
        appAd.setClickTrackingUrls(jsonArrayToArrayList(clickTrackingUrls));
        appAd.setHtml(html);
        
        appAd.setVideo(video);
        appAd.setCache(cache);
        appAd.setCacheExpiry(cacheExpiry);
        appAd.setAllowSkip(allowSkip);
        appAd.setAutoPlay(autoPlay);
        appAd.setKeepAspectRatio(keepAspectRatio);
        appAd.setOrientation(orientation);
        
        appAd.setMediaUrl(mediaUrl);
        // The local media path and the timestamp start as null and 0; nothing in the JSON sets
        // them.
        appAd.setMediaLocalPath(null);
        appAd.setBackgroundHtml(backgroundHtml);
        appAd.setStartingHtml(startingHtml);
        appAd.setOverlayHtml(overlayHtml);
        appAd.setEndingHtml(endingHtml);
        appAd.setInvitationHtml(invitationHtml);
        appAd.setTimeStamp(0);

        appAd.setMediaStartUrls(jsonArrayToArrayList(mediaStartUrls));
        appAd.setMediaEndUrls(jsonArrayToArrayList(mediaEndUrls));
        appAd.setMediaSkipUrls(jsonArrayToArrayList(mediaSkipUrls));
        appAd.setMediaReplayUrls(jsonArrayToArrayList(mediaReplayUrls));
		appAd.setMediaMuteUrls(jsonArrayToArrayList(mediaMuteUrls));
		appAd.setMediaUnmuteUrls(jsonArrayToArrayList(mediaUnmuteUrls));
		appAd.setMediaPauseUrls(jsonArrayToArrayList(mediaPauseUrls));
		appAd.setMediaResumeUrls(jsonArrayToArrayList(mediaResumeUrls));
		appAd.setMediaFullscreenUrls(jsonArrayToArrayList(mediaFullscreenUrls));
		appAd.setMediaExitFullscreenUrls(jsonArrayToArrayList(mediaExitFullscreenUrls));
		appAd.setMediaAcceptInvitationUrls(jsonArrayToArrayList(mediaAcceptInvitationUrls));
        appAd.setMediaProgress25Urls(jsonArrayToArrayList(mediaProgress25Urls));
        appAd.setMediaProgress50Urls(jsonArrayToArrayList(mediaProgress50Urls));
        appAd.setMediaProgress75Urls(jsonArrayToArrayList(mediaProgress75Urls));

        appAd.setAllowMediaNotifier(allowMediaNotifier);
        appAd.setMediaNotifierPercent(mediaNotifierPercent);
        appAd.setMediaId(mediaId);
        appAd.setMediaExpiry(mediaExpiry);
        appAd.setDisplayOnComplete(displayOnComplete);
        appAd.setOpenNative(openNative);
        
        // resourceUrl is null here unless the top-level key was present.
        appAd.setResourceUrl(resourceUrl);

        appAd.setCloseDelay(closeDelay);
        appAd.setCloseSize(closeSize);
        
        return appAd;
    }
    
    // Create ArrayList from JSONArray
    public static ArrayList<String> jsonArrayToArrayList(JSONArray jsonArray) {
        // Always returns a new list and never null; null or empty input gives an empty list.
        // Elements are read with getString in index order. An element for which getString throws
        // is skipped, not fatal: with three elements where index 1 fails, the result holds
        // elements 0 and 2.
        ArrayList<String> arrayList = new ArrayList<String>();
        
        if (jsonArray != null && jsonArray.length() != 0) {
             for (int i=0; i<jsonArray.length(); i++) {
                try {
                     arrayList.add(jsonArray.getString(i));
                } catch (Exception e) { }
             }
        }
        
        return arrayList;
    }
    
    /**
     * Joins selected fields with separator strings taken alternately from AppDeviceParamaters.k
     * and AppEncryption.D. It calls toString() directly on ten media URL lists, so it requires
     * those lists to be non-null, as they are on instances built by createWithJsonData.
     */
    @Override
    public String toString() {
        String s = AppDeviceParamaters.k("");
        s += this.width; s += AppEncryption.D(""); s += this.height;
        s += AppDeviceParamaters.k(""); s += this.positionX;
        s += AppEncryption.D(""); s += this.positionY;
        s += AppDeviceParamaters.k(""); s += this.fullScreen;
        s += AppEncryption.D(""); s += this.maskAlpha;
        s += AppDeviceParamaters.k(""); s += this.cacheExpiry;
        s += AppEncryption.D(""); s += this.closeTrackingUrls;
        s += AppDeviceParamaters.k(""); s += this.clickTrackingUrls;
        s += AppEncryption.D(""); s += this.cacheExpiry;
        s += AppDeviceParamaters.k(""); s += this.timeStamp;
        s += AppEncryption.D(""); s += this.html;
        
        
        // From here on, each list is dereferenced without a null check, unlike the earlier fields,
        // which concatenation prints as "null" when unset.
        s += AppDeviceParamaters.k("")+this.mediaProgress25Urls.toString();
        s += AppEncryption.D("")+this.mediaProgress50Urls.toString();
        s += AppDeviceParamaters.k("")+this.mediaProgress75Urls.toString();
        s += AppEncryption.D("")+this.mediaMuteUrls.toString();
        s += AppDeviceParamaters.k("")+this.mediaUnmuteUrls.toString();
        s += AppEncryption.D("")+this.mediaFullscreenUrls.toString();
        s += AppDeviceParamaters.k("")+this.mediaExitFullscreenUrls.toString();
        s += AppEncryption.D("")+this.mediaAcceptInvitationUrls.toString();
        s += AppDeviceParamaters.k("")+this.mediaPauseUrls.toString();
        s += AppEncryption.D("")+this.mediaResumeUrls.toString();
        
        return s;
    }

	// Unscramble which ever value you pass to it: XOR from the last character
	// backwards, alternating between two keys
	public static String unscrambleString(String inputString) {
		int key0 = 5 << 3 ^ 5;

		int key1 = 4;
		key1 = key1 << 4;
		// In Java << binds tighter than ^, so K0 is (4 << 4) ^ 3 = 64 ^ 3 = 67. It is applied to
		// the last character and to every second character before it.
		int K0 = key1 ^ 3;

		// An empty input leaves the loop unentered and returns an empty string. A null input
		// throws NullPointerException here.
		int scrambledLength = inputString.length();
		char[] scrambledData = new char[scrambledLength];

		int key2 = 5;
		key2 = key2 << 1;

		int key3 = 5;
		key3 = key3 << 4;
		// K1 is (5 << 4) ^ (5 << 1) = 80 ^ 10 = 90. It is applied to the characters that lie
		// between the K0 positions.
		int K1 = key3 ^ key2;

		// Each iteration handles up to two characters from the end. For length 3 the order is
		// position 2 with K0, position 1 with K1, then position 0 with K0 followed by break. For
		// length 4 it is 3 K0, 2 K1, 1 K0, 0 K1, and the loop then ends with pos at -1. Because
		// XOR undoes itself, running the result through this method again gives back the input.
		for(int pos = scrambledLength-1; pos >= 0; ) {
			scrambledData[pos] = (char) (inputString.charAt(pos) ^ K0);
			pos--;

			if(pos>=0) {
				scrambledData[pos] = (char) (inputString.charAt(pos) ^ K1);
				pos--;
			}
			else {
				break;
			}
		}

		// The output has the same length as the input. Reassigning the parameter does not affect
		// the caller's String.
		inputString = new String(scrambledData);

		return inputString;
	}
}
