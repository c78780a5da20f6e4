package it.codegen.mobile.dialogtraveller;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Test support: the process-wide default uncaught-exception handler that Android's runtime installs
 * before any app code runs, and that a plain JVM lacks. ACRA (set up by MATAApplication) ends each
 * crash it reports by passing it to the handler it found; with none it throws in its own thread,
 * reports that crash too and so starts threads without end. Here a crash is printed and its thread
 * ends. Robolectric calls this before it creates the Application (listed in META-INF/services).
 */
public class HostRuntime implements TestEnvironmentLifecyclePlugin {

	public void onSetupApplicationState() {
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable e) {
					System.err.print("Exception in thread \"" + thread.getName() + "\" ");
					e.printStackTrace();
				}
			});
		}
	}
}
