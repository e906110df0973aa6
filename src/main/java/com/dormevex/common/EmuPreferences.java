/*
 * Settings screen built from R.xml.preferences, plus static helpers that read and write the
 * default SharedPreferences, with keys taken from string resources. Integers are stored as strings
 * so the values the screen's lists save and getInt agree.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dormevex.johngbclite.R;

/**
 * 設定画面と設定値の読み書き
 * 設定のキーは文字列リソース。整数値は設定画面のリストと同じく文字列で保存する
 */
public class EmuPreferences extends PreferenceActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.preferences );
	}

	private static SharedPreferences getPrefs( Context context ) {
		return PreferenceManager.getDefaultSharedPreferences( context );
	}

	public static int getInt( Context context, int keyResId, int def ) {
		// A missing key falls back to def as a string: def 0 becomes "0" and then 0. A stored
		// value that is not a number throws NumberFormatException.
		return Integer.parseInt( getPrefs( context ).getString( context.getString( keyResId ), String.valueOf( def ) ) );
	}

	/** 値が保存されていない場合のみ書き込む */
	public static void setDefInt( Context context, int keyResId, int value ) {
		String key = context.getString( keyResId );
		SharedPreferences prefs = getPrefs( context );
		// A value the user already saved is left unchanged; commit writes before returning.
		if ( !prefs.contains( key ) ) {
			prefs.edit().putString( key, String.valueOf( value ) ).commit();
		}
	}

	public static boolean getBoolean( Context context, int keyResId, boolean def ) {
		return getPrefs( context ).getBoolean( context.getString( keyResId ), def );
	}

	public static void setBoolean( Context context, int keyResId, boolean value ) {
		// commit writes to storage before returning.
		getPrefs( context ).edit().putBoolean( context.getString( keyResId ), value ).commit();
	}
}
