package com.zalvebex.lb.nativead;

public class ATNativeAdOptions {
	
    int width = 120;
    public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	int height = 120;
    String type = MEDIA_TYPE_IMAGE;
    String sid;
    public static final String MEDIA_TYPE_IMAGE = "Image"; 
    public static final String MEDIA_TYPE_VIDEO = "Video"; 
    
    public static String decodeString(String encoded) {
 	   char[] charArr = new char[encoded.length()];
 	   int evenMask = (4<<3) ^ 4;
 	   int oddMask = (4<<3) ^ (2^5);
 	   for (int i = encoded.length()-1; i>=0; i--)
 	   {
 		   charArr[i] = (char)(encoded.charAt(i) ^ oddMask);
 		   if (--i < 0) break;
 		   charArr[i] = (char)(encoded.charAt(i)^evenMask);
 	   }
 	   return new String(charArr);
 	}
	
	

}
