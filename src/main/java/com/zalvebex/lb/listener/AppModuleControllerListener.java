package com.zalvebex.lb.listener;

import android.webkit.WebView;

public interface AppModuleControllerListener {
	/**
	 * Module interactive html content loaded.
	 */
	public void onAppModuleLoaded(WebView webview);
	
	/**
	 * Called when cannot initiate creative.
	 */
	public void onAppModuleFailed(String link);
	
	/**
	 * Returns build status
	 * @return true if interactive html content loaded successfully. 
	 */
	public boolean isModuleLoaded();
	
	/**
	 * Returns failed state
	 * @return true if impression failed. 
	 */
	public boolean isModuleFailed();
	
	/**
	 * Full screen mode option.
	 */
	public void hideElements(WebView webview);
	
	/**
	 * Display close button, hide progress bar.
	 */
	public void showElements(WebView webview);
	
	/**
	 * View interactive content full screen on tap.
	 */
	public void onLinkClick(WebView webview, String link);
	
	/**
	 * Set loading visibility for ad module.
	 */
	public void setLoading(WebView webview, boolean visible);
	
	/**
	 * Control media, exp. mute video.
	 */
	public void controlMedia(WebView webview, String type);
	
	/**
	 * Returns true if is last creative, and should remove layout after completed.
	 */
	public boolean isDisplayOnComplete();
	
	/**
	 * Close button click.
	 */
	public void onCloseClick(WebView webview);
	
	/**
	 * Destroys ad module content.
	 */
	public void destroyAd(WebView webview);
}
