package com.zalvebex.lb.nativead;

public interface ATNativeListener
{
	public void onAdsLoaded(ATNativeAdCollection adCollection);
	public void onAdsFailed(String reason);
	public void onAdClicked(ATNativeAd ad);
}
