package com.zalvebex.lb.listener;

/**
 * AppModuleListener callbacks.
 */
public interface AppModuleListener {

	/**
	 * Called when the module is visible.
	 */
	public void onModuleLoaded(String message);

	/**
	 * Called when the module failed and see error description.
	 */
	public void onModuleFailed(String message, String description, boolean toCache);
	
	/**
	 * Called when user clicked on the module.
	 */
	public void onModuleClicked(String message);
	
	/**
	 * Called when user tapped on close button to close the module.
	 */
	public void onModuleClosed(String message);
	
	/**
	 * Called when media content completed playing.
	 */
	public void onMediaFinished(boolean success);
	
	/**
	 * Called when module ad content has been cached for offline.
	 */
	public void onModuleCached(String message);
	
}
