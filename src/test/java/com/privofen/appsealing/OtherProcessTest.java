/*
 * Checks that AppSealingApplication, started in the app's :alert_dialog or :ip_service process,
 * leaves AppSealingApplicationTest.engineLog empty and keeps the default uncaught exception
 * handler. Each pass fakes the process name and then runs the Android start-up order.
 */
package com.privofen.appsealing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OtherProcessTest {
	@Test
	public void alertDialogAndIpServiceProcessesSkipNativeSetup() {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		// Captured before any app is built, so each pass can show onCreate left the handler
		// unchanged.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		for (String process : new String[]{":alert_dialog", ":ip_service"}) {
			// The only running process becomes the package name plus the suffix, for example the
			// package followed by :ip_service.
			shadowOf(base.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
					new ActivityManager.RunningAppProcessInfo(base.getPackageName() + process, 0, null)));
			// Clears entries left by the previous pass.
			ShadowLog.reset();

			AppSealingApplication app = new AppSealingApplication();
			app.attachBaseContext(base);
			app.onCreate();

			assertEquals(process, Collections.emptyList(), AppSealingApplicationTest.engineLog());
			assertSame(process, handler, Thread.getDefaultUncaughtExceptionHandler());
		}
	}
}
