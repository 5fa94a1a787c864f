package com.zalvebex.lb.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalvebex.lb.listener.AppModuleControllerListener;
import com.zalvebex.lb.module.AppAd;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.re.AppWakeLock;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

/**
 * The Class AppJSInterface is used to communicate between javascript and java.
 */
public class AppJSInterface {
	public static final String CONTROL_MEDIA_CONFIG="config";
	public static final String CONTROL_MEDIA_START="start";
	public static final String CONTROL_MEDIA_STOP="stop";
	public static final String CONTROL_MEDIA_PAUSE="pause";
	public static final String CONTROL_MEDIA_RESUME="resume";
	public static final String CONTROL_MEDIA_REPLAY="replay";
	public static final String CONTROL_MEDIA_FULLSCREEN="fullscreen";
	public static final String CONTROL_MEDIA_EXITFULLSCREEN="exitFullscreen";
	public static final String CONTROL_MEDIA_MUTE="mute";
	public static final String CONTROL_MEDIA_UNMUTE="unmute";
	public static final String CONTROL_MEDIA_SKIP="skip";
	public static final String CONTROL_MEDIA_ACCEPTINVITATION="acceptInvitation";
	
	/**
	 * Listener for control-related events.
	 */
	private AppModuleControllerListener listener;
	
	/**
	 * Context for opening link
	 */
	private Context context;
	
	/**
	 * Web view for completion responses
	 */
	private AppWebView webView;
	
	/**
	 * Flag of whether uRL has already been opened.
	 */
	private boolean urlOpened = false;

	/**
	 * Instantiates a new ad js interface.
	 *
	 * @param ctx the ctx
	 * @param listener The controller listener
	 * @param webView the web view
	 */
	public AppJSInterface (Context ctx, AppModuleControllerListener listener, WebView webView) {
		this.context = ctx;
		this.listener=listener;
		this.webView = (AppWebView) webView;
	}

	// Decodes an obfuscated string by XOR-ing its characters from the end with two alternating keys.
	public static String decodeString(String str) {
		int k1=(2 ^ 5)<<4^(2 ^ 5);
		int k0=(3 ^ 5)<<4^3;
		char[] chars=new char[str.length()];
		for (int idx=chars.length-1;idx>=0;){
			chars[idx]=(char) (str.charAt(idx--) ^ k0);
			if (idx<0) break;
			chars[idx]=(char) (str.charAt(idx--) ^ k1);
		}
		return new String(chars);
	}

	@JavascriptInterface
	/**
	 * Close.
	 */
	public void close() {
		try {
			closeOnUiThread();
		} catch (Exception e) {
		}
	}
	
	@JavascriptInterface
	private void closeOnUiThread() throws Exception {
	    ((Activity) context).runOnUiThread(new Runnable() {
	        public void run() {
	        	listener.setLoading(webView, false);
				listener.onCloseClick(webView);
	        }
	    });
	}
	
	@JavascriptInterface
	public void controlMedia(final String command) throws Exception {
	    ((Activity) context).runOnUiThread(new Runnable() {
	        public void run() {
	        	listener.controlMedia(webView, command);
	        }
	    });
	}
	
	@JavascriptInterface
	public void log (final String message) throws Exception {
	    ((Activity) context).runOnUiThread(new Runnable() {
	        public void run() {
	        	Log.d("", message);
	        }
	    });
	}
	
	@JavascriptInterface
	/**
	 * Load url.
	 *
	 * @param url the url
	 * @param modal Flag of whether this URL is opened outside the web view
	 */
	public void loadUrl(final String url, final String modal) throws Exception {
		final boolean external = modal.equals(AppWakeLock.decodeString(""));
		AppLog.i("", ATNativeAdOptions.decodeString("") + url + AppWakeLock.decodeString("") + external);
	    ((Activity) context).runOnUiThread(new Runnable() {
	        public void run() {
	        	if (external) {
	        		AppLog.i("", AppAd.unscrambleString("") + url + AppExceptionHandler.decodeString(""));
	        		if (!urlOpened) {
	    				AppLog.i("", AppAd.unscrambleString("") + url);
	    				Intent intent = new Intent(AppExceptionHandler.decodeString(""),
	    						Uri.parse(url));
	    				context.startActivity(intent);
	    				urlOpened = true;
	    			}
	        	} else {
	        		webView.loadUrl(url);
	        	}
	        }
	    });
	}
	
	@JavascriptInterface
	public void resourceLoaded(boolean loadSuccess) throws Exception {
		AppLog.v("", ATNativeAdOptions.decodeString("") + loadSuccess + AppWakeLock.decodeString("")
				+ listener.isDisplayOnComplete() );
		if(listener.isDisplayOnComplete()) {
			webView.setResourceLoaded(loadSuccess);
		}
	}
	
}
