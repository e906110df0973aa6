/*
 * Gates the Game Boy activity behind ads and feature checks through a LiteVersionHelper built in
 * createControls, to which the lifecycle callbacks forward. Quick load, fast-forward, cheats and
 * the load-state menu run only when getShowAd returns true; otherwise a notice dialog appears.
 * Returning from settings or request codes 3 and 4 lets the next resume try an interstitial,
 * limited by show and pause timestamps. onDestroy logs an analytics event describing how the app
 * closed.
 */
package com.dormevex.johngbclite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dormevex.ads.LiteVersionHelper;
import com.dormevex.common.EmuEnvironment;
import com.dormevex.engine.GbcEngine;

/** Liteバージョン用アクティビティ */
public class LiteEmuActivity extends GbcActivity {

	/** 一時停止からインタースティシャル広告を表示できるまでの最低経過時間 */
	private static final long IAD_INACTIVE_INTERVAL = 10000;
	/** 最後の表示からの時間 */
	private static final long IAD_LASTSHOW_INTERVAL = 60000;

	/** 拡張子つきROM名 */
	private String		mRomNameExt = "";


	/** バージョン管理用ヘルパ */
	private LiteVersionHelper mVersionHelper = null;
	/** アナリティクス管理用 */
	private FirebaseAnalytics mAnalytics = null;

	/** リザルトからフラグをチェックさせるのに使う */
	private boolean	mRequestShowInterstitialAd = false;

    /** インタースティシャル広告読み込み時に表示するダイアログ */
	private ProgressDialog mIAdDialog = null;

	/** インタースティシャル広告表示用アクティブ状態 */
	private boolean	mActive = false;
	/** インタースティシャル広告表示のための最後表示時刻(1分間隔で判定) */
	private long mIAdLastShowTime = 0;
	/**
	 * Time of the last onPause in milliseconds; an interstitial on resume is skipped until
	 * IAD_INACTIVE_INTERVAL (10000 ms) has passed since this time.
	 */
	private long mIAdLastPaused = 0;

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		switch ( msg.what ) {
		case -1:
			// ライセンスエラー
			mVersionHelper.showLicenseErrorDlg();
			break;
		case LiteVersionHelper.HANDLER_ID_CLOSE:
			// 終了要求
			finish();
			break;
		}		
	}
	
	@Override
	protected void createControls() {
		super.createControls();
		mVersionHelper = new LiteVersionHelper(
				this,
				mHandler,
				"market://details?id=com.example.emulator",
				mAnalytics
		);
	}

	@Override
	protected void destroyControls() {
		super.destroyControls();
		mVersionHelper = null;
	}

	protected boolean isNetworkConnected() {
		boolean ret = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// When there is no active network, getActiveNetworkInfo can return null; the resulting
			// exception is caught and the method reports false.
			ret = ni.isConnected();
		} catch (Exception e) {}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// アナリティクスインスタンスを先に作っておく
		mAnalytics = FirebaseAnalytics.getInstance( this );
		setDefaultPreferences( this );
		super.onCreate(savedInstanceState);
		mVersionHelper.onCreate();
		// ROM名を保存しておく
		mRomNameExt = GbcEngine.getROMNameExt();
		// レストリクションチェック
		if ( mVersionHelper.isRestrictionEnabled( this ) ) {
			mLayout.setRestrictionEnabled( true );
			// 今回の起動ではレストリクトされているのでトーストを表示する
			Toast toast = Toast.makeText( this, getString( R.string.msg_main_lite_restriction ), Toast.LENGTH_LONG );
			toast.show();
		}
		// インタースティシャル広告を読み込んでおく
		mVersionHelper.loadInterstitialAd();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 画面の構成が変わったので広告の大きさを更新
		mVersionHelper.resetBannerAd();
	}

	@Override
	public void onDestroy() {
		// 破棄
		sendEventOnDestroy();
		if ( mVersionHelper != null ) {
			// ユーザーによるSTOPの場合のみ表示
			if ( mExitByUser ) {
				mVersionHelper.showInterstitialAd();
			}
			mVersionHelper.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if ( hasFocus ) {
			// 広告を表示する
			mVersionHelper.loadBannerAd();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mVersionHelper.onPause();
		// インタースティシャル広告判定の非アクティブ判定
		mActive = false;
		mIAdLastPaused = System.currentTimeMillis();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 広告準備
		mVersionHelper.onResume();
        // インタースティシャル広告判定の非アクティブ判定
        mActive = true;
        // インタースティシャル広告を表示するリクエスト
        if ( mRequestShowInterstitialAd )
        	showInterstitialAdForResume(true);
        // The flag is consumed above and then set again; onActivityResult, which Android calls
        // before onResume when a launched activity returns, overwrites it to allow or suppress the
        // next attempt.
        mRequestShowInterstitialAd = true;
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu( menu );
		if ( EmuEnvironment.isHoneycombOrLater() ) {
			// Removing before adding keeps each item single across repeated preparations and
			// places purchase and exit after the inherited items.
			menu.removeItem( R.id.menu_main_exit );
			menu.removeItem( R.string.menu_purchase );
			menu.add(0, R.string.menu_purchase, 0, R.string.menu_purchase );
			menu.add(0, R.id.menu_main_exit, 0, R.string.menu_main_exit );
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case R.id.menu_main_cheat:
			case R.id.menu_main_load_state:
			case R.id.menu_main_fastforward:
				// これらはすべて広告チェックを優先
				if ( !mVersionHelper.getShowAd() ) {
					mVersionHelper.showNoticeDlg();
					return true;
				}
				break;
			case R.string.menu_purchase:
				// There is no return here, so the purchase selection still reaches the base
				// handler.
				mVersionHelper.showMarket();
				break;
		}	
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data
	) {
		super.onActivityResult( requestCode, resultCode, data );
		switch ( requestCode ) {
		// これらのリザルトの場合はインタースティシャル広告を表示する
		case REQ_CODE_SETTINGS:
		case 3:
		case 4:
			// Only the settings screen and request codes 3 and 4 let the next onResume show an ad.
			mRequestShowInterstitialAd = true;
			break;
		default:
			mRequestShowInterstitialAd = false;
			break;
		}
	}

	@Override
	protected boolean startEmulation() {
		// 広告チェック
		if ( mVersionHelper.getShowInterstitialAd() ) {
			// インタースティシャル広告を表示している場合はエミュレーションさせない
			return false;
		}
		// 共通処理
		return super.startEmulation();
	}

	@Override
	protected void onKeyQuickLoad() {
		if ( !mVersionHelper.getShowAd() ) {
			mVersionHelper.showNoticeDlg();
		} else {
			super.onKeyQuickLoad();
		}
	}

	@Override
	protected void onKeyFastForward() {
		if ( !mVersionHelper.getShowAd() ) {
			mVersionHelper.showNoticeDlg();
		} else {
			super.onKeyFastForward();
		}
	}

    /**
     * インタースティシャル広告を表示する
     * 表示間隔は1分以上、かつ最後のPause時から10秒以上経過していること
     * @param showDialog true:読み込みダイアログ表示 false:広告表示
     */
    protected void showInterstitialAdForResume( boolean showDialog ) {
    	// The method runs in two passes: the resume pass shows a non-cancelable loading dialog and
    	// posts itself with false after 1000 ms, and that second pass shows the ad and closes the
    	// dialog.
    	if ( showDialog ) {
    		// 再開時の処理：まず広告情報を取得しているか
    		if ( !mVersionHelper.isInterstitialAdLoaded() ) {
    			mVersionHelper.loadInterstitialAd();
    			return;
    		}
    		long nowTime = System.currentTimeMillis();
    		// 1分+アクティブ10秒を経過しているかどうか
    		if (    ( nowTime - mIAdLastShowTime ) < IAD_LASTSHOW_INTERVAL
        			||  nowTime - mIAdLastPaused  < IAD_INACTIVE_INTERVAL ) {
    			return;
    		}
    		// 過去１分最大１回/過去10秒以前のStop中のアプリでない場合のみ処理を続行する
			mIAdDialog = new ProgressDialog( this );
			mIAdDialog.setMessage(
					getString( R.string.msg_main_lite_loading_ads )
			);
			mIAdDialog.setCancelable( false );
			mIAdDialog.show();
        	mHandler.postDelayed(
            		new Runnable () {
            			public void run() {
            		        showInterstitialAdForResume( false );
            			}
            		}, 1000
        	);
    	} else {
    		// Homeボタン等を押して非アクティブの状態の場合は表示しない
            if ( mActive && mVersionHelper != null ) {
                mVersionHelper.showInterstitialAd();
                mIAdLastShowTime = System.currentTimeMillis();
            }
            // The dialog is dismissed even when no ad was shown, so the loading dialog does not
            // stay up.
            if ( mIAdDialog != null ) {
            	mIAdDialog.dismiss();
            	mIAdDialog = null;
            }   		
    	}
    }

    /**
     * アプリケーション終了イベントを送信
     * finish/terminateのどっちで閉じたかと広告表示有りかどうかのみ
     */
    protected void sendEventOnDestroy() {
    	// The action joins two parts, for example finish_ads, terminate_noads or finish_nonetwork;
    	// the network check runs only when no ad is active.
    	String action = mExitByUser ? "finish" : "terminate";
		if ( mVersionHelper.isAdActive() ) {
    		// 表示あり
			action += "_" + "ads";
    	} else {
    		// 表示なし
    		if ( this.isNetworkConnected() ) {
    			action += "_" + "noads";
    		} else {
    			action += "_" + "nonetwork";
    		}
    	}
		Bundle params = new Bundle();
		// This is integer division of the frame count; for example, 7300 frames logs 2.
		params.putLong( "value", mTotalFrames / 3600 );
		params.putBoolean( "ads", mVersionHelper.isAdActive() );
		params.putString( "name", mRomNameExt );
    	mAnalytics.logEvent( action, params );
	}
}
