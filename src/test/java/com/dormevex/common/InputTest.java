/*
 * Drives button input into the emulator screen from two sources and checks the bitmask that
 * getEmulationKeyState returns. The first source is synthetic multi-pointer touch events
 * dispatched to the screen layout at the virtual pad's positions. The second is device events fed
 * into the moga Controller instance. Each test first starts the screen on a generated ROM through
 * EmuScreen.
 */
package com.dormevex.common;

import android.view.MotionEvent;

import com.bda.controller.Controller;
import com.bda.controller.KeyEvent;
import com.bda.controller.StateEvent;
import com.dormevex.engine.GbcEngine;
import com.dormevex.johngbclite.LiteEmuActivity;
import com.dormevex.johngbclite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.dormevex.common.EmuScreen.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	/** A touch event with one pointer at each x, y pair */
	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come in x, y pairs, so a trailing odd value is ignored; pointer ids are
		// assigned 0 to count-1 in order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		// Down time and event time are 0; meta state, button state, device, edge flags, source and
		// flags are 0; x and y precision are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void virtualPadTouchesDriveButtonsWithSeveralFingers() throws Exception {
		EmuActivity activity = start(makeRom("game.gb")).get();
		EmuLayout layout = activity.mLayout;
		// Positions are derived from a unit u of one eighth of the shorter layout side. For
		// example, a 480x800 layout gives u = 60 and bottom = 770, which puts A at (420, 650) and
		// up at (120, 620).
		float u = Math.min(layout.getWidth(), layout.getHeight()) / 8f;
		float bottom = layout.getHeight() - u / 2;
		float ax = layout.getWidth() - u, ay = bottom - u * 2;
		float upx = u * 2, upy = bottom - u * 2.5f;

		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, ax, ay));
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_A, activity.getEmulationKeyState(false));
		// The pointer index 1 is shifted into the action, so the second finger lands on up while
		// the first stays on A and both bits are set.
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, ay, upx, upy));
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_A | GbcEngine.GBC_BUTTON_PRESS_UP, activity.getEmulationKeyState(false));
		// With no index shifted in, pointer 0 is the one going up, which releases A while up stays
		// held.
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, ax, ay, upx, upy));
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_UP, activity.getEmulationKeyState(false));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, upx, upy));
		assertEquals(0, activity.getEmulationKeyState(false));
	}

	@Test
	public void mogaControllerConnectsAndDrivesButtonsWithTurbo() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		// Events are injected straight into the controller with onDeviceEvent, as a connected
		// device would deliver them.
		Controller moga = Controller.getInstance(activity);
		int toasts = ShadowToast.shownToastCount();
		moga.onDeviceEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
		// The connected state is sent twice, and the count check below requires exactly one toast
		// for both events.
		moga.onDeviceEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.msg_moga_connected), toast());

		moga.onDeviceEvent(new KeyEvent(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN));
		moga.onDeviceEvent(new KeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN));
		EmuActivity emu = activity;
		// The controller's KEYCODE_BUTTON_B is expected as the A bit, and the dpad left as the
		// LEFT bit.
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_A | GbcEngine.GBC_BUTTON_PRESS_LEFT, emu.getEmulationKeyState(false));
		// With A set as turbo, two reads in a row are expected to differ in the A bit only, while
		// the non-turbo LEFT stays set in both.
		emu.setTurbo(GbcEngine.GBC_BUTTON_PRESS_A);
		int first = emu.getEmulationKeyState(false), second = emu.getEmulationKeyState(false);
		// XOR of the two reads keeps only the bits that toggled, and the 0xFF mask limits the
		// comparison to the low eight bits.
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_A, (first ^ second) & 0xFF);
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_LEFT, first & second);

		moga.onDeviceEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_DISCONNECTED));
		idle();
		assertEquals(activity.getString(R.string.msg_moga_disconnected), toast());
		// After the disconnect the mask is 0, so keys still held on the controller are released.
		assertEquals(0, emu.getEmulationKeyState(false));
	}
}
