/* Stand-in for the MOGA controller SDK's KeyEvent (com.bda.controller); key codes as Android's. */
package com.bda.controller;

public class KeyEvent {
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;

	public static final int KEYCODE_DPAD_UP = 19;
	public static final int KEYCODE_DPAD_DOWN = 20;
	public static final int KEYCODE_DPAD_LEFT = 21;
	public static final int KEYCODE_DPAD_RIGHT = 22;
	public static final int KEYCODE_BUTTON_A = 96;
	public static final int KEYCODE_BUTTON_B = 97;
	public static final int KEYCODE_BUTTON_X = 99;
	public static final int KEYCODE_BUTTON_Y = 100;
	public static final int KEYCODE_BUTTON_L1 = 102;
	public static final int KEYCODE_BUTTON_R1 = 103;
	public static final int KEYCODE_BUTTON_START = 108;
	public static final int KEYCODE_BUTTON_SELECT = 109;

	private final int mKeyCode;
	private final int mAction;

	public KeyEvent(int keyCode, int action) {
		mKeyCode = keyCode;
		mAction = action;
	}

	public int getKeyCode() {
		return mKeyCode;
	}

	public int getAction() {
		return mAction;
	}
}
