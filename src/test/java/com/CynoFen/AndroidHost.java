package com.CynoFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part under Robolectric: runs the services that the app starts and delivers what
 * the app posts to the main thread.
 */
final class AndroidHost {
	private static int startId;

	private AndroidHost() {
	}

	/**
	 * Runs every service started so far, and those they start in turn, until none is left.
	 */
	static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = nextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			final Class<? extends Service> type =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			finish(Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
		}
	}

	static Intent nextStartedService() {
		idleMain();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/**
	 * An IntentService handles its intents on its own thread, then stops.
	 */
	static void finish(ServiceController<? extends Service> controller) {
		if (controller.get() instanceof IntentService) {
			final Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			shadowOf(looper).idle();
			controller.destroy();
		}
		idleMain();
	}

	static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers main-thread work until the condition holds, or fails after ten seconds.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			idleMain();
		}
	}
}
