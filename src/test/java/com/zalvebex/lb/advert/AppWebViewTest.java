/*
 * Shows ads through AppModuleController and AppVideoModuleController in a Robolectric
 * AppModuleActivity, then plays the WebViewClient callbacks, JS interface calls and activity
 * lifecycle by hand. The checks cover listener events, placement, visibility and the tracking
 * requests that reach the TestServer. Each test gets its own server and an initialised
 * AppModuleCache. Tracking URLs point at that server, so awaitRequest confirms that a request was
 * actually sent.
 */
package com.zalvebex.lb.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.zalvebex.lb.TestServer;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.module.AppAd;
import com.zalvebex.lb.module.AppModuleActivity;
import com.zalvebex.lb.module.AppModuleCache;
import com.zalvebex.lb.module.AppModuleController;
import com.zalvebex.lb.module.AppModuleLoader;
import com.zalvebex.lb.module.AppVideoModuleController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewTest {
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Listener callbacks in order, mostly compared as a whole list.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * New for each test; its constructor points AppRequest at it through the system property.
	 */
	private TestServer server;

	private final AppModuleListener listener = new AppModuleListener() {
		public void onModuleLoaded(String placement) {
			events.add("loaded " + placement);
		}
		public void onModuleFailed(String placement, String description, boolean toCache) {
			events.add("failed " + placement);
		}
		public void onModuleClicked(String placement) {
			events.add("clicked " + placement);
		}
		public void onModuleClosed(String placement) {
			events.add("closed " + placement);
		}
		public void onMediaFinished(boolean success) {
			events.add("finished " + success);
		}
		public void onModuleCached(String placement) {}
	};

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		AppModuleCache.init(application);
	}

	@After
	public void tearDown() {
		// stop also clears the server property, so it does not carry over into another test.
		server.stop();
	}

	/**
	 * Lenient JSON with single quotes and bare names; the required fields and close and click URLs
	 * on this server are fixed, and the extra fields are spliced in before the closing brace.
	 */
	private AppAd ad(String fields) throws Exception {
		return AppAd.createWithJsonData(new JSONObject("{'': 200, positionX: 0, positionY: 0, fullScreen: 1, closeTrackingUrls: ['"
				+ server.url("/close") + "'], clickTrackingUrls: ['" + server.url("/click") + "'], " + fields + "}"));
	}

	/**
	 * Loading starts AppModuleActivity; Robolectric records that intent, and building the activity
	 * from it runs setup, which creates the views.
	 */
	private ActivityController<AppModuleActivity> showHtml(AppAd ad) {
		AppModuleController controller = new AppModuleController(application, new AppModuleLoader());
		controller.setListener(listener);
		controller.loadingModule(application, "html", ad);
		return Robolectric.buildActivity(AppModuleActivity.class, shadowOf(application).getNextStartedActivity()).setup();
	}

	/**
	 * Depth-first; the children of a matching view are not searched.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	/**
	 * Matches on the data of the last loadDataWithBaseURL call, since one activity can hold
	 * several web views, such as the overlay and ending views of a video ad.
	 */
	private static AppWebView showing(ActivityController<AppModuleActivity> activity, String html) {
		for (AppWebView webView : views(activity.get().getWindow().getDecorView(), AppWebView.class, new ArrayList<>())) {
			if (shadowOf(webView).getLastLoadDataWithBaseURL() != null && html.equals(shadowOf(webView).getLastLoadDataWithBaseURL().data)) {
				return webView;
			}
		}
		throw new AssertionError("no web view shows " + html);
	}

	@Test
	public void htmlInterstitialLoadsCentredTracksItsClickAndClosesFromThePage() throws Exception {
		ActivityController<AppModuleActivity> activity = showHtml(ad("html: '<a href=\"http://shop.example\">ad</a>'"));
		AppWebView webView = showing(activity, "<a href=\"http://shop.example\">ad</a>");
		DisplayMetrics screen = application.getResources().getDisplayMetrics();
		ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
		// For a screen 480 pixels wide this is (480 - 200) / 2 = 140.
		assertEquals((screen.widthPixels - 200) / 2, place.leftMargin);
		assertEquals((screen.heightPixels - 200) / 2, place.topMargin);

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// loadingURL is still null and visibility control is on, so onPageStarted hides the
		// elements.
		client.onPageStarted(webView, "about:blank", null);
		assertEquals(View.GONE, webView.getVisibility());
		// The controller does not ask for displayOnComplete here, so onPageFinished reports loaded
		// and shows the elements again.
		client.onPageFinished(webView, "about:blank");
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(List.of("loaded html"), events);

		// openNative is off, so after the click reaches the listener AppWebView records the
		// loading URL and returns false, letting the web view follow the link.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://shop.example"));
		server.awaitRequest("/click");
		assertEquals("clicked html", events.get(1));

		((AppJSInterface) shadowOf(webView).getJavascriptInterface(AppWebView.JS_INTERFACE_NAME)).close();
		// Runs any work that the close call queued on the main looper before the checks below.
		shadowOf(Looper.getMainLooper()).idle();
		server.awaitRequest("/close");
		assertEquals("closed html", events.get(2));
		// Closing from the page finishes the activity.
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void createdLayoutParamsKeepTheOffsets() {
		AppModuleController controller = new AppModuleController(application, new AppModuleLoader());
		// The arguments are width, height, left and top, in the order the assertion lists them.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) controller.createLayoutParams(100, 50, 30, 40);
		assertEquals(List.of(100, 50, 30, 40), List.of(params.width, params.height, params.leftMargin, params.topMargin));
	}

	@Test
	public void backClosesTheLoadedInterstitial() throws Exception {
		ActivityController<AppModuleActivity> activity = showHtml(ad("html: '<p>ad</p>'"));
		AppWebView webView = showing(activity, "<p>ad</p>");
		// Without this finish the events would not start with "loaded html".
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		activity.get().onBackPressed();
		server.awaitRequest("/close");
		assertEquals(List.of("loaded html", "closed html"), events);
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void resourceLoadedFalseFailsAnAdThatWaitsForIt() throws Exception {
		// With displayOnComplete set, onPageFinished does not report loaded, so the ad waits for
		// the page's resource report.
		ActivityController<AppModuleActivity> activity = showHtml(ad("html: '<p>ad</p>', displayOnComplete: 1"));
		AppWebView webView = showing(activity, "<p>ad</p>");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		((AppJSInterface) shadowOf(webView).getJavascriptInterface(AppWebView.JS_INTERFACE_NAME)).resourceLoaded(false);
		// Idling runs the posted report; the only event is the failure, since onPageFinished sent
		// no loaded event.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("failed html"), events);
	}

	@Test
	public void videoPlaysPausesResumesAndEnds() throws Exception {
		// The ad's local media path points at this file, and the test checks that the video view
		// plays that path.
		File media = new File(AppModuleCache.getCacheRoot(), "video1");
		try (FileWriter out = new FileWriter(media)) {
			out.write("video");
		}
		// Each media event has its own path on the server, so the awaits below tell start, pause,
		// resume and end apart.
		AppAd ad = ad("video: {mediaUrl: '" + server.url("/video.mp4") + "', backgroundHtml: '<p>bg</p>', overlayHtml: '<p>overlay</p>', "
				+ "endingHtml: '<p>end</p>', allowMediaNotifier: 1, mediaNotifierPercent: 100, mediaStartUrls: ['" + server.url("/start")
				+ "'], mediaPauseUrls: ['" + server.url("/pause") + "'], mediaResumeUrls: ['" + server.url("/resume")
				+ "'], mediaEndUrls: ['" + server.url("/end") + "']}");
		ad.setMediaLocalPath(media.getPath());
		AppVideoModuleController controller = new AppVideoModuleController(application, new AppModuleLoader());
		controller.setListener(listener);
		controller.loadingModule(application, "video", ad);
		ActivityController<AppModuleActivity> activity = Robolectric.buildActivity(AppModuleActivity.class,
				shadowOf(application).getNextStartedActivity()).setup();

		AppWebView overlay = showing(activity, "<p>overlay</p>");
		// Finishing the overlay page reports the module loaded and starts playback, which fires
		// the start URL.
		shadowOf(overlay).getWebViewClient().onPageFinished(overlay, "about:blank");
		server.awaitRequest("/start");
		assertEquals(List.of("loaded video"), events);
		AppVideoView video = views(activity.get().getWindow().getDecorView(), AppVideoView.class, new ArrayList<>()).get(0);
		assertEquals(media.getPath(), shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());

		// Pausing the activity pauses the video and fires the pause URL; resuming reverses both.
		activity.pause();
		server.awaitRequest("/pause");
		assertFalse(video.isPlaying());
		activity.resume();
		server.awaitRequest("/resume");
		assertTrue(video.isPlaying());

		// Completion is triggered by hand; it brings up the ending HTML, fires the end URL and
		// reports finished true.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		showing(activity, "<p>end</p>");
		server.awaitRequest("/end");
		assertEquals(List.of("loaded video", "finished true"), events);
	}
}
