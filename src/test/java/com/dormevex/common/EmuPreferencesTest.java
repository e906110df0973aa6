/*
 * Robolectric tests that start LiteEmuActivity on a generated ROM file and check that settings
 * reach the engine. The first test opens settings from the menu, sets the palette and SGB lists,
 * checks that a list row opens the key map screen, pauses and resumes, then saves state and looks
 * for the expected values in the state file. The second test stores an old boolean preference
 * before start and checks the SGB preference and the bitmap width.
 */
package com.dormevex.common;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dormevex.engine.GbcEngine;
import com.dormevex.johngbclite.GbcActivity;
import com.dormevex.johngbclite.LiteEmuActivity;
import com.dormevex.johngbclite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static com.dormevex.common.EmuScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmuPreferencesTest {

	@Test
	public void paletteAndSgbModeChosenInSettingsGoToTheEngine() throws Exception {
		File rom = makeRom("game.gb");
		ActivityController<LiteEmuActivity> controller = start(rom);
		LiteEmuActivity activity = controller.get();
		// The settings menu item should start EmuPreferences; the test reads the intent that was
		// started.
		shadowOf(activity).clickMenuItem(R.id.menu_main_settings);
		Intent settings = nextStarted(activity);
		assertEquals(EmuPreferences.class.getName(), settings.getComponent().getClassName());

		EmuPreferences screen = Robolectric.buildActivity(EmuPreferences.class, settings).setup().get();
		((ListPreference) screen.findPreference(activity.getString(R.string.pref_key_other_gb_palette))).setValue("5");
		((ListPreference) screen.findPreference(activity.getString(R.string.pref_key_other_sgb))).setValue("1");
		ListView list = screen.getListView();
		// The third row of the settings list is expected to open KeymapActivity.
		list.performItemClick(null, 2, 0);
		assertEquals(KeymapActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

		// onPause stops the thread and flushes save RAM, and onResume reads preferences again and
		// restarts it, so the chosen values apply before the checks.
		controller.pause().resume();
		assertEquals(160, GbcEngine.getBitmapWidth(GbcEngine.GBC_BITMAP_TYPE_CUR));
		shadowOf(activity).clickMenuItem(R.id.menu_main_save_state);
		// the state keeps the engine's SGB settings and palette 5
		String state = new String(Files.readAllBytes(new File(rom.getParentFile(), "game.gst").toPath()));
		// The expected line holds the decimal values of the four constants, and the whole file is
		// shown as the message if the check fails.
		assertTrue(state, state.contains("\n1 0 1 " + 0x00B3DEF5 + " " + 0x003F85CD + " " + 0x002D52A0 + " " + 0x00204060 + "\n"));
	}

	@Test
	public void oldBorderSettingOffBecomesSgbWithoutBorderOnce() throws Exception {
		// Written before the activity starts, so its creation and first resume see the value.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("other_sgb_border", false).commit();
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		// The default of -1 makes a missing preference fail the check.
		assertEquals(GbcActivity.SGB_ENABLED, EmuPreferences.getInt(activity, GbcActivity.PREF_SGB, -1));
		assertEquals(160, GbcEngine.getBitmapWidth(GbcEngine.GBC_BITMAP_TYPE_CUR));
	}
}
