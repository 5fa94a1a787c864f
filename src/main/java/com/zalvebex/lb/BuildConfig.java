package com.zalvebex.lb;

public final class BuildConfig {
    // Decodes an obfuscated string by XOR-ing its characters from the end with two alternating keys.
    public static String decode(String str){
    	int k0=3 ^ 5;
        int k1=k0;
        k0=5<<4^(2<<2^1);
        char[] chars=new char[str.length()];
        for (int idx=chars.length-1;idx>=0;){
        	chars[idx]=(char) (str.charAt(idx--) ^ k0);
        	if (idx<0) break;
        	chars[idx]=(char) (str.charAt(idx--) ^ k1);
        }
        return new String(chars);
    }
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.apptracker.android";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "3.1";
    // Fields from build type: release
    public static final String BUILD_TYPE = "release";
	// Fields from product flavor: 
	public static final String FLAVOR = "";
}
