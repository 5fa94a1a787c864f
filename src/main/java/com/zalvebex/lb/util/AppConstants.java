package com.zalvebex.lb.util;

/**
 * Class comprises of global constants used by the SDK.
 */
public class AppConstants {
	public static final String SDK_VERSION = ""; //$NON-NLS-1$ 
	public static final String SDK_LEVEL = ""; //$NON-NLS-1$ 

	public static final String APPLOGTAG = ""; //$NON-NLS-1$	
	public static final String APPLOGTAGUSER = "AppTracker"; //$NON-NLS-1$	

	//Time out values in milliseconds
	public static final int TIMEOUT_CONNECTION = 3000;//3 sec
	public static final int TIMEOUT_SOCKET = 5000; //5 sec

	public static final int TIMEOUT_MODULE_LOAD = 10*1000; //10 *1000 msec
	public static final int TIMEOUT_MODULE_CLICK = 15*1000; //15 *1000 msec

	//URLs
	public static final String MODULE_URL = "appmodule?json=1"; //$NON-NLS-1$
	public static final String INSTALL_URL = "install"; //$NON-NLS-1$
	public static final String URL_SCHEME = "https://"; //$NON-NLS-1$

	//Internal keys
	public static final String DATASEPERATOR = ""; //$NON-NLS-1$	
	public static final String WDATASEPARATOR = ""; //$NON-NLS-1$
	public static final String CRASHDATASEPERATOR = ""; //$NON-NLS-1$

	//Sub Url third level
	public static final String MODULE_PREFIX = ""; //$NON-NLS-1$	
	public static final String INSTALL_PREFIX = ""; //$NON-NLS-1$	
	public static final String CRASH_PREFIX = ""; //$NON-NLS-1$	
	public static final String RE_PREFIX = ""; //$NON-NLS-1$	
	public static final String EVENT_PREFIX = ""; //$NON-NLS-1$	

	public static final String MODULE_DOWNLOAD_OK = "ad download ok";	
	public static final String MODULE_DOWNLOAD_FAILED = "data error";

	public static final String MODULE_ERROR_DATA = "data error";
	public static final String MODULE_ERROR_TIMEOUT = "connection timeout";
	public static final String MODULE_ERROR_VIDEO = "video error";
	public static final String MODULE_ERROR_NETWORK = "network error";

	public static final String MODULE_ERROR_NO_STORAGE = "storage error";
	public static final String MODULE_ERROR_NO_FILL = "no fill";
	public static final String MODULE_ERROR_NOT_AVAILABLE = "ad not ready";


	//Response call back names
	public static final String MODULE_RESPONSE_ERROR = "error";	
	public static final String MODULE_WELCOME = "welcome";

	//Websites

	public static final String EVENT_URL = ""; //$NON-NLS-1$
	public static final String CRASH_URL = "crash"; //$NON-NLS-1$
	public static final String RE_URL = ""; //$NON-NLS-1$

	public static final String []DOMAINS = {AppDeviceParamaters.decode(""),AppFileEncryption.decode("")}; //$NON-NLS-1$

	//times limits 		
	public static final int DEFAULT_TIMER = 60;//in seconds
	public static final int FILE_IGNORE_TIME = 60*60*24*21;//21 days, in seconds
	public static final int MAX_TRY = 1;//Total number of tries

	//Names
	public final static String STOREPATH = "/AppData/"; //$NON-NLS-1$	
	public final static String STOREFILENAME = "AppData_"; //$NON-NLS-1$	    
	public final static String ACTIONFILENAME = "ActionData_";	
	public static final String CRASHFILENAME = "CrashData_"; //$NON-NLS-1$

	//Custom call back names	
	public static final String CLOSEKEYWORD = "afclose"; //$NON-NLS-1$	

	//ERROR values
	public static final int CONN_STATUS_SUCCESS = 0;//success 
	public static final int CONN_STATUS_ERROR1 = 1;
	public static final int CONN_STATUS_ERROR2 = 2;
	public static final int CONN_STATUS_ERROR3 = 3;
	public static final int CONN_STATUS_ERROR4 = 4;

	public static final int CACHE_EXPIRY = 60*60*24*3;//3 days, in seconds

	public static final int MAX_CACHED_VIDEO = 10;

	//Android 4.2 (Jelly Bean MR1)
	public static final int JELLY_BEAN_4_2 = 17; //API Level 

	//framework allowed
	public static final String []ALLOWED_FRAMEWORKS = {AppDeviceParamaters.decode(""),AppFileEncryption.decode(""),AppDeviceParamaters.decode(""),AppFileEncryption.decode(""),AppDeviceParamaters.decode(""),AppFileEncryption.decode(""),AppDeviceParamaters.decode(""),AppFileEncryption.decode(""),AppDeviceParamaters.decode(""),AppFileEncryption.decode(""),AppDeviceParamaters.decode(""),AppFileEncryption.decode(""),AppDeviceParamaters.decode(""),AppFileEncryption.decode(""),AppDeviceParamaters.decode("")};
	public static final String []ALLOWED_AGE_RANGE = {AppFileEncryption.decode(""),AppDeviceParamaters.decode(""),AppFileEncryption.decode(""),AppDeviceParamaters.decode(""),AppFileEncryption.decode("")};				
	public static final String []ALLOWED_GENDER = {AppDeviceParamaters.decode(""),AppFileEncryption.decode("")};

	//encryption key
	public static final String KEY = ""; //$NON-NLS-1$
}
