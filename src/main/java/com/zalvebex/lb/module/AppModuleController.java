/*
 * Shows an HTML module in an overlay on top of an activity and tears it down again when it is
 * closed. loadingModule stores the ad and starts AppModuleActivity with this controller.
 * displayModuleInCurrentActivity then creates an AppWebView, copies the ad's size, position, mask
 * and tracking settings into static fields, and loads the HTML. After that, setupLayout stacks a
 * dimming mask, the web view and a close button in a RelativeLayout. Web view callbacks report to
 * the module listener and the loader listener and fire tracking URLs. Closing goes through
 * destroyAd. Most of the state is static, so every instance shares it and the last module
 * displayed overwrites it.
 */
package com.zalvebex.lb.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvebex.lb.advert.AppWebView;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.listener.AppModuleLoaderListener;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppLog;

import java.io.File;
import java.util.ArrayList;

public class AppModuleController extends AppModuleControllerBase {
	/**
	 * Per-instance guard that makes destroyModule run the close path at most once.
	 */
	private boolean moduleDestroyed = false;

	/**
	 * These statics are filled from the ad in displayModuleInCurrentActivity and read later by
	 * setupLayout and updateLayout.
	 */
	private static boolean fullScreen = true;
	/**
	 * When this is 0, updateLayout may swap width and height so the ad's shape matches the
	 * screen's orientation.
	 */
	private static int orientation;
	private static int positionX;
	private static int positionY;
	private static int adHeight;
	private static int adWidth;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * A fraction from 0 to 1 that setupLayout scales to a 0–255 alpha for the mask.
	 */
	private static float maskAlpha = 0.5f;
	/**
	 * Set by onAppModuleLoaded or setAdLoaded, and cleared by resetAd.
	 */
	private static boolean adLoaded = false;
	private static boolean onAdLoaded = false;
	private static ArrayList<String> closeTrackingUrls;
	private static ArrayList<String> clickTrackingUrls;
	private static boolean adDestroyed = false;

	/**
	 * Only one web view exists at a time; destroyWebView nulls it and the next display creates a
	 * new one.
	 */
	private static AppWebView webView;
	private static String html = "";
	/**
	 * Either supplied through setLayout or created lazily in setupLayout.
	 */
	private RelativeLayout layout;
	private View maskView = null;
	private static ViewGroup webParent;
	private AppModuleLoaderListener loaderListener;
	/**
	 * True only when AppModuleActivity.startActivity did not throw; destroyAd finishes the
	 * activity only in that case.
	 */
	private boolean activityLaunched;
	static final int REQUEST_CODE = 10001;
	
	
	/**
	 * Add close button on View
	 */
	private void addCloseButton() {
	     // The button is square, with both sides taken from the ad's close size.
	     int buttonHeight =  ad.getCloseSize();
	     int buttonWidth =  ad.getCloseSize();
		
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(buttonWidth, buttonHeight);
		// The top and right margins are 10% of the button size, so a size of 50 gives a 5 px inset
		// from the web view's top-right corner.
		marginParams.setMargins(0, buttonHeight * 10 / 100, buttonWidth * 10 / 100, 0);
        final RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(marginParams);
		
        //anchor to the web view's top right corner
		webView.setId(88888888);
		closeParams.addRule( RelativeLayout.ALIGN_TOP, webView.getId());
		closeParams.addRule( RelativeLayout.ALIGN_RIGHT, webView.getId());
		
		final ImageButton closeButton = new ImageButton(activity);
		closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		closeButton.setPadding(0,0,0,0);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		
		closeButton.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View arg0) 
			{
				onCloseClick (webView);
			}
		});
		
		//set the close image
		Bitmap bitmap = BitmapFactory.decodeFile (AppModuleCache.getResourceFolder () + AppAd.unscrambleString("") + AppModuleCache.CLOSE_IMAGE);
		closeButton.setImageBitmap(bitmap);
		
		// With a delay of 0 the button is shown at once. Otherwise a spinner takes the same slot
		// until the delay has passed.
		if (ad.getCloseDelay() == 0)
		{
			//showing the close button
			closeButtonShown = true;
			layout.addView(closeButton, closeParams);
		}
		else
		{

			//use loading image as background
			Drawable drawable = Drawable.createFromPath (AppModuleCache.getResourceFolder () + AppDeviceParamaters.unscrambleString("") + AppModuleCache.LOAD_IMAGE);
			final ImageView loadingImage = new ImageView(activity);
			loadingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			loadingImage.setPadding (0,0,0,0);
			loadingImage.setBackgroundDrawable(drawable);
		
			// spin the loading image until the close button appears
			RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(2000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.RESTART);
			
			
			// Start animating the image
			loadingImage.startAnimation(anim);
			// The empty listener makes the spinner clickable, so taps on it are consumed and don't
			// reach the web view underneath.
			loadingImage.setOnClickListener(new OnClickListener () {
				@Override
				public void onClick(View arg0) 
				{
				}
			});
			
			//add the loading image to the layout
			layout.addView(loadingImage, closeParams);
		
			// Runs on the Handler created in displayModuleInCurrentActivity. The delay is in
			// seconds, so a close delay of 5 becomes 5000 ms.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					//clear the loading image
					loadingImage.clearAnimation();
					
					layout.removeView(loadingImage);
					
					//then show the close button
					layout.addView(closeButton, closeParams);
					closeButtonShown = true;
				}
			}, ad.getCloseDelay() * 1000);
		}
		
	}

	@Override
	public void showElements(WebView webView)
	{
		// Acts on the static web view, not the argument. Any exception, for example when layout is
		// still null, is silently ignored.
		try
		{
			//show mask view
			if (fullScreen  && maskView != null) {
				maskView.setVisibility(View.VISIBLE);
			}
			//show webview
			AppModuleController.webView.setVisibility(View.VISIBLE);
			AppModuleController.webView.requestFocus();
			
			//show webview toolbar
			layout.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Clears the load flags at once, but the view teardown is posted to the UI thread, because
	 * views may only be changed there.
	 */
	private void resetAd()
	{
		try
		{
			webView.setLoadingURL(null);
			webView.stopLoading();
		}
		catch (Exception e)
		{
		}
		
		AppLog.i("",  AppAd.unscrambleString(""));
		adDestroyed = true;
		adLoaded = false;
		onAdLoaded = false;

		
		try
		{

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked inside the runnable because an earlier teardown may already have
                    // nulled the shared web view.
                    if (webView != null)
                    {
                        destroyWebView(webView);
                    }//if null //runs on ui thread
                }
            });
            
		}
		catch (Exception e)
		{
			AppLog.e("", AppDeviceParamaters.unscrambleString("")+e.getMessage());
		}
	}

	public void onDestroy() 
	{
	}

	/**
	 * The listener hears the click only if it came from the current web view. The click tracking
	 * URLs are fired in every case.
	 */
	@Override
	public void onLinkClick(WebView webView, String url) 
	{
		AppLog.d("", AppAd.unscrambleString("")+url);
		if (webView == this.webView && listener != null)
		{
			onClicked(listener, moduleName, url);
		}
		AppLog.d("", AppDeviceParamaters.unscrambleString("")+ clickTrackingUrls);
		if (clickTrackingUrls != null && clickTrackingUrls.size() > 0)
		{
			for ( int i = 0; i < clickTrackingUrls.size(); i++)
			{
				// Each URL is tried separately, so one failing request doesn't stop the others.
				try {
					AppLog.d("", AppAd.unscrambleString("")+clickTrackingUrls.get(i));
					trackUrl(clickTrackingUrls.get(i));
				}
				catch (Exception e)
				{
					
				}
			}
		}
	}

	/**
	 * loadingStarted gates isModuleLoaded and the onClosed report in destroyAd.
	 */
	@Override
	public void onAppModuleLoaded(WebView webView) 
	{
		//set the loading flag true
		loadingStarted = true;
		adLoaded = true;
		loaderListener.onModuleCompleted("", moduleToCacheRequest, false);
		
		onLoaded(listener, moduleName);
	}

	
	/**
	 * Centres the web view on the current screen, replacing the positionX/positionY margins that
	 * setupLayout applied.
	 */
	public void updateLayout(int orientation)
	{
		AppLog.d("", AppDeviceParamaters.unscrambleString(""));

		// These locals hide the static screen fields, so the static values stay unchanged here.
		int[] screenWidth_Height = AppDeviceParamaters.getScreenWidthHeight(activity);
	
		int screenWidth = screenWidth_Height[0];
        int screenHeight = screenWidth_Height[1];

        if (webView != null)
        {
	        // Example: a 320×480 ad with orientation 0 on a 1280×720 landscape screen is laid out
	        // 480 wide and 320 tall, with margins (1280-480)/2=400 and (720-320)/2=200.
	        if (AppModuleController.orientation == 0 && (orientation == Configuration.ORIENTATION_PORTRAIT && AppModuleController.adWidth > AppModuleController.adHeight ||
	        	orientation == Configuration.ORIENTATION_LANDSCAPE && AppModuleController.adWidth < AppModuleController.adHeight))
	        {
		        	ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(AppModuleController.adHeight, AppModuleController.adWidth);
					marginParams.setMargins((screenWidth-AppModuleController.adHeight)/2, (screenHeight-AppModuleController.adWidth)/2, 0,0);
			        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);        
			        layout.updateViewLayout(webView, layoutParams);
	        }
	        else 
	        {
	        	ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(AppModuleController.adWidth, AppModuleController.adHeight);
				marginParams.setMargins((screenWidth-AppModuleController.adWidth)/2, (screenHeight-AppModuleController.adHeight)/2, 0,0);
		        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);        
		        layout.updateViewLayout(webView, layoutParams);
	        }
        }
        
		
		// When fullScreen is set, the mask is resized to cover the whole current screen. This
		// relies on setupLayout having created the mask.
		if (fullScreen )
		{
			ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(screenWidth, screenHeight);
			marginParams.setMargins(0,0,0,0);
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);        
	        layout.updateViewLayout(maskView, layoutParams);
		}
	}
	
	
	/**
	 * Returns false if building the file name or deleting the files throws.
	 */
	boolean deleteCachedAd()
	{
		try
		{
			AppLog.v("", AppAd.unscrambleString("")+ moduleName);
			File moduleFileName = AppModuleCache.getFileName (moduleName, ad, "");
			AppLog.v("", AppDeviceParamaters.unscrambleString("")+ moduleFileName.getAbsolutePath());
			return AppModuleCache.deleteFilesByTimeStampOfAdFile (moduleFileName);
		}
		catch (Exception e)
		{
			AppLog.printStackTrace("", e);
			return false;
		}	
	}
	

	public boolean getAdDestroyed()
	{
		return adDestroyed;
	}
	
	/**
	 * Hides only the web view and the layout; the mask's own visibility is left unchanged.
	 */
	@Override
	public void hideElements(WebView webView)
	{
		try
		{
			//hide webview
			AppModuleController.webView.setVisibility(View.GONE);

			
			//hide webview toolbar
			layout.setVisibility(View.GONE);
			
		}
		catch (Exception ex) {}
	}

	public boolean getAdLoaded()
	{
		return adLoaded;
	}
	
	private void loadHtml(String html) 
	{

		// A null document returns before the loader is told anything and before any layout is
		// built, so nothing is shown.
		if (html == null)
		{
			AppLog.d("", AppAd.unscrambleString(""));
			return;
		}
		
		// The loader is told the module is displayed before the HTML starts loading.
		loaderListener.onModuleDisplayed (true);
		
		AppLog.d("", AppDeviceParamaters.unscrambleString("")+html);
		webView.setLoadingURL(null);
		webView.loadDataWithBaseURL(null, html, AppAd.unscrambleString("") , AppDeviceParamaters.unscrambleString(""), null);
		
		setupLayout();
	}
	
	/**
	 * Views are added as mask, then web view, then close button. RelativeLayout draws later
	 * children on top, so the button lies above the ad and the ad above the mask.
	 */
	private void setupLayout()
	{
		AppLog.d("", AppAd.unscrambleString(""));
		
		//create relative layout
		if (layout == null)
		{
			AppLog.d("", AppDeviceParamaters.unscrambleString(""));
			layout = new RelativeLayout(activity);
		}
		
		AppLog.d("", AppAd.unscrambleString("")+screenWidth+AppDeviceParamaters.unscrambleString("")+screenHeight);
 		try {

			//create mask view
			if (fullScreen )
			{
				AppLog.d("", AppAd.unscrambleString(""));
				// A new mask is created on every call. The mask starts invisible, and showElements
				// makes it visible.
				maskView = new View(activity);
				maskView.setMinimumHeight(-1);
				maskView.setMinimumWidth(-1);
				maskView.setBackgroundColor(Color.BLACK);
				
				// Example: a maskAlpha of 0.5 gives (int)(127.5) = 127.
				int opacity = (int)(255*maskAlpha);
				maskView.getBackground().setAlpha(opacity);
				maskView.setVisibility(View.INVISIBLE);
				// The empty listener makes the mask consume taps, so content behind the overlay
				// can't be touched.
				maskView.setOnClickListener(new OnClickListener () {
					@Override
					public void onClick(View arg0) 
					{
					}
				});
				
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(screenWidth, screenHeight);
				marginParams.setMargins(0,0,0,0);
		        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);        
		        layout.addView(maskView, layoutParams);
		        AppLog.d("", AppDeviceParamaters.unscrambleString(""));

			}
		} catch (Exception e) {
			AppLog.e("", e.getMessage());
		}			

		
		if (webView != null)
		{
			AppLog.d("", AppAd.unscrambleString(""));
			
			//do we have a parent
	        webParent = (ViewGroup) webView.getParent();
	        if (webParent != null)
	        {
	        	//yes
	        	webParent.removeView(webView);
	        }
	        else
	        {
	        	AppLog.d("", AppDeviceParamaters.unscrambleString(""));
	        }
			
			ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
			marginParams.setMargins(positionX, positionY, 0,0);
		    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);        
		    layout.addView(webView, layoutParams);
		    
		    AppLog.d("", AppAd.unscrambleString(""));
		    
			webView.setBackgroundColor(0x00000000); 
			webView.requestFocus();
		}
		
		addCloseButton ();
		// Runs after the web view is added, so the centred layout replaces the initial position
		// margins.
		updateLayout (activity.getResources().getConfiguration().orientation);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
			    params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// addContentView throws if the layout is still attached from an earlier display, so it is
		// detached and added again.
		try
		{
			activity.addContentView(layout, params);
		}
		catch (Exception e)
		{
			//remove from parent
			AppLog.d("", AppDeviceParamaters.unscrambleString(""));
			try
			{
				ViewGroup parentView = (ViewGroup) layout.getParent();
				parentView.removeView(layout);
			}
			catch (Exception e1)
			{
				AppLog.printStackTrace("", e1);
				AppLog.e("", AppAd.unscrambleString("")+e1.getMessage());
			}
			activity.addContentView(layout, params);
		}

		AppLog.d("", AppDeviceParamaters.unscrambleString(""));
	}
	

	/**
	 * A null argument keeps the activity already stored. The method always returns true.
	 */
	public boolean displayModuleInCurrentActivity(Activity activity) 
	{
		AppLog.d("", AppAd.unscrambleString(""));
		
		if ( activity != null )
		{
			this.activity = activity;
		}

		// The Handler binds to the calling thread's looper. The delayed close-button change runs
		// there, so this must be called on the UI thread.
		handler = new Handler();
		
		//create the webview
		webView = new AppWebView(this.activity, this);
		
		//set the open behavior
		webView.setOpenNative(ad.isOpenNative());
		
		AppLog.d("", AppDeviceParamaters.unscrambleString(""));
		
		DisplayMetrics metrics = this.activity.getApplicationContext().getResources().getDisplayMetrics();
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		
		adHeight = ad.getHeight();
		adWidth = ad.getWidth();
		orientation = ad.getOrientation();
		positionX = ad.getPositionX();
		positionY = ad.getPositionY();
		closeTrackingUrls = ad.getCloseTrackingUrls();
		clickTrackingUrls = ad.getClickTrackingUrls();
		fullScreen = ad.isFullScreen();
		maskAlpha = ad.getMaskAlpha();
		html = ad.getHtml();
		
		loadHtml(html);
		return true;
	}
	
	/**
	 * Writes the ad with saveEncryptedAd to the same file name that deleteCachedAd later looks up.
	 */
	boolean cacheAd( String moduleName, AppAd ad)
	{
		return AppModuleCache.saveEncryptedAd (AppModuleCache.getFileName(moduleName, ad, ""), ad);
	}
	
	/**
	 * Only visibility is set through the parameter. Removal, destroy and nulling act on the static
	 * web view, and afterwards the mask and the whole layout are detached.
	 */
	private void destroyWebView(View webView)
	{
		webView.setVisibility(View.GONE);
		
		layout.removeView(this.webView);
		this.webView.destroy();
		
		this.webView = null;
		
		removeMaskView();
		
		//remove from parent
		try
		{
			ViewGroup parentView = (ViewGroup) layout.getParent();
			parentView.removeView(layout);
		}
		catch (Exception e)
		{
			AppLog.e("", AppAd.unscrambleString("")+e.getMessage());
		}
	}

	@Override
	public void setLoading(WebView webView, boolean loading) 
	{
	}

	@Override
	public void onCloseClick(WebView webView)
	{
		AppLog.d("", AppDeviceParamaters.unscrambleString(""));
		
		// Reads the close URLs from the ad itself, not from the static closeTrackingUrls. They are
		// fired before teardown, each one independently.
		ArrayList<String> trackUrls = ad.getCloseTrackingUrls ();
		AppLog.d("", AppAd.unscrambleString("")+trackUrls);
		if (trackUrls != null && trackUrls.size() > 0)
		{
			for ( int i = 0; i < trackUrls.size(); i++)
			{
				try {
					AppLog.d("", AppDeviceParamaters.unscrambleString("")+trackUrls.get(i));
					trackUrl(trackUrls.get(i));
				}
				catch (Exception e)
				{
					
				}
			}
		}
		
		destroyAd (AppModuleController.webView);
	}

	@Override
	public boolean isDisplayOnComplete() 
	{
		return ad.isDisplayOnComplete ();
	}

	public boolean getOnAdLoaded()
	{
		return onAdLoaded;
	}


	private void removeMaskView()
	{
		AppLog.d("", AppAd.unscrambleString(""));
		try
		{
			layout.removeView(maskView);
			maskView = null;
		}
		catch (Exception e)
		{
			AppLog.e("", AppDeviceParamaters.unscrambleString("")+e.getMessage());
		}
	}

	@Override
	public boolean isModuleLoaded() 
	{
		return loadingStarted;
	}

	@Override
	public void controlMedia(WebView webView, String url) 
	{
	}
	
	/**
	 * Steps in order: reset the state and views, delete the cached files, tell the loader nothing
	 * is displayed, finish the activity if this controller launched it, and report onClosed only
	 * if loading had completed.
	 */
	@Override
	public void destroyAd(WebView webView)
	{	
			AppLog.i("", AppAd.unscrambleString(""));
			adDestroyed = true;
			resetAd();
			deleteCachedAd();
			
			//update the loader
			loaderListener.onModuleDisplayed (false);
			
			//we launched an activity? Finish it
			if (activityLaunched) activity.finish();
			
			//if the module finished loading, report it closed
			if (loadingStarted) onClosed(listener, moduleName);
	}

	@Override
	public void setListener(AppModuleListener listener) 
	{
		this.listener = listener;
	}
	
	public AppModuleController(Context context, AppModuleLoaderListener loaderListener)  
	{
		this.loaderListener = loaderListener;
	}

	public void setAdLoaded(boolean status)
	{
		adLoaded = status;
	}
	
	/**
	 * destroyModule is idempotent per instance. It uses the same close path as the close button,
	 * including the close tracking.
	 */
	@Override
	public void destroyModule() 
	{
		if (!this.moduleDestroyed)
		{
			this.moduleDestroyed = true;
			onCloseClick(webView);
		}
	}

	/**
	 * Clears the failure, loading and closed flags so a reused controller starts fresh for the new
	 * ad.
	 */
	@Override
	public void loadingModule(Context context, String moduleName, AppAd ad) 
	{
		//reset the module state
		failed = false;
		loadingStarted = false;
		closed = false;


		if (moduleDestroyed) 	AppLog.d ("", AppDeviceParamaters.unscrambleString(""));

		this.ad = ad;//save the ad object
		this.activityLaunched = false;
		this.moduleName = moduleName;


		// If no activity can handle the launch, the error is logged and activityLaunched stays
		// false, so destroyAd won't try to finish an activity.
		try
		{
			AppModuleActivity.startActivity(context, this, ad);
			activityLaunched = true; //flag to kill it off
		}
		catch (ActivityNotFoundException e)
		{
			AppLog.ue(AppAd.unscrambleString(""));
		}
		
	}
	
	/**
	 * A layout set here is reused by setupLayout instead of a new one being created.
	 */
	public void setLayout(RelativeLayout layout) 
	{
		this.layout = layout;
	}


	public void setAdDestroyed(boolean adDestroyed) 
	{
		AppModuleController.adDestroyed = adDestroyed;
	}
	
}
