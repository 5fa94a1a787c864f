/*
 * Base class for ad-module controllers that records per-module load and cache times in static maps
 * shared by all instances, and reports load, cache, click, close and failure events to an
 * AppModuleListener. Calling onCached and then onLoaded for a module lets
 * getLastCacheToDisplayTime report the seconds between the two. A click posts a delayed fallback
 * on the handler that opens the click URL externally unless onClosed runs first, because onClosed
 * sets closed and clears the handler's pending callbacks. Closing can also start a fresh cache
 * load through AppTracker when auto-cache is enabled.
 */
package com.zalvebex.lb.module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.listener.AppModuleControllerListener;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.track.AppTracker;
import com.zalvebex.lb.util.AppConstants;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppLog;

import java.util.HashMap;

public abstract class AppModuleControllerBase implements AppModuleControllerListener {
    protected AppAd ad;
    protected Activity activity = null;
    protected boolean moduleToCacheRequest = false;
    /**
     * listener and moduleName are static, so every controller instance reads the same values, and
     * onAppModuleFailed reports with them.
     */
    protected static AppModuleListener listener = null;
    protected static String moduleName;
    protected boolean loadingStarted = false;
    protected boolean failed = false;
    protected boolean closed = false;
    protected boolean closeButtonShown = false;
    /**
     * Both maps are keyed by module name, so a later call for the same name overwrites the earlier
     * time.
     */
    protected static HashMap<String, Long> cacheTimes = new HashMap<String, Long>();
    protected static HashMap<String, Long> loadTimes = new HashMap<String, Long>();
    protected Handler handler;

    public abstract void destroyModule();

    public abstract void setListener(AppModuleListener listener);

    public void resume(){
    }

    public void pause(){
    }

    public static void onLoaded(AppModuleListener appModuleListener, String module_name){
        loadTimes.put(module_name, System.currentTimeMillis());
        AppLog.ui(BuildConfig.decode("") + module_name + AppDeviceParamaters.k(""));
        if (appModuleListener != null){
            appModuleListener.onModuleLoaded(module_name);
        }
    }

    /**
     * When forNextRequest is true, only the timestamp is recorded and the listener is not
     * notified.
     */
    public static void onCached(AppModuleListener appModuleListener, String module_name, boolean forNextRequest){
        cacheTimes.put(module_name, System.currentTimeMillis());
        AppLog.ui(BuildConfig.decode("") + module_name + AppDeviceParamaters.k(""));
        if (appModuleListener != null){
            if (!forNextRequest) {
                appModuleListener.onModuleCached(module_name);
            }
        }
    }

    public static void trackUrl(String trackUrl){
        AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{trackUrl});
    }

    /**
     * Example: cached at 10000 ms and loaded at 13500 ms gives 3500 / 1000 = 3 seconds, since
     * integer division truncates. The result is 0 if either time is missing or the load is not
     * later than the cache.
     */
    public static long getLastCacheToDisplayTime(String module_name){
        Long cacheTime = cacheTimes.get(module_name);
        Long loadTime = loadTimes.get(module_name);
        if (cacheTime != null && loadTime != null){
            if (loadTime > cacheTime){
                return (loadTime - cacheTime) / 1000;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Width and height set the layout size, x and y become the left and top margins, and the right
     * and bottom margins are zero.
     */
    public ViewGroup.LayoutParams createLayoutParams(int width, int height, int x, int y){
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(width, height);
        marginLayoutParams.setMargins(x, y, 0, 0);
        return marginLayoutParams;
    }

    public abstract void loadingModule(Context context, String appId, AppAd ad);

    @Override
    public void onAppModuleFailed(String error){
        failed = true;
        AppModuleLoader.onFailed(listener, moduleName, error, false, false);
    }

    @Override
    public boolean isModuleFailed() {
        return failed;
    }

    public void onClicked(AppModuleListener listener, String module_name, final String clickUrl) {
        AppLog.ui(BuildConfig.decode("") + module_name + AppDeviceParamaters.k(""));
        // The fallback needs an activity to open the URL and a handler to post on; without them,
        // only the listener is notified.
        if (activity != null && handler != null && clickUrl != null){
            // If the module has not been closed 15 seconds after the click, open the URL externally
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.i("", BuildConfig.decode("") + closed);
                    // closed is read when the timer fires, so a close during the delay cancels the
                    // external open.
                    if (!closed){
                        destroyModule();
                        AppModuleLoader.openExternalURL(activity, clickUrl);
                    }
                }
            }, AppConstants.TIMEOUT_MODULE_CLICK);
        }

        if (listener != null){
            listener.onModuleClicked(module_name);
        }
    }

    public void onClosed(final AppModuleListener listener, final String module_name) {
        closed = true;
        if (activity != null && handler != null) {
            // Passing null removes every pending callback and message on this handler, including
            // the click fallback.
            handler.removeCallbacksAndMessages(null);
        }
        AppLog.ui(BuildConfig.decode("") + module_name + AppDeviceParamaters.k(""));
        // The application context is used because the activity reference is cleared just below.
        if (AppTracker.autoCacheEnabled() && activity != null){
            AppTracker.loadModuleToCache(activity.getApplicationContext(), module_name, null, AppTracker.autoCacheEnabled());
        }

        if (activity != null){
            activity = null;
        }

        if (listener != null){
            listener.onModuleClosed(module_name);
        }
    }

    public void setModuleToCacheRequest(boolean flag) {
        this.moduleToCacheRequest = flag;
    }
}
