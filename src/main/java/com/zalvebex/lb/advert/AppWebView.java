package com.zalvebex.lb.advert;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalvebex.lb.listener.AppModuleControllerListener;
import com.zalvebex.lb.module.AppModuleLoader;
import com.zalvebex.lb.util.AppConstants;

/**
 * The web view that every piece of ad HTML is shown in. It reports its loading, links and close to the controller.
 */
public class AppWebView extends WebView {

	/**
	 * Name under which the ad HTML reaches its AppJSInterface.
	 */
	public static final String JS_INTERFACE_NAME = "AppJSInterface";

	private AppModuleControllerListener listener;
	private String loadingURL;
	private boolean openNative = false;
	private boolean visibilityControl = true;

	public AppWebView(Context context, AppModuleControllerListener listener) {
		super(context);
		this.listener = listener;
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new AppJSInterface(context, listener, this), JS_INTERFACE_NAME);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (visibilityControl && loadingURL == null) {
					AppWebView.this.listener.hideElements(AppWebView.this);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadingURL == null && !AppWebView.this.listener.isDisplayOnComplete()) {
					onContentLoaded();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AppWebView.this.listener.onAppModuleFailed(failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains(AppConstants.CLOSEKEYWORD)) {
					AppWebView.this.listener.onCloseClick(AppWebView.this);
					return true;
				}
				AppWebView.this.listener.onLinkClick(AppWebView.this, url);
				if (openNative) {
					AppModuleLoader.openExternalURL(getContext(), url);
					return true;
				}
				setLoadingURL(url);
				return false;
			}
		});
	}

	private void onContentLoaded() {
		listener.onAppModuleLoaded(this);
		if (visibilityControl) {
			listener.showElements(this);
		}
	}

	/**
	 * The link being followed inside the web view; null while the ad content loads.
	 */
	public void setLoadingURL(String url) {
		loadingURL = url;
	}

	public void setOpenNative(boolean openNative) {
		this.openNative = openNative;
	}

	public void setVisibilityControl(boolean visibilityControl) {
		this.visibilityControl = visibilityControl;
	}

	/**
	 * The page's own report, through AppJSInterface, of whether its resources loaded.
	 */
	public void setResourceLoaded(final boolean loaded) {
		post(new Runnable() {
			@Override
			public void run() {
				if (loaded) {
					onContentLoaded();
				} else {
					listener.onAppModuleFailed(getUrl());
				}
			}
		});
	}

	public static void showInternetDialog(Context context) {
		Toast.makeText(context, AppConstants.MODULE_ERROR_NETWORK, Toast.LENGTH_LONG).show();
	}
}
