/*
 * Checks the ad behaviour of the lite emulator screen: which banner shows per orientation, the
 * restriction with no network, interstitial timing on resume, the native ad dialog menu and the
 * consent dialog. bannerShown requires a visible frame whose ad container holds exactly one child.
 * leaveAndComeBack backdates the private mIAdLastPaused field between stop and restart, so resume
 * sees a chosen time away without any real wait. The LiteVersionHelper is taken out of the
 * activity by reflection to load native ads, build the dialog menu and request consent.
 */
package com.dormevex.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.ads.ConsentInfo;
import com.dormevex.ads.LiteVersionHelper;
import com.dormevex.ads.NativeAdDialogMenu;
import com.dormevex.johngbclite.LiteEmuActivity;
import com.dormevex.johngbclite.R;
import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static com.dormevex.common.EmuScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiteAdsTest {

	private static boolean bannerShown(LiteEmuActivity activity, int frame, int view) {
		// Both conditions must hold: the frame visible, and exactly one child in the ad view
		// container.
		return activity.findViewById(frame).getVisibility() == View.VISIBLE
				&& ((ViewGroup) activity.findViewById(view)).getChildCount() == 1;
	}

	@Test
	public void bannerOfTheCurrentOrientationShows() throws Exception {
		ActivityController<LiteEmuActivity> controller = start(makeRom("game.gb"));
		LiteEmuActivity activity = controller.get();
		assertTrue(bannerShown(activity, R.id.adFramePortrait, R.id.adViewPortrait));
		assertEquals(View.GONE, activity.findViewById(R.id.adFrameLandscape).getVisibility());

		// "+land" adds the landscape qualifier to the current configuration, and
		// configurationChange then delivers it to the activity.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
		assertTrue(bannerShown(activity, R.id.adFrameLandscape, R.id.adViewLandscape));
		assertEquals(View.GONE, activity.findViewById(R.id.adFramePortrait).getVisibility());
	}

	@Test
	public void airplaneModeWithoutNetworkRestrictsTheScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Airplane mode and the missing active network are both set before start, and the
		// restriction toast is expected right after start.
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<LiteEmuActivity> controller = start(makeRom("game.gb"));
		LiteEmuActivity activity = controller.get();
		assertEquals(activity.getString(R.string.msg_main_lite_restriction), toast());
		// mRestriction is a private field of the layout, read by reflection.
		assertEquals(true, field(activity.mLayout, "mRestriction"));
		assertFalse(bannerShown(activity, R.id.adFramePortrait, R.id.adViewPortrait));
		controller.pause().stop().destroy();
		// Destroying the restricted screen is expected to log, as its first analytics message, one
		// starting with "terminate_nonetwork ".
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("terminate_nonetwork "));
	}

	private static void leaveAndComeBack(ActivityController<LiteEmuActivity> controller, long away) throws Exception {
		controller.pause().stop();
		// The pause time is set away milliseconds in the past after stop and before restart, so
		// resume sees that much time gone: 5000 means 5 s and 11000 means 11 s.
		setField(controller.get(), "mIAdLastPaused", System.currentTimeMillis() - away);
		controller.restart().start().resume();
	}

	@Test
	public void interstitialShowsOnLaterResumeAndNotAgainWithinAMinute() throws Exception {
		ActivityController<LiteEmuActivity> controller = start(makeRom("game.gb"));
		LiteEmuActivity activity = controller.get();
		LiteVersionHelper helper = (LiteVersionHelper) field(activity, "mVersionHelper");
		dialog().dismiss();
		// Five seconds away starts nothing, while eleven seconds below does start the ad.
		leaveAndComeBack(controller, 5000);
		assertNull(nextStarted(activity));

		leaveAndComeBack(controller, 11000);
		// A ProgressDialog shows while the interstitial loads; idling lets the load finish, after
		// which the dialog closes and AdActivity is started.
		Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertTrue(loading.isShowing());
		idle();
		assertFalse(loading.isShowing());
		assertEquals(AdActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		// no emulation while the ad covers the app, until its close button
		ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class).setup();
		assertTrue(helper.getShowInterstitialAd());
		controller.pause();
		controller.resume();
		assertNull(field(activity, "mThread"));
		ad.pause().stop().destroy();
		assertFalse(helper.getShowInterstitialAd());

		// The third return is another 11 s away but shortly after the ad, and it shows no second
		// loading dialog and no ad, so the ProgressDialog count stays at 1.
		leaveAndComeBack(controller, 11000);
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
		assertNull(nextStarted(activity));
	}

	@Test
	public void nativeAdDialogMenuListsVisibleItemsUnderTheAd() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		LiteVersionHelper helper = (LiteVersionHelper) field(activity, "mVersionHelper");
		// The native ad is loaded and the looper idled before the menu is built, so the dialog
		// gets an "Ad" header row.
		helper.loadNativeAd();
		idle();
		RoboMenu menu = new RoboMenu(activity);
		menu.add("Save");
		// The invisible item is left out: the adapter's 3 entries are the header, Save and Load.
		menu.add("Hidden").setVisible(false);
		menu.add("Load");
		final List<MenuItem> clicked = new ArrayList<>();
		NativeAdDialogMenu dialogMenu = helper.createNativeAdDialogMenu(activity, menu);
		dialogMenu.setOnMenuItemClickListener(item -> clicked.add(item));
		dialogMenu.show();

		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) shadowOf((android.app.AlertDialog) dialog).getView();
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("Ad", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals(3, list.getAdapter().getCount());
		// Position 0 is the header, so position 2 is Load; the click closes the dialog and leaves
		// the helper with no native ad content.
		list.performItemClick(null, 2, 0);
		assertEquals("Load", clicked.get(0).getTitle().toString());
		assertFalse(dialog.isShowing());
		assertNull(helper.getNativeAdContent());

		// the ad header row is no menu item
		helper.loadNativeAd();
		idle();
		dialogMenu.show();
		list = (ListView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
		list.performItemClick(null, 0, 0);
		assertEquals(1, clicked.size());
	}

	@Test
	public void consentAnswerIsKeptAndTold() throws Exception {
		LiteEmuActivity activity = start(makeRom("game.gb")).get();
		LiteVersionHelper helper = (LiteVersionHelper) field(activity, "mVersionHelper");
		final List<Boolean> answers = new ArrayList<>();
		ConsentInfo.ConsentInfoListener listener = (consented, personalized) -> {
			answers.add(consented);
			answers.add(personalized);
		};
		// The first request shows the consent dialog and returns true; a second request while that
		// dialog is open returns false.
		assertTrue(helper.requestConsentInfoUpdate(listener));
		assertFalse(helper.requestConsentInfoUpdate(listener));
		// The neutral button reports (true, false): consented, not personalized.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(helper.requestConsentInfoUpdate(listener));
		// The negative button on a new request reports (false, false), and false is stored in the
		// ad-consented preference, whose default here is true.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of(true, false, false, false), answers);
		assertFalse(EmuPreferences.getBoolean(activity, R.string.pref_key_ad_consented, true));
	}
}
