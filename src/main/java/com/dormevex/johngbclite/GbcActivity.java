/*
 * Adds Game Boy settings to the shared emulator activity: loadPreferences reads the palette index
 * and SGB mode into fields, and startEmulation pushes them into the native engine only after the
 * base start succeeds. The controller dialog edits the virtual-pad flag and the turbo bitmask for
 * the A and B buttons. setDefaultPreferences seeds the stored defaults and derives the SGB mode
 * from an older boolean border setting.
 */
package com.dormevex.johngbclite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dormevex.common.EmuActivity;
import com.dormevex.common.EmuPreferences;
import com.dormevex.engine.GbcEngine;

/**
 * GBエミュレータ用アクティビティ
 */
public class GbcActivity extends EmuActivity {
	
    /** 設定名定義 */
    public static final int PREF_GB_PALETTE		= R.string.pref_key_other_gb_palette;
    public static final int PREF_SGB			= R.string.pref_key_other_sgb;
    public static final int PREF_SGB_BORDER		= R.string.pref_key_other_sgb_border;

	/** SGB設定用定数 */
	public static final int SGB_DISABLED				= 0;
	public static final int SGB_ENABLED					= 1;
	public static final int SGB_ENABLED_WITH_BORDER		= 2;

	/** デフォルト設定定義 */
	public static final int DEF_GB_PALETTE		= 0;
	public static final int DEF_SGB				= SGB_ENABLED_WITH_BORDER;

	/** GB用パレット */
    protected int mGBPalette = DEF_GB_PALETTE;
	/** SGBサポート */
    protected int mSGB = DEF_SGB;

    @Override
    protected void showControllerDlg() {
    	// エミュレータ動作中の場合のみコントローラーダイアログを表示
		if ( GbcEngine.isOpened() ) {
			// The checked states follow the order of the dialog items, matching the switch below:
			// index 0 hides the virtual pad, 1 is turbo A and 2 is turbo B.
			boolean[] defaultChecked =  new boolean[] {
					mHideVPad,
					( mTurboKeyState & GbcEngine.GBC_BUTTON_PRESS_A ) != 0,
					( mTurboKeyState & GbcEngine.GBC_BUTTON_PRESS_B ) != 0
			};
	    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
	    	builder.setTitle( R.string.menu_main_controller ).setPositiveButton( R.string.button_ok, null ).setMultiChoiceItems(
	    			R.array.title_array_controller_settings,
	    			defaultChecked,
	    			new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							switch ( which ) {
								case 0:
									mHideVPad	= isChecked;
									setVPadEnabled(!mHideVPad);
									break;
								case 1:
									if ( isChecked ) {
										mTurboKeyState |= GbcEngine.GBC_BUTTON_PRESS_A;
									} else {
										// Clearing ANDs with the inverted bit so the other turbo
										// bit is kept; for example, state 0x0030 becomes 0x0020
										// here.
										mTurboKeyState &= ~GbcEngine.GBC_BUTTON_PRESS_A;
									}
									setTurbo(mTurboKeyState);
									break;
								case 2:
									if ( isChecked ) {
										mTurboKeyState |= GbcEngine.GBC_BUTTON_PRESS_B;
									} else {
										mTurboKeyState &= ~GbcEngine.GBC_BUTTON_PRESS_B;
									}
									setTurbo(mTurboKeyState);
									break;
							}
						}
	    			}
	    	);
	    	builder.show();
		}
   	}	

	@Override
	protected boolean startEmulation() {
		if ( super.startEmulation() ) {
			// 描画設定をエンジンに設定
			switch ( mSGB ) {
			case SGB_DISABLED:
				GbcEngine.setGraphicSettings( false , false );
				break;
			case SGB_ENABLED:
				GbcEngine.setGraphicSettings( true, false );
				break;
			// Any value other than 0 or 1, including SGB_ENABLED_WITH_BORDER, enables SGB together
			// with its border.
			default: 
				GbcEngine.setGraphicSettings( true, true );
			}
			// パレット設定
			GBCustomPalette.setColor(mGBPalette);
			return true;
		}
		return false;		
	}

	@Override
	protected void loadPreferences() {
		super.loadPreferences();
		mGBPalette	= EmuPreferences.getInt( this, PREF_GB_PALETTE, DEF_GB_PALETTE );
		mSGB		= EmuPreferences.getInt( this, PREF_SGB, DEF_SGB );
    }

	/** デフォルトの設定値を書き込む */
	public static void setDefaultPreferences( Context context ) {
		EmuActivity.setDefaultPreferences( context );
        EmuPreferences.setDefInt( context, PREF_GB_PALETTE, DEF_GB_PALETTE );
        // The older boolean border setting decides the default SGB mode: a stored false gives
        // SGB_ENABLED, while true or no stored value gives SGB_ENABLED_WITH_BORDER.
        boolean oldSgbBorderValue = EmuPreferences.getBoolean( context, PREF_SGB_BORDER, true );
        if ( !oldSgbBorderValue ) {
        	EmuPreferences.setDefInt( context, PREF_SGB, SGB_ENABLED );
        } else {
        	EmuPreferences.setDefInt( context, PREF_SGB, DEF_SGB );
        }
    }
}
