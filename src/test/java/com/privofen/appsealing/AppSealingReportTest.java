/*
 * Robolectric tests for report handling. They cover the queue thread that consumes .hkr files, the
 * file observer that feeds it, and the alert dialog activity. A report counts as handled once its
 * file is removed, which removedWithin polls for.
 */
package com.privofen.appsealing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

// The blank hidden strings lead the report paths to the working directory, which surefire keeps
// under target/.
@RunWith(RobolectricTestRunner.class)
public class AppSealingReportTest {
	private static File reportFile(String name) throws Exception {
		// An absolute path in the working directory, holding text in the report field format.
		File file = new File(name).getAbsoluteFile();
		Files.write(file.toPath(), "ErrCode$%^7|*|msg$%^hooked".getBytes());
		return file;
	}

	private static boolean removedWithin(File file, long millis) throws InterruptedException {
		// Checks every 50 ms up to the limit, and returns true only if the file is gone.
		for (long waited = 0; file.exists() && waited < millis; waited += 50)
			Thread.sleep(50);
		return !file.exists();
	}

	@Test
	public void reportThreadStartsAtFirstActivityStartAndRemovesReportFiles() throws Exception {
		File report = reportFile("first.hkr");
		// Waiting 300 ms shows that nothing removes the file before an activity starts.
		assertFalse(removedWithin(report, 300));

		// Starting any activity starts the report thread.
		Robolectric.buildActivity(Activity.class).setup();
		// Allows up to ten seconds for the thread to pick the file up.
		assertTrue(removedWithin(report, 10000));
	}

	@Test
	public void observerQueuesReportsOnlyForWrittenOrMovedFiles() throws Exception {
		AppSealingReport report = new AppSealingReport(RuntimeEnvironment.getApplication(), "com_privofen_appsealing");
		report.init();
		File before = reportFile("before.hkr");
		// A file that exists before the thread starts is still handled.
		report.startReportQueueProcessThread();
		assertTrue(removedWithin(before, 10000));

		FileObserver observer = report.reportObserver;
		File written = reportFile("written.hkr");
		// A CREATE event alone does not queue the file, since it may still be being written.
		observer.onEvent(FileObserver.CREATE, written.getName());
		assertFalse(removedWithin(written, 300));

		// CLOSE_WRITE queues the file; the event carries a name relative to the watched folder.
		observer.onEvent(FileObserver.CLOSE_WRITE, written.getName());
		assertTrue(removedWithin(written, 10000));
	}

	@Test
	public void alertDialogShowsTheMessageAndItsButtonClosesIt() throws Exception {
		AppSealingAlertDialog.showAlertDialog(RuntimeEnvironment.getApplication(), AppSealingReport.BLOCK_ENV_EMULATOR_ALERT, "Emulator found", false);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), AppSealingAlertDialog.class), started.getComponent());
		// The activity is declared to run in its own :alert_dialog process.
		assertEquals("com.privofen.appsealing:alert_dialog", RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(started.getComponent(), 0).processName);

		ActivityController<AppSealingAlertDialog> controller = Robolectric.buildActivity(AppSealingAlertDialog.class, started).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Emulator found", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dismissal and the finish run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(controller.get().isFinishing());
	}
}
