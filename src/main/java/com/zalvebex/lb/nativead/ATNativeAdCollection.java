package com.zalvebex.lb.nativead;

import java.util.List;

public class ATNativeAdCollection {
	List<ATNativeAd> ads;
	public List<ATNativeAd> getAds() {
		return ads;
	}
	public void setAds(List<ATNativeAd> ads) {
		this.ads = ads;
	}

    public void doAllImpressions()
    {
    	for (ATNativeAd ad: ads)
    	{
    		ad.doImpression();
    	}
    }
    
	public static String decodeString(String encoded) {
	   char[] charArr = new char[encoded.length()];
	   int oddMask = (3^5)<<3^(3^5);
	   int evenMask = (3<<1) ^ (4<<4);
	   for (int i = encoded.length()-1; i>=0; i--)
	   {
		   charArr[i] = (char)(encoded.charAt(i) ^ evenMask);
		   if (--i < 0) break;
		   charArr[i] = (char)(encoded.charAt(i)^oddMask);
	   }
	   return new String(charArr);
	}
}
