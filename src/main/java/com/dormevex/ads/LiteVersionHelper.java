/*
 * Manages the lite build's ads and its purchase prompts for one activity: portrait and landscape
 * banners, an interstitial and a native ad. Loads are gated on ad-platform support and on user
 * consent from ConsentInfo. The constructor only starts the ads SDK, so onCreate must run before
 * any load, reset or show call, because it builds the consent object and the ad units that those
 * calls dereference. onPause, onResume and onDestroy forward the activity lifecycle to the units.
 * The dialogs open the store through mUri, and the license dialog posts HANDLER_ID_CLOSE to the
 * caller's handler.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dormevex.common.EmuEnvironment;
import com.dormevex.johngbclite.R;

/**
 * Registers itself as the callback for all three ad unit kinds; of the load events, only a banner
 * load changes any state here.
 */
public class LiteVersionHelper implements InterstitialAdUnit.Callback, BannerAdUnit.Callback, NativeAdUnit.Callback {
    public static final int HANDLER_ID_SHOWMSG = 10000;
    /**
     * Posted to mHandler by every exit path of showLicenseErrorDlg so the handler's owner can
     * close.
     */
    public static final int HANDLER_ID_CLOSE = 10002;

    private int mBAdPriorityP;
    private int mBAdPriorityL;

    private boolean mShowBAd = true;
    private boolean mShowIAd = true;
    private boolean mAdActive = false;

    /**
     * Points at mBannerAdUnitP or mBannerAdUnitL, chosen by orientation in resetBannerAd; it stays
     * null until then, and loadBannerAd treats that as nothing to load.
     */
    private BannerAdUnit   mCurrentBannerAdUnit = null;

    private BannerAdUnit   mBannerAdUnitP = null;
    private BannerAdUnit   mBannerAdUnitL = null;
    private InterstitialAdUnit mInterstitialAdUnit = null;
    private NativeAdUnit    mNativeAdUnit = null;
    /**
     * Set while the notice dialog is open so that repeated showNoticeDlg calls do not stack
     * dialogs.
     */
    private boolean mShowMsg;
    private Activity mParentActivity;
    private Handler mHandler;
    private String mUri;

    /**
     * Null until onCreate; every load method reads it without a null check.
     */
    private ConsentInfo mConsentInfo;

    private static final boolean STRICT_AD_CHECK     = false;

    public LiteVersionHelper(Activity parentActivity, Handler handler, String uri, FirebaseAnalytics analytics) {
        mShowMsg = false;
        mBAdPriorityP = 0;
        mBAdPriorityL = 0;

        mConsentInfo = null;
        mParentActivity = parentActivity;
        mHandler = handler;
        mUri = uri;

        MobileAds.initialize(parentActivity.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
    }

    private boolean isLandscape() {
        return mParentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * On platforms without ad support this reports true without consulting the flags; otherwise
     * either the banner flag or the interstitial flag is enough.
     */
    public boolean getShowAd() {
        if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
            return true;
        }

        return mShowBAd || mShowIAd;
    }

    /**
     * Requires onCreate to have run, since the interstitial unit is only built there.
     */
    public boolean getShowInterstitialAd() {
        return mInterstitialAdUnit.getShow();
    }

    public boolean isAdActive() {
        return mAdActive;
    }

    /**
     * Skips the load when orientation has not yet picked a unit or consent is missing; otherwise
     * the consent's personalization choice is passed to the SDK request.
     */
    public void loadBannerAd() {
        if (mCurrentBannerAdUnit == null) { return; }

        if (!mConsentInfo.isAdConsented()) { return; }

        boolean isPersonalizedAd = mConsentInfo.isPersonalizedAd();
        mCurrentBannerAdUnit.loadAd(isPersonalizedAd);
    }

    /**
     * Call after an orientation change: both banners are hidden, then only the one matching the
     * current orientation is shown, e.g. in landscape mBannerAdUnitL becomes VISIBLE and the
     * portrait one stays GONE.
     */
    public void resetBannerAd() {
        mBannerAdUnitP.setVisibility(View.GONE);
        mBannerAdUnitL.setVisibility(View.GONE);

        mCurrentBannerAdUnit = isLandscape()? mBannerAdUnitL: mBannerAdUnitP;

        mCurrentBannerAdUnit.setVisibility(View.VISIBLE);

        // ロードしていないときはロードを試みる
        if (!mCurrentBannerAdUnit.getShow()) {
            loadBannerAd();
        }
    }

    /**
     * Checks run cheapest first: platform support, then unit existence, then consent; a failure at
     * any step silently skips the load.
     */
    public void loadInterstitialAd() {
        if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) { return; }

        if (mInterstitialAdUnit == null) { return; }

        if (!mConsentInfo.isAdConsented()) { return; }

        mInterstitialAdUnit.loadAd(mConsentInfo.isPersonalizedAd());
    }

    public boolean isInterstitialAdLoaded() {
        if (mInterstitialAdUnit == null) { return false; }
        return mInterstitialAdUnit.isLoaded();
    }

    /**
     * Returns false without trying when ads are unsupported or no unit exists; otherwise returns
     * whatever the unit's showAd reports.
     */
    public boolean showInterstitialAd() {
        if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) { return false; }

        if (mInterstitialAdUnit == null) { return false; }
        return mInterstitialAdUnit.showAd();
    }

    public void onCreate() {
        // Created first because resetBannerAd at the end of this method reaches loadBannerAd,
        // which reads consent.
        mConsentInfo = new ConsentInfo(mParentActivity);

        // Unsupported platforms get units from the no-argument constructors, bound to no views and
        // with no callback; the native unit below is built on every platform.
        if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
            mBannerAdUnitP = new BannerAdUnit();
            mBannerAdUnitL = new BannerAdUnit();
            mInterstitialAdUnit = new InterstitialAdUnit();
        } else {
            // The layout must already be set, since the banner views and frames are looked up by
            // id here.
            mBannerAdUnitP = new BannerAdUnit(
                    (AdView) mParentActivity.findViewById(R.id.adViewPortrait),
                    (AdFrameLayout) mParentActivity.findViewById(R.id.adFramePortrait),
                    this);
            mBannerAdUnitL = new BannerAdUnit(
                    (AdView) mParentActivity.findViewById(R.id.adViewLandscape),
                    (AdFrameLayout) mParentActivity.findViewById(R.id.adFrameLandscape),
                    this);
            mInterstitialAdUnit = new InterstitialAdUnit(
                    "ca-app-pub-0000000000000000/0000000001", mParentActivity,
                    this);
        }

        mNativeAdUnit = new NativeAdUnit(
                "ca-app-pub-0000000000000000/0000000002", mParentActivity, this);

        // Selects and shows the banner for the starting orientation and triggers its first load.
        resetBannerAd();
    }

    public void onPause() {
        mBannerAdUnitP.pause();
        mBannerAdUnitL.pause();
    }

    public void onResume() {
        mBannerAdUnitP.resume();
        mBannerAdUnitL.resume();
    }

    /**
     * Releases both banners, the consent object and the native unit.
     */
    public void onDestroy() {
        mBannerAdUnitP.destroy();
        mBannerAdUnitL.destroy();
        mConsentInfo.destroy();
        mNativeAdUnit.destroy();
    }

    /**
     * Every way out of this dialog (cancel, purchase, later) clears mShowMsg so it can be shown
     * again; purchase then opens the showMarket confirmation rather than the store directly.
     */
    public void showNoticeDlg() {
        if (mShowMsg) return;

        mShowMsg = true;
        AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);

        dlg.setTitle(R.string.app_name);
        dlg.setMessage(R.string.msg_notice_free_version);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowMsg = false;
            }
        });

        dlg.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowMsg = false;
                showMarket();
            }
        });
        dlg.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowMsg = false;
            }
        });

        dlg.show();
    }

    /**
     * Does nothing while the activity is finishing; otherwise every exit, including cancel, posts
     * HANDLER_ID_CLOSE, and purchase first opens the store without a confirmation.
     */
    public void showLicenseErrorDlg() {
        if (mParentActivity.isFinishing()) return;

        AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);

        dlg.setTitle(R.string.app_name);
        dlg.setMessage(R.string.msg_notice_free_version);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
            }
        });

        dlg.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showMarketWithoutDialog();
                mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
            }
        });
        dlg.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
            }
        });

        dlg.show();
    }

    /**
     * Only the positive button reaches the store; cancel simply closes the dialog.
     */
    public void showMarket() {
        if (mParentActivity.isFinishing()) return;

        AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);

        dlg.setTitle(R.string.menu_purchase);
        dlg.setMessage(R.string.msg_purchase_google_play);
        dlg.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showMarketWithoutDialog();
            }
        });

        dlg.setNegativeButton(R.string.button_cancel, null);

        dlg.show();
    }

    /**
     * Any exception from startActivity, such as no app able to handle the URI, is swallowed, so a
     * failed launch leaves the current screen unchanged.
     */
    public void showMarketWithoutDialog() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mParentActivity.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public boolean requestConsentInfoUpdate(ConsentInfo.ConsentInfoListener listener) {
        return mConsentInfo.requestConsentInfoUpdate(listener);
    }

    /**
     * The dialog menu shares this helper's native unit, so it shows whatever content was last
     * loaded through loadNativeAd.
     */
    public NativeAdDialogMenu createNativeAdDialogMenu(Context context, Menu menu) {
        return new NativeAdDialogMenu(context, menu, mNativeAdUnit);
    }

    /**
     * Same consent gating as the other loads, but with no platform-support check.
     */
    public void loadNativeAd() {
        if (mNativeAdUnit == null) { return; }

        if (!mConsentInfo.isAdConsented()) { return; }

        mNativeAdUnit.loadAd(mConsentInfo.isPersonalizedAd());
    }

    public NativeAdUnit.AdContent getNativeAdContent() {
        return mNativeAdUnit.getAdContent();
    }

    /**
     * The first banner load marks ads as active; the failure callbacks below leave all state
     * unchanged.
     */
    @Override
    public void onAdLoaded(BannerAdUnit adUnit) {
        mAdActive = true;
        mShowBAd = true;
    }

    @Override
    public void onAdFailedToLoad(BannerAdUnit adUnit, int errorCode) {
    }

    @Override
    public void onAdLoaded(InterstitialAdUnit adUnit) {
    }

    @Override
    public void onAdFailedToLoad(InterstitialAdUnit adUnit, int reasonCode) {
    }

    @Override
    public void onAdShown(InterstitialAdUnit adUnit) {
    }

    @Override
    public void onAdLoaded(NativeAdUnit adUnit) {
    }

    @Override
    public void onAdFailedToLoad(NativeAdUnit adUnit, int errorCode) {
    }


    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null active network means no connection at all, so it counts as disconnected.
        return (ni != null && ni.isConnected());
    }

    private boolean isAirPlaneMode(Context context) {
        if (!EmuEnvironment.isKitkatOrLater()) {
            return false;
        }

        // A missing setting reads as the default 0, which counts as airplane mode off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True only on ad-supported KitKat-or-later devices that are in airplane mode with no
     * connected network; airplane mode with Wi-Fi re-enabled and connected gives false.
     */
    public boolean isRestrictionEnabled(Context context) {
        if (!EmuEnvironment.isAdSupportedPlatform(context)) {
            return false;
        }

        if (!EmuEnvironment.isKitkatOrLater()) {
            return false;
        }

        return isAirPlaneMode(context) && !isNetworkConnected(context);
    }

    @Override
    public String[] getTestDevices() {
        String[] testDevices = {
        };
        return testDevices;
    }
}
