/*
 * Covers the lite emulator screen from start to destroy through EmuScreen. Starting loads the ROM
 * into GbcEngine, and the first frame brings up the free-version licence dialog. Further tests
 * cover the menus (controller, cheat, save and load state, fast forward, purchase, exit), function
 * keys read from preferences on resume, hardware key input and the analytics events logged on
 * destroy. dialog() returns the newest dialog, so a test that needs another dialog dismisses or
 * clicks the licence dialog first, or reads the one its action opened.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dormevex.engine.GbcEngine;
import com.dormevex.johngbclite.LiteEmuActivity;
import com.dormevex.johngbclite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static com.dormevex.common.EmuScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiteEmuActivityTest {

	@Test
	public void startOpensRomAndEndsInLicenceDialogThatClosesTheApp() throws Exception {
		ActivityController<LiteEmuActivity> controller = start(makeRom("game.gb"));
		LiteEmuActivity activity = controller.get();
		// The ROM name drops the file extension, while the Ext variant keeps ".gb".
		assertEquals("game", GbcEngine.getROMName());
		assertEquals("game.gb", GbcEngine.getROMNameExt());
		// SGB with border is the default mode
		assertEquals(256, GbcEngine.getBitmapWidth(GbcEngine.GBC_BITMAP_TYPE_CUR));

		AlertDialog licence = dialog();
		assertTrue(licence.isShowing());
		assertEquals(activity.getString(R.string.msg_notice_free_version), message(licence).toString());
		// The positive button starts a VIEW intent with a market URI and finishes the screen.
		click(licence, DialogInterface.BUTTON_POSITIVE);
		Intent market = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void licenceDialogLaterAndCancelCloseTheApp() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		// The negative button finishes the screen, and so does cancelling the dialog in the second
		// run.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = start(makeRom("game.gb")).get();
		// cancel() runs the dialog's cancel handling; idling lets anything it posts run before the
		// check.
		dialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fileThatIsNoRomClosesTheScreenWithAMessage() throws Exception {
		// text.gb is put in the temporary directory made by makeRom; its 5 bytes are far short of
		// a ROM, so start ends with the screen finishing and the ROM error toast.
		File file = new File(makeRom("bad.gb").getParentFile(), "text.gb");
		java.nio.file.Files.write(file.toPath(), "hello".getBytes());
		LiteEmuActivity activity = start(file).get();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.msg_main_rom_error), toast());
	}

	@Test
	public void controllerDialogHidesPadAndSetsTurbo() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		shadowOf(activity).clickMenuItem(R.id.menu_main_controller);
		AlertDialog dialog = dialog();
		// Clicks toggle the items: 0 hides the pad and 2 turns on turbo B. Then 1 turns on turbo A
		// and 2 again turns B off, leaving only A.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(2);
		assertTrue(activity.mHideVPad);
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_B, activity.mTurboKeyState);
		shadowOf(dialog).clickOnItem(1);
		shadowOf(dialog).clickOnItem(2);
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_A, activity.mTurboKeyState);

		// a hidden pad takes no touches; a held turbo key is released on alternate frames
		assertFalse(activity.mLayout.onTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0)));
		activity.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		// With A as the turbo key, holding X gives A on a read passing false and 0 on a read
		// passing true.
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_A, ((EmuActivity) activity).getEmulationKeyState(false));
		assertEquals(0, ((EmuActivity) activity).getEmulationKeyState(true));
	}

	@Test
	public void liteGateShowsNoticeWhenNoAdsAreShown() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		dialog().dismiss();
		shadowOf(activity).clickMenuItem(R.id.menu_main_cheat);
		// While ads are shown, the cheat menu opens its own dialog, titled with the menu label.
		assertEquals(activity.getString(R.string.menu_main_cheat), shadowOf(dialog()).getTitle().toString());
		dialog().dismiss();

		Object helper = field(activity, "mVersionHelper");
		// With both ad flags false, cheat, load state and fast forward each show the free-version
		// notice instead of acting, and so do the quick load and fast forward keys. No toast is
		// shown, so none of these actions ran.
		setField(helper, "mShowBAd", false);
		setField(helper, "mShowIAd", false);
		for (int item : new int[] { R.id.menu_main_cheat, R.id.menu_main_load_state, R.id.menu_main_fastforward }) {
			shadowOf(activity).clickMenuItem(item);
			assertEquals(activity.getString(R.string.msg_notice_free_version), message(dialog()).toString());
			click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		}
		((EmuActivity) activity).onKeyQuickLoad();
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		((EmuActivity) activity).onKeyFastForward();
		assertEquals(activity.getString(R.string.msg_notice_free_version), message(dialog()).toString());
		assertNull(toast());
	}

	@Test
	public void purchaseItemComesBeforeExitAndOpensTheStore() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// onPrepareOptionsMenu runs twice, and the count below requires the purchase item to be
		// added only once.
		activity.onPrepareOptionsMenu(menu);
		int purchase = 0;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == R.string.menu_purchase) purchase++;
		}
		assertEquals(1, purchase);
		// The purchase item is second to last, and exit is last.
		assertEquals(R.string.menu_purchase, menu.getItem(menu.size() - 2).getItemId());
		assertEquals(R.id.menu_main_exit, menu.getItem(menu.size() - 1).getItemId());

		activity.onOptionsItemSelected(menu.findItem(R.string.menu_purchase));
		AlertDialog store = dialog();
		assertEquals(activity.getString(R.string.msg_purchase_google_play), message(store).toString());
		click(store, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market", nextStarted(activity).getData().getScheme());
	}

	private static void enterCheat(LiteEmuActivity activity, String code, int button) {
		shadowOf(activity).clickMenuItem(R.id.menu_main_cheat);
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		click(dialog, button);
	}

	@Test
	public void cheatCodeGoesToEngineOrIsRefused() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		// The dashed code is accepted, the same characters without the dash are refused, and the
		// neutral button clears cheats with an empty text.
		enterCheat(activity, "01A2B-3C4D", DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.msg_main_cheat_added), toast());
		enterCheat(activity, "01A2B3C4D", DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.msg_main_cheat_invalid), toast());
		enterCheat(activity, "", DialogInterface.BUTTON_NEUTRAL);
		assertEquals(activity.getString(R.string.msg_main_cheat_cleared), toast());
	}

	@Test
	public void stateIsSavedAndLoadedFromMenuAndQuickKeys() throws Exception {
		File rom = makeRom("game.gb");
		ActivityController<LiteEmuActivity> controller = start(rom);
		LiteEmuActivity activity = controller.get();
		// No state file exists yet, so loading fails first; saving then writes game.gst next to
		// the ROM, named after the ROM.
		shadowOf(activity).clickMenuItem(R.id.menu_main_load_state);
		assertEquals(activity.getString(R.string.msg_main_state_load_failed), toast());
		shadowOf(activity).clickMenuItem(R.id.menu_main_save_state);
		assertEquals(activity.getString(R.string.msg_main_state_saved), toast());
		assertTrue(new File(rom.getParentFile(), "game.gst").isFile());
		shadowOf(activity).clickMenuItem(R.id.menu_main_load_state);
		assertEquals(activity.getString(R.string.msg_main_state_loaded), toast());

		// keys mapped in the key configuration, read again on resume
		android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt(KeymapActivity.PREF_KEYCODE_FUNCKEY_QUICKSAVE, KeyEvent.KEYCODE_F5)
				.putInt(KeymapActivity.PREF_KEYCODE_FUNCKEY_QUICKLOAD, KeyEvent.KEYCODE_F6).commit();
		// Pausing and resuming makes the activity read the new mappings. The state file is deleted
		// so that F6 fails, showing that F6 reached quick load.
		controller.pause().resume();
		new File(rom.getParentFile(), "game.gst").delete();
		activity.onKeyDown(KeyEvent.KEYCODE_F6, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));
		assertEquals(activity.getString(R.string.msg_main_state_load_failed), toast());
		activity.onKeyDown(KeyEvent.KEYCODE_F5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
		assertEquals(activity.getString(R.string.msg_main_state_saved), toast());
	}

	@Test
	public void fastForwardScreenshotAndMenuKeys() throws Exception {
		ActivityController<LiteEmuActivity> controller = start(makeRom("game.gb"));
		LiteEmuActivity activity = controller.get();
		android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt(KeymapActivity.PREF_KEYCODE_FUNCKEY_FASTFORWARD, KeyEvent.KEYCODE_F)
				.putInt(KeymapActivity.PREF_KEYCODE_FUNCKEY_SCREENSHOT, KeyEvent.KEYCODE_P)
				.putInt(KeymapActivity.PREF_KEYCODE_FUNCKEY_MENU, KeyEvent.KEYCODE_M).commit();
		// Pausing and resuming makes the activity read the three new function key mappings.
		controller.pause().resume();

		shadowOf(activity).clickMenuItem(R.id.menu_main_fastforward);
		assertEquals(activity.getString(R.string.msg_main_fastforward_on), toast());
		activity.onKeyDown(KeyEvent.KEYCODE_F, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F));
		assertEquals(activity.getString(R.string.msg_main_fastforward_off), toast());

		activity.onKeyDown(KeyEvent.KEYCODE_P, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P));
		// A screenshot is written to the files directory as game_*.png; one key press gives
		// exactly one file, and the toast names it.
		String[] shots = activity.getFilesDir().list((dir, name) -> name.startsWith("game_") && name.endsWith(".png"));
		assertEquals(1, shots.length);
		assertEquals(activity.getString(R.string.msg_main_screenshot, shots[0]), toast());

		settle(activity);
		int windows = windows();
		activity.onKeyDown(KeyEvent.KEYCODE_M, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
		idle();
		assertEquals("the options menu opens in its own window", windows + 1, windows());
	}

	private static int windows() throws Exception {
		// WindowManagerGlobal is not public API, so it is reached by reflection; the number of
		// view root names is the number of attached windows.
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		return ((String[]) global.getMethod("getViewRootNames").invoke(instance)).length;
	}

	@Test
	public void hardwareKeysDriveButtonsAndBackIsTheUsersExit() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		activity.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_A | GbcEngine.GBC_BUTTON_PRESS_UP, ((EmuActivity) activity).getEmulationKeyState(false));
		activity.onKeyUp(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
		assertEquals(GbcEngine.GBC_BUTTON_PRESS_UP, ((EmuActivity) activity).getEmulationKeyState(false));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// BACK sets mExitByUser as well as finishing the screen.
		assertTrue(activity.mExitByUser);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitMenuShowsInterstitialAndLogsFinishEvent() throws Exception {
		ActivityController<LiteEmuActivity> controller = start(makeRom("game.gb"));
		LiteEmuActivity activity = controller.get();
		dialog().dismiss();
		// The exit menu finishes the screen; after destroy, AdActivity has been started and
		// exactly one analytics event, finish_ads, is logged with the ROM file name.
		shadowOf(activity).clickMenuItem(R.id.menu_main_exit);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals("com.google.android.gms.ads.AdActivity", nextStarted(activity).getComponent().getClassName());
		java.util.List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
		assertEquals(1, events.size());
		assertEquals("finish_ads ads=true name=game.gb value=0", events.get(0).msg);
	}

	@Test
	public void destroyWithoutUserLogsTerminateEvent() throws Exception {
		// Destroying without a user exit logs terminate_ads instead of finish_ads.
		start(makeRom("game.gb")).pause().stop().destroy();
		assertEquals("terminate_ads ads=true name=game.gb value=0", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
	}
}
