package com.zalvebex.lb.request;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalvebex.lb.listener.AppListener;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.re.AppReController;
import com.zalvebex.lb.track.AppTracker;
import com.zalvebex.lb.util.AppConstants;
import com.zalvebex.lb.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call to the ad server: module and native requests, install sync, tracking URLs and re-engagement.
 */
public class AppRequest {

	/**
	 * System property that points the SDK at another server, given as scheme, host and port (http://127.0.0.1:8080).
	 */
	public static final String SERVER_PROPERTY = "com.zalvebex.lb.server";

	/**
	 * Which server address a request goes to.
	 */
	public enum TYPE {
		MODULE(AppConstants.MODULE_PREFIX, AppConstants.MODULE_URL),
		INSTALL(AppConstants.INSTALL_PREFIX, AppConstants.INSTALL_URL);

		private final String prefix;
		private final String path;

		TYPE(String prefix, String path) {
			this.prefix = prefix;
			this.path = path;
		}

		public String getUrl() {
			String server = System.getProperty(SERVER_PROPERTY);
			if (server == null) {
				server = AppConstants.URL_SCHEME + prefix + AppConstants.DOMAINS[0];
			}
			return server + "/" + path;
		}
	}

	public static void requestModule(Context context, TYPE type, Map<String, String> data, String apiKey, String placementId, boolean toCache, String request, AppListener listener) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("apikey", apiKey);
		params.put("placementid", placementId);
		params.put("request", request);
		request(type, data, params, listener);
	}

	public static void requestNative(Context context, TYPE type, Map<String, String> data, String apiKey, ATNativeAdOptions options, AppListener listener) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("apikey", apiKey);
		params.put("width", String.valueOf(options.getWidth()));
		params.put("height", String.valueOf(options.getHeight()));
		params.put("type", options.getType());
		params.put("sid", options.getSid());
		request(type, data, params, listener);
	}

	/**
	 * GETs the address of the type with the params, the data and the session in its query, in the background,
	 * then hands the answer's body (or null on failure) to the listener on the main thread.
	 */
	private static void request(TYPE type, Map<String, String> data, Map<String, String> params, final AppListener listener) {
		if (data != null) {
			params.putAll(data);
		}
		params.put("session", AppTracker.getSessionStore());
		Uri.Builder url = Uri.parse(type.getUrl()).buildUpon();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() != null) {
				url.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		launchTask(new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... urls) {
				return fetch(urls[0]);
			}

			@Override
			protected void onPostExecute(String body) {
				if (listener != null) {
					ArrayList<String> responses = null;
					if (body != null) {
						responses = new ArrayList<String>();
						responses.add(body);
					}
					listener.onServerSync(responses);
				}
			}
		}, url.build().toString());
	}

	/**
	 * Returns the body of a GET of the url, or null when it fails or the answer is not 2xx.
	 */
	static String fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(AppConstants.TIMEOUT_CONNECTION);
			conn.setReadTimeout(AppConstants.TIMEOUT_SOCKET);
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				AppLog.e("", "HTTP " + status + " for " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			AppLog.e("", e + " for " + url);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static void launchTask(AsyncTask<String, ?, ?> task, String... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Fires tracking URLs; their answers are dropped.
	 */
	public static class AppTrackTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... urls) {
			for (String url : urls) {
				fetch(url);
			}
			return null;
		}
	}

	/**
	 * Fetches the re-engagement configuration and hands it to the controller.
	 */
	public static class AppReTask extends AsyncTask<String, Void, JSONObject> {
		private final AppReController controller;
		private final String url;

		public AppReTask(AppReController controller, Context context, String url) {
			this.controller = controller;
			this.url = url;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			if (url == null || url.length() == 0) {
				return null;
			}
			String body = fetch(url);
			try {
				return body == null ? null : new JSONObject(body);
			} catch (JSONException e) {
				AppLog.e("", e + " for " + url);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			controller.setResults(json);
			controller.reEngagementInitialized();
		}
	}
}
