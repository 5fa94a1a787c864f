/*
 * Checks the two re-engagement paths under Robolectric: each receiver starts its service, and each
 * service does its work. The boot path runs the controller's AsyncTask synchronously through a
 * replaced executor and counts it. The alarm path checks the boolean that the service stores in
 * shared preferences.
 */
package com.zalvebex.lb.re;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReEngagementTest {
	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void bootStartsTheServiceWhoseControllerRunsItsTaskToTheEnd() {
		List<Runnable> tasks = new ArrayList<>();
		// Replaces the AsyncTask executor so each task is recorded and then run at once on the
		// calling thread.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.add(task);
			task.run();
		});
		new AppBootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(AppBootReceiverService.class.getName(), started.getComponent().getClassName());

		// startCommand runs onStartCommand, whose task runs straight away through the executor
		// above.
		Robolectric.buildService(AppBootReceiverService.class, started).create().startCommand(0, 1);
		// Exactly one task was started by the service.
		assertEquals(1, tasks.size());
		// the task's result reaches setResults and reEngagementInitialized on the main thread
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmStartsTheServiceThatSetsTheNotificationFlag() {
		// A bare intent with no action is enough for this receiver to start its service.
		new AppReEngagement().onReceive(application, new Intent());
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(AppReEngagementService.class.getName(), started.getComponent().getClassName());

		Robolectric.buildService(AppReEngagementService.class, started).create().startCommand(0, 1);
		// The default is false, so only a stored true passes.
		assertTrue(application.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("", false));
	}
}
