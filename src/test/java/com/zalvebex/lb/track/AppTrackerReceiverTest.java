/*
 * These tests check that AppTrackerReceiver stores a broadcast's string extra in shared
 * preferences, or a default when the intent has no extra, and that Robolectric runs with the
 * manifest's package name and target SDK 30.
 */
package com.zalvebex.lb.track;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTrackerReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads back the preference file and key that the receiver writes. It returns null if nothing
	 * was stored.
	 */
	private String stored() {
		return context.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null);
	}

	@Test
	public void storesTheExtraOfTheBroadcast() {
		new AppTrackerReceiver().onReceive(context, new Intent().putExtra("", "utm_source=test"));
		assertEquals("utm_source=test", stored());
	}

	@Test
	public void storesTheDefaultWithoutTheExtra() {
		new AppTrackerReceiver().onReceive(context, new Intent());
		assertEquals("", stored());
	}

	@Test
	public void runsUnderTheManifestsPackageAndTarget() {
		assertEquals("com.zalvebex.lb", context.getPackageName());
		assertEquals(30, context.getApplicationInfo().targetSdkVersion);
	}
}
