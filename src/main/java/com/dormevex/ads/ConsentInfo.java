/*
 * Keeps the user's ad choice as two boolean preferences and asks for it with a three-button
 * dialog. requestConsentInfoUpdate shows a dialog that cannot be cancelled; the pressed button
 * writes both preferences, clears mDialog and then calls the listener with the same two values.
 * destroy dismisses a dialog that is still open and drops the activity, after which
 * requestConsentInfoUpdate returns false.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dormevex.common.EmuPreferences;
import com.dormevex.johngbclite.R;

/**
 * The user's answer about ads, kept in the app's preferences. No stored answer reads as
 * consented and not personalized.
 */
public class ConsentInfo {
    public interface ConsentInfoListener {
        void onConsentInfoUpdated(boolean consented, boolean personalized);
    }

    /**
     * Keys are string resource ids; EmuPreferences turns them into the stored key names.
     */
    private static final int PREF_CONSENTED = R.string.pref_key_ad_consented;
    private static final int PREF_PERSONALIZED = R.string.pref_key_ad_personalized;

    private Activity mActivity;
    /**
     * Non-null while a question is on screen, which makes a second request return false.
     */
    private AlertDialog mDialog = null;

    public ConsentInfo(Activity activity) {
        mActivity = activity;
    }

    public boolean isAdConsented() {
        return EmuPreferences.getBoolean(mActivity, PREF_CONSENTED, true);
    }

    public boolean isPersonalizedAd() {
        return EmuPreferences.getBoolean(mActivity, PREF_PERSONALIZED, false);
    }

    /**
     * Asks the user; false when it can't start (the activity finishes, or a question is open).
     */
    public boolean requestConsentInfoUpdate(final ConsentInfoListener listener) {
        if (mActivity == null || mActivity.isFinishing() || mDialog != null) { return false; }

        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive means consented and personalized, neutral means consented but not
                // personalized, negative means neither.
                boolean consented = which != DialogInterface.BUTTON_NEGATIVE;
                boolean personalized = which == DialogInterface.BUTTON_POSITIVE;
                EmuPreferences.setBoolean(mActivity, PREF_CONSENTED, consented);
                EmuPreferences.setBoolean(mActivity, PREF_PERSONALIZED, personalized);
                // Cleared before the listener runs, so the listener may ask again right away.
                mDialog = null;
                if (listener != null) {
                    listener.onConsentInfoUpdated(consented, personalized);
                }
            }
        };
        // With setCancelable(false), back or a touch outside cannot close the dialog without one
        // of the three answers.
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.msg_consent)
                .setCancelable(false)
                .setPositiveButton(R.string.button_consent_personalized, answer)
                .setNeutralButton(R.string.button_consent_non_personalized, answer)
                .setNegativeButton(R.string.button_consent_decline, answer)
                .show();
        return true;
    }

    public void destroy() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Without the activity, later requests return false at the first check.
        mActivity = null;
    }
}
