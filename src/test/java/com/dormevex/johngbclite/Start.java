/*
 * Runs LiteEmuActivity on a ROM given on the command line and prints what the screen showed. main
 * stores the ROM path in a system property, runs this class with JUnitCore and exits with 0 or 1
 * by the failure count. run reads that property and drives the rest of the lifecycle only if
 * create did not already finish the activity. It then runs the looper for about three seconds
 * while printing new toasts, and finally prints any open dialog, whether the screen closes, and
 * the analytics log lines.
 */
package com.dormevex.johngbclite;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dormevex.engine.GbcEngine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start under Robolectric, the Android host here: opens LiteEmuActivity with a VIEW intent on
 * the ROM file named on the command line, runs the main looper for a few seconds and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// The path goes through a system property because JUnit creates the test instance and
		// run() takes no arguments.
		System.setProperty("rom", new File(args[0]).getAbsolutePath());
		int failures = JUnitCore.runClasses(Start.class).getFailureCount();
		System.exit(failures == 0 ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("rom"))));
		// Only create runs here; if it already finished the activity, the remaining lifecycle
		// steps and the ROM line are skipped.
		ActivityController<LiteEmuActivity> controller = Robolectric.buildActivity(LiteEmuActivity.class, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
			System.out.println("ROM: " + GbcEngine.getROMName() + " (" + GbcEngine.getROMNameExt() + ")");
		}
		int toasts = printToasts(0);
		// 30 rounds of 100 ms looper time plus a 100 ms real sleep come to about 3 s of each,
		// giving the emulation thread real time to post.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			// Only the latest toast text is available, so when several toasts appear in one round
			// only the last is printed.
			toasts = printToasts(toasts);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		if (controller.get().isFinishing()) {
			System.out.println("The screen closes.");
		} else {
			// A screen still open is paused and stopped, so destroy follows the lifecycle order.
			controller.pause().stop();
		}
		controller.destroy();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			System.out.println("Analytics: " + item.msg);
		}
	}

	/** Prints the toast shown since the last call */
	private static int printToasts(int shown) {
		if (ShadowToast.shownToastCount() > shown) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Returning the current count makes the next call print only when a new toast has
		// appeared.
		return ShadowToast.shownToastCount();
	}
}
