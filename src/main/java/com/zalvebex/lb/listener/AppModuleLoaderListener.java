package com.zalvebex.lb.listener;

/**
 * AppModuleLoaderListener callbacks
 */
public interface AppModuleLoaderListener {
	
	/**
	 * Called when interstitial ad module will be displayed.
	 */
	public void onModuleDisplayed(boolean success);
	
	/**
	 * Called when interstitial ad module has completed.
	 */
	public void onModuleCompleted(String message, boolean cacheOnly, boolean silent);

}
