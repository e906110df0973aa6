/*
 * Exercises the key configuration screen and the key-detect screen it starts. Clicking a row
 * starts KeyDetectActivity, and its result, carrying a "keycode" extra, is fed back with
 * receiveResult. The context menu clears a row, the preset dialog replaces the mappings, and the
 * extra dialog's items can start a store page. The mappings are written out on pause and read back
 * with KeymapActivity.getKeyCode.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormevex.johngbclite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

import static com.dormevex.common.EmuScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeymapActivityTest {

	private static String keyName(ListView list, int row) {
		// Each list row is a Map whose "KeyName" entry is the label shown for the key mapped to
		// that row.
		return ((Map<?, ?>) list.getItemAtPosition(row)).get("KeyName").toString();
	}

	private static void detect(KeymapActivity activity, ListView list, int row, int keyCode) {
		// Clicking a row must start KeyDetectActivity; the helper then answers it with RESULT_OK
		// as if the user had pressed keyCode.
		list.performItemClick(null, row, 0);
		Intent detect = nextStarted(activity);
		assertEquals(KeyDetectActivity.class.getName(), detect.getComponent().getClassName());
		shadowOf(activity).receiveResult(detect, Activity.RESULT_OK, new Intent().putExtra("keycode", keyCode));
	}

	@Test
	public void editClearPresetsAndExtrasAreSavedOnLeaving() throws Exception {
		ActivityController<KeymapActivity> controller = ActivityController.of(new KeymapActivity()).setup();
		KeymapActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.listView_keymap);
		// A, B, SELECT, START, the pad and five function keys
		assertEquals(13, list.getCount());
		assertEquals("X", keyName(list, 0));

		detect(activity, list, 0, KeyEvent.KEYCODE_Z);
		assertEquals("Z", keyName(list, 0));
		assertEquals("none", keyName(list, 1));
		// A detected HOME key is expected to leave row 2 showing "A".
		detect(activity, list, 2, KeyEvent.KEYCODE_HOME);
		assertEquals("A", keyName(list, 2));

		// The menu item overrides getMenuInfo so the handler sees list position 3 as the
		// long-pressed row, as a real context menu would supply.
		activity.onContextItemSelected(new RoboMenuItem(R.id.menu_keymap_clear) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 3, 0);
			}
		});
		assertEquals("none", keyName(list, 3));

		activity.findViewById(R.id.buttonLoadPreset).performClick();
		// Dialog items are zero based; items 2 and 1 are different presets, told apart by the
		// label each leaves on row 0.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("Back", keyName(list, 0));
		activity.findViewById(R.id.buttonLoadPreset).performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("2", keyName(list, 0));

		activity.findViewById(R.id.buttonExtra).performClick();
		// Extra item 1 starts a VIEW on a market details URI; item 2 is clicked below but its
		// effect is not checked.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("market://details?id=com.fructel.gametel", nextStarted(activity).getDataString());
		activity.findViewById(R.id.buttonExtra).performClick();
		shadowOf(dialog()).clickOnItem(2);

		// saved on pause, as a process killed in the background is never destroyed
		controller.pause();
		assertEquals(KeyEvent.KEYCODE_2, KeymapActivity.getKeyCode(activity, 16));
		assertEquals(KeyEvent.KEYCODE_M, KeymapActivity.getKeyCode(activity, 128));
	}

	@Test
	public void keyDetectReturnsAnyKeyOrNothingOnCancel() {
		KeyDetectActivity activity = Robolectric.buildActivity(KeyDetectActivity.class).setup().get();
		// BACK counts as a detectable key here: it finishes the screen with BACK as the keycode
		// result rather than cancelling.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(KeyEvent.KEYCODE_BACK, shadowOf(activity).getResultIntent().getIntExtra("keycode", 0));

		activity = Robolectric.buildActivity(KeyDetectActivity.class).setup().get();
		// Only the cancel button finishes with RESULT_CANCELED and no result intent.
		activity.findViewById(R.id.buttonCancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(shadowOf(activity).getResultIntent());
	}
}
