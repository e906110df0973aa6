/*
 * Runs the emulator screen under Robolectric for the tests in this package. makeRom writes a
 * minimal ROM file, and start launches LiteEmuActivity on it through a VIEW intent. settle then
 * joins the emulation thread and idle drains the main looper, so toasts and dialogs posted from
 * that thread are visible when a test checks them. The other helpers read the latest toast or
 * dialog, click dialog buttons and read or write private fields by reflection, searching up
 * through superclasses.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dormevex.johngbclite.LiteEmuActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts the emulator screen on a ROM file made here, as the host does. */
class EmuScreen {
	/** A 32 KiB ROM of zeros whose header checksum at 0x14D is right */
	static File makeRom(String name) throws Exception {
		// Each call makes a new temporary directory, so ROMs with the same name from different
		// tests never share a file.
		File rom = new File(Files.createTempDirectory("rom").toFile(), name);
		try (RandomAccessFile file = new RandomAccessFile(rom, "rw")) {
			// setLength fills the file with zeros up to 0x8000 = 32768 bytes, and only the one
			// byte at 0x14D is then changed.
			file.setLength(0x8000);
			file.seek(0x14D);
			file.write(0xE7);
		}
		return rom;
	}

	static ActivityController<LiteEmuActivity> start(File rom) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom));
		// setup() drives create, start, postCreate, resume and visible; window focus is given as a
		// separate step afterwards.
		ActivityController<LiteEmuActivity> controller = Robolectric.buildActivity(LiteEmuActivity.class, intent).setup();
		controller.windowFocusChanged(true);
		settle(controller.get());
		return controller;
	}

	/** Waits for the emulation thread, which the first frame ends with the licence error */
	static void settle(EmuActivity activity) {
		try {
			// mThread is found on the activity or any superclass; a null thread skips the join,
			// and the 5000 ms bound stops a thread that keeps running from hanging the test.
			Thread thread = (Thread) field(activity, "mThread");
			if (thread != null) thread.join(5000);
		} catch (Exception e) {
			// Reflection failures are rethrown as AssertionError, so callers need no throws
			// clause.
			throw new AssertionError(e);
		}
		idle();
	}

	/** Runs the main looper until the emulation thread's messages have come */
	static void idle() {
		// 20 rounds of 50 ms looper time plus a 10 ms real sleep come to about 1 s of looper time
		// and 200 ms of real time. Messages posted from the background thread can arrive between
		// rounds.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt only stops the draining early.
				return;
			}
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static CharSequence message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click lets whatever the button handler posts run before the caller
		// asserts.
		idle();
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = findField(owner.getClass(), name);
		return field.get(owner);
	}

	static void setField(Object owner, String name, Object value) throws Exception {
		findField(owner.getClass(), name).set(owner, value);
	}

	private static Field findField(Class<?> type, String name) throws Exception {
		// The search starts at the runtime class and goes up, so a private field declared in
		// EmuActivity is found from a LiteEmuActivity. If a name is declared twice, the most
		// derived declaration wins.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// 親クラスを探す
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	static Intent nextStarted(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each started activity is seen
		// once and null comes back when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}
}
