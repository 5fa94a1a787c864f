/*
 * Checks how AppAd.createWithJsonData reads ad JSON: when an ad counts as a video, how its media
 * id is derived, and that missing required fields give null. A last test checks AppModuleCache's
 * per-URL resource hash. Each ad is built from the shared AD prefix plus the fields the test adds.
 */
package com.zalvebex.lb.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAdTest {
	/**
	 * Deliberately left without its closing brace; each test appends its extra fields and the
	 * brace.
	 */
	private static final String AD = "{positionX: 0, positionY: 0, closeTrackingUrls: [], clickTrackingUrls: [], fullScreen: 1";

	@Test
	public void videoAdWithoutMediaIdTakesTheSha1OfItsMediaUrl() throws Exception {
		// No mediaId is given, so the id is derived from the media URL.
		AppAd ad = AppAd.createWithJsonData(new JSONObject(AD + ", video: {mediaUrl: 'http://ads/v.mp4'}}"));
		assertTrue(ad.isVideo());
		// sha1("http://ads/v.mp4")
		assertEquals("713ac1fd893efd21696846a0f5d3bdc64c045c57", ad.getMediaId());
	}

	@Test
	public void videoAdKeepsItsGivenMediaId() throws Exception {
		AppAd ad = AppAd.createWithJsonData(new JSONObject(AD + ", video: {mediaUrl: 'http://ads/v.mp4', mediaId: 'm1'}}"));
		assertEquals("m1", ad.getMediaId());
	}

	@Test
	public void videoWithNeitherMediaIdNorMediaUrlIsNoVideo() throws Exception {
		// An empty video object is not enough to make the ad a video.
		AppAd ad = AppAd.createWithJsonData(new JSONObject(AD + ", video: {}}"));
		assertFalse(ad.isVideo());
		assertNull(ad.getMediaId());
	}

	@Test
	public void adWithoutTheRequiredFieldsIsNull() throws Exception {
		// Each ad lacks one field, positionX, closeTrackingUrls or fullScreen in turn, and each
		// gives null rather than an exception.
		assertNull(AppAd.createWithJsonData(new JSONObject("{positionY: 0, closeTrackingUrls: [], clickTrackingUrls: [], fullScreen: 1}")));
		assertNull(AppAd.createWithJsonData(new JSONObject("{positionX: 0, positionY: 0, clickTrackingUrls: [], fullScreen: 1}")));
		assertNull(AppAd.createWithJsonData(new JSONObject("{positionX: 0, positionY: 0, closeTrackingUrls: [], clickTrackingUrls: []}")));
	}

	@Test
	public void resourceUrlIsUpdatedUntilItsHashIsStored() {
		Context context = RuntimeEnvironment.getApplication();
		// A URL whose hash has not been stored yet counts as updated.
		assertTrue(AppModuleCache.isResourceUrlUpdated(context, "http://ads/res.zip"));
		AppModuleCache.updateResourceHash(context, "http://ads/res.zip");
		// Once updateResourceHash stores the hash, the same URL is no longer updated.
		assertFalse(AppModuleCache.isResourceUrlUpdated(context, "http://ads/res.zip"));
	}
}
