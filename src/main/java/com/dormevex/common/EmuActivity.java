/*
 * Runs the ROM named by the launching intent's data. onCreate loads and starts the engine, opens
 * the ROM and builds the screen, and finishes with a toast when the file is not a ROM. onResume
 * reads the key map and starts an EmuThread; onPause stops it by clearing its flag and joining,
 * then flushes save RAM. On each frame the thread merges hardware keys, virtual pad and Moga
 * input, calls the engine while holding the activity's lock, hands the picture to EmuLayout and
 * writes the sound to an AudioTrack at 60 fps. State save and load and cheat changes take the same
 * lock, so they never run in the middle of a frame.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.dormevex.engine.GbcEngine;
import com.dormevex.johngbclite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * エミュレータ画面の共通部分
 * ROMを開き、エミュレーションスレッドでフレームを回し、キー・仮想パッド・Mogaの入力を渡す
 */
public class EmuActivity extends Activity {
	/** 設定画面のリクエストコード */
	protected static final int REQ_CODE_SETTINGS = 1;
	/** エンジンエラーのメッセージ */
	private static final int MSG_ENGINE_ERROR = 30000;
	/** 1フレームの時間(60fps) */
	private static final long FRAME_NANOS = 1000000000L / 60;
	/** 機能キー */
	private static final int FUNCKEY_MASK = KeymapActivity.EMU_FUNCKEY_MENU | KeymapActivity.EMU_FUNCKEY_FASTFORWARD
			| KeymapActivity.EMU_FUNCKEY_QUICKLOAD | KeymapActivity.EMU_FUNCKEY_QUICKSAVE | KeymapActivity.EMU_FUNCKEY_SCREENSHOT;

	/**
	 * Runs on the main looper; the emulation thread and the Moga pad post messages through it, and
	 * onHandleMessage shows them as toasts.
	 */
	protected Handler mHandler = null;
	protected EmuLayout mLayout = null;
	/** 仮想パッドを隠す */
	protected boolean mHideVPad = false;
	/** ターボ(連射)にするボタン */
	protected int mTurboKeyState = 0;
	/** ユーザーによる終了 */
	protected boolean mExitByUser = false;
	/** エミュレーションしたフレーム数 */
	protected long mTotalFrames = 0;

	/**
	 * Initialised with mHandler in onCreate, paused and resumed with the activity; its key state
	 * is added to every frame.
	 */
	private final MogaKeyPad mMogaKeyPad = new MogaKeyPad();
	/** キーコード → ボタンのマスク */
	private final SparseIntArray mKeyMap = new SparseIntArray();
	/** ハードウェアキーで押されているボタン */
	private volatile int mKeyState = 0;
	/**
	 * volatile because the UI thread toggles it and the emulation thread reads it after every
	 * frame to decide whether to sleep.
	 */
	private volatile boolean mFastForward = false;
	/**
	 * Null when no thread has been started or after stopEmulation.
	 */
	private EmuThread mThread = null;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		mHandler = new Handler( Looper.getMainLooper() ) {
			@Override
			public void handleMessage( Message msg ) {
				onHandleMessage( msg );
			}
		};
		// EmuLayout's constructor asks the engine for its bitmap size, so the engine must be
		// loaded and started before setContentView inflates the layout.
		GbcEngine.loadLib( this );
		GbcEngine.initEngine( null, 0 );
		boolean opened = openROM( getIntent().getData() );

		setContentView( R.layout.emu );
		mLayout = (EmuLayout) findViewById( R.id.emuLayout );
		createControls();
		mMogaKeyPad.init( this, mHandler );

		// The layout and Moga pad are set up even when the ROM failed to open, and only then does
		// the activity finish.
		if ( !opened ) {
			// ROMではない
			Toast.makeText( this, R.string.msg_main_rom_error, Toast.LENGTH_LONG ).show();
			finish();
		}
	}

	/**
	 * Returns false for a null URI, a URI without a path or a file the engine rejects. The name
	 * passed to the engine drops the last extension: "game.gb" gives "game", "game" stays "game",
	 * and ".gb" stays ".gb" because a dot at index 0 is not treated as an extension.
	 */
	private boolean openROM( Uri uri ) {
		String path = uri != null ? uri.getPath() : null;
		if ( path == null || !GbcEngine.isROM( path ) ) {
			return false;
		}
		String name = new File( path ).getName();
		int dot = name.lastIndexOf( '.' );
		return GbcEngine.openROM( path, dot > 0 ? name.substring( 0, dot ) : name );
	}

	/**
	 * The ROM is closed before the engine is shut down.
	 */
	@Override
	public void onDestroy() {
		mMogaKeyPad.uninit();
		destroyControls();
		GbcEngine.closeROM();
		GbcEngine.uninitEngine();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The thread is stopped and save RAM flushed before the Moga pad is paused.
		stopEmulation();
		mMogaKeyPad.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMogaKeyPad.onResume();
		// Preferences are read before the thread starts, so the first frame already uses the
		// current key map.
		loadPreferences();
		startEmulation();
	}

	/** 画面の部品を作る(onCreateでレイアウト設定後) */
	protected void createControls() {
		// Uses mLayout, so it only works after setContentView.
		setVPadEnabled( !mHideVPad );
	}

	/** 画面の部品を破棄する(onDestroy) */
	protected void destroyControls() {
	}

	/** mHandlerに届いたメッセージ */
	protected void onHandleMessage( Message msg ) {
		// Any other value, including the -1 sent on a license error, is ignored here; subclasses
		// may override to handle it.
		switch ( msg.what ) {
		case MogaKeyPad.MOGA_CONNECTED:
			Toast.makeText( this, R.string.msg_moga_connected, Toast.LENGTH_SHORT ).show();
			break;
		case MogaKeyPad.MOGA_DISCONNECTED:
			Toast.makeText( this, R.string.msg_moga_disconnected, Toast.LENGTH_SHORT ).show();
			break;
		case MSG_ENGINE_ERROR:
			Toast.makeText( this, R.string.msg_main_engine_error, Toast.LENGTH_LONG ).show();
			break;
		}
	}

	/** デフォルトの設定値を書き込む(この画面自身が読む設定は無い) */
	public static void setDefaultPreferences( Context context ) {
	}

	/** 設定を読む: キー設定(キー設定画面は閉じる時に保存する) */
	protected void loadPreferences() {
		// Cleared first so that a key whose assignment was removed stops acting. Several buttons
		// may share one key code, and their masks are OR'ed: if A and the quick-save key both use
		// the same code, that code maps to both bits. A key code of 0 means unassigned and is
		// skipped.
		mKeyMap.clear();
		for ( int button : KeymapActivity.buttons ) {
			int keyCode = KeymapActivity.getKeyCode( this, button );
			if ( keyCode != 0 ) {
				mKeyMap.put( keyCode, mKeyMap.get( keyCode ) | button );
			}
		}
	}

	protected void setVPadEnabled( boolean enabled ) {
		mLayout.setVPadEnabled( enabled );
	}

	/**
	 * The turbo mask applies to hardware keys and the virtual pad; the Moga pad is only told
	 * whether A and B are turbo, because it runs its own turbo.
	 */
	protected void setTurbo( int turbo ) {
		mTurboKeyState = turbo;
		mMogaKeyPad.setTurbo( ( turbo & GbcEngine.GBC_BUTTON_PRESS_A ) != 0, ( turbo & GbcEngine.GBC_BUTTON_PRESS_B ) != 0 );
	}

	/** コントローラーダイアログ(各エミュで表示する) */
	protected void showControllerDlg() {
	}

	/** エミュレーションを開始する: ROMが開いていない、または動作中ならfalse */
	protected boolean startEmulation() {
		// Refuses to start a second thread while one is alive, so only one thread drives the
		// engine.
		if ( !GbcEngine.isOpened() || ( mThread != null && mThread.isAlive() ) ) {
			return false;
		}
		mThread = new EmuThread();
		mThread.start();
		return true;
	}

	private void stopEmulation() {
		if ( mThread == null ) {
			return;
		}
		// Clears the flag and waits for the thread, so no frame is running when save RAM is
		// flushed.
		mThread.mRunning = false;
		try {
			mThread.join();
		} catch ( InterruptedException e ) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
		mThread = null;
		GbcEngine.flushSaveRAM();
	}

	/** フレームに渡すキー: ハードウェアキー、仮想パッド、Moga */
	int getEmulationKeyState( boolean turboOff ) {
		// With A set as turbo and held, frames alternate pressed and released, because the thread
		// flips turboOff after every frame starting from false.
		int key = mKeyState | mLayout.getKeyState();
		// ターボのボタンは1フレームおきに離す(Mogaは自分でターボを行う)
		if ( turboOff ) {
			key &= ~mTurboKeyState;
		}
		return key | mMogaKeyPad.getKeyState();
	}

	/** エミュレーションスレッド */
	private class EmuThread extends Thread {
		/**
		 * Cleared from the UI thread by stopEmulation; the loop checks it before each frame.
		 */
		volatile boolean mRunning = true;

		@Override
		public void run() {
			// Sized for the largest bitmap at 2 bytes per pixel, the RGB565 format EmuLayout
			// copies from, so any size the engine draws fits.
			ByteBuffer buffer = ByteBuffer.allocateDirect(
					GbcEngine.getBitmapWidth( GbcEngine.GBC_BITMAP_TYPE_MAX ) * GbcEngine.getBitmapHeight( GbcEngine.GBC_BITMAP_TYPE_MAX ) * 2 );
			byte[] sound = new byte[GbcEngine.getSoundBufferLength()];
			int channel = GbcEngine.getSoundChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int rate = GbcEngine.getSoundSampleRate();
			// The track buffer is at least the platform minimum and at least four of the engine's
			// sound buffers.
			AudioTrack track = new AudioTrack( AudioManager.STREAM_MUSIC, rate, channel, AudioFormat.ENCODING_PCM_16BIT,
					Math.max( AudioTrack.getMinBufferSize( rate, channel, AudioFormat.ENCODING_PCM_16BIT ), sound.length * 4 ),
					AudioTrack.MODE_STREAM );
			track.play();
			// Deadline of the next frame; it moves forward by FRAME_NANOS (16,666,666 ns) each
			// frame.
			long next = System.nanoTime();
			boolean turboOff = false;
			while ( mRunning ) {
				int key = getEmulationKeyState( turboOff );
				turboOff = !turboOff;
				int ret;
				// Holds the activity's lock for the frame so state, cheat and save calls from the
				// UI thread wait until it ends.
				synchronized ( EmuActivity.this ) {
					ret = GbcEngine.doFrameDirect( key, buffer, sound, sound.length );
				}
				// A license error sends -1 and any other negative result sends MSG_ENGINE_ERROR;
				// either way the loop ends and the track is released.
				if ( ret < 0 ) {
					mHandler.sendEmptyMessage( ret == GbcEngine.GBC_FRAME_LICENSE_ERROR ? -1 : MSG_ENGINE_ERROR );
					break;
				}
				if ( ( ret & GbcEngine.GBC_FRAME_UPDATE_GRAPHIC ) != 0 ) {
					mLayout.updateScreen( buffer,
							GbcEngine.getBitmapWidth( GbcEngine.GBC_BITMAP_TYPE_CUR ), GbcEngine.getBitmapHeight( GbcEngine.GBC_BITMAP_TYPE_CUR ) );
				}
				if ( ( ret & GbcEngine.GBC_FRAME_UPDATE_SOUND ) != 0 ) {
					// Writes only the bytes the engine filled this frame, not the whole array.
					track.write( sound, 0, GbcEngine.getSoundLastWrittenSize() );
				}
				mTotalFrames++;
				next += FRAME_NANOS;
				long wait = next - System.nanoTime();
				// In fast-forward, or when the frame ran past its deadline, the deadline is reset
				// to now so the loop does not rush to catch up. Otherwise a wait of 5,300,000 ns
				// becomes sleep(5, 300000).
				if ( mFastForward || wait < 0 ) {
					next = System.nanoTime();
				} else {
					try {
						Thread.sleep( wait / 1000000, (int) ( wait % 1000000 ) );
					} catch ( InterruptedException e ) {
						break;
					}
				}
			}
			// Runs after the loop ends, whether the flag was cleared, the engine failed or the
			// sleep was interrupted.
			track.stop();
			track.release();
		}
	}

	/** 開いているROMのステートファイル名(拡張子なし) */
	private String getStateName() {
		// Built from the ROM's save folder and name, with no extension; the engine adds its own.
		return GbcEngine.getROMSaveBasePath( GbcEngine.getROMPath() ) + "/" + GbcEngine.getROMName();
	}

	private void saveState() {
		boolean ok;
		synchronized ( this ) {
			// The engine is not called when no ROM is open, and the lock keeps the save between
			// frames.
			ok = GbcEngine.isOpened() && GbcEngine.saveState( getStateName() );
		}
		Toast.makeText( this, ok ? R.string.msg_main_state_saved : R.string.msg_main_state_save_failed, Toast.LENGTH_SHORT ).show();
	}

	private void loadState() {
		boolean ok;
		synchronized ( this ) {
			ok = GbcEngine.isOpened() && GbcEngine.loadState( getStateName() );
		}
		Toast.makeText( this, ok ? R.string.msg_main_state_loaded : R.string.msg_main_state_load_failed, Toast.LENGTH_SHORT ).show();
	}

	private void toggleFastForward() {
		mFastForward = !mFastForward;
		Toast.makeText( this, mFastForward ? R.string.msg_main_fastforward_on : R.string.msg_main_fastforward_off, Toast.LENGTH_SHORT ).show();
	}

	/**
	 * Function keys reach these protected hooks so subclasses can change them, while menu items
	 * call the private methods directly.
	 */
	protected void onKeyQuickSave() {
		saveState();
	}

	protected void onKeyQuickLoad() {
		loadState();
	}

	protected void onKeyFastForward() {
		toggleFastForward();
	}

	/** 現在の画面をPNGでアプリのファイルに保存する */
	protected void onKeyScreenshot() {
		// The name is the ROM name, an underscore, the local time as yyyyMMdd_HHmmss and ".png";
		// Locale.US keeps the digits ASCII.
		String name = GbcEngine.getROMName() + "_" + new SimpleDateFormat( "yyyyMMdd_HHmmss", Locale.US ).format( new Date() ) + ".png";
		File file = new File( getFilesDir(), name );
		try ( FileOutputStream out = new FileOutputStream( file ) ) {
			// getScreenBitmap copies under the layout's lock, so a frame arriving during the save
			// cannot change the picture; any exception shows the failure toast.
			mLayout.getScreenBitmap().compress( Bitmap.CompressFormat.PNG, 100, out );
			Toast.makeText( this, getString( R.string.msg_main_screenshot, file.getName() ), Toast.LENGTH_SHORT ).show();
		} catch ( Exception e ) {
			Toast.makeText( this, R.string.msg_main_screenshot_failed, Toast.LENGTH_SHORT ).show();
		}
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		int button = mKeyMap.get( keyCode );
		// A key with no mapped button falls back to the default, except BACK, which ends the
		// activity as a user exit. A mapped BACK acts as its button instead.
		if ( button == 0 ) {
			if ( keyCode == KeyEvent.KEYCODE_BACK ) {
				// ユーザーによる終了
				mExitByUser = true;
				finish();
				return true;
			}
			return super.onKeyDown( keyCode, event );
		}
		// Function bits never enter mKeyState, so the engine only sees game buttons.
		mKeyState |= button & ~FUNCKEY_MASK;
		// Function actions run only on the first press, not on auto-repeat, so holding a key does
		// not save or toggle again and again.
		if ( event.getRepeatCount() == 0 ) {
			if ( ( button & KeymapActivity.EMU_FUNCKEY_QUICKSAVE ) != 0 ) onKeyQuickSave();
			if ( ( button & KeymapActivity.EMU_FUNCKEY_QUICKLOAD ) != 0 ) onKeyQuickLoad();
			if ( ( button & KeymapActivity.EMU_FUNCKEY_FASTFORWARD ) != 0 ) onKeyFastForward();
			if ( ( button & KeymapActivity.EMU_FUNCKEY_SCREENSHOT ) != 0 ) onKeyScreenshot();
			if ( ( button & KeymapActivity.EMU_FUNCKEY_MENU ) != 0 ) openOptionsMenu();
		}
		return true;
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		int button = mKeyMap.get( keyCode );
		if ( button == 0 ) {
			return super.onKeyUp( keyCode, event );
		}
		// Clears all bits of the mapping; the function bits were never set, so clearing them
		// changes nothing.
		mKeyState &= ~button;
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Shows the current fast-forward state whether it was last changed by key or by menu.
		MenuItem item = menu.findItem( R.id.menu_main_fastforward );
		if ( item != null ) {
			item.setChecked( mFastForward );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
		case R.id.menu_main_controller:
			showControllerDlg();
			return true;
		case R.id.menu_main_cheat:
			showCheatDlg();
			return true;
		case R.id.menu_main_load_state:
			loadState();
			return true;
		case R.id.menu_main_save_state:
			saveState();
			return true;
		case R.id.menu_main_fastforward:
			toggleFastForward();
			return true;
		case R.id.menu_main_settings:
			// REQ_CODE_SETTINGS marks the result of the settings screen.
			startActivityForResult( new Intent( this, EmuPreferences.class ), REQ_CODE_SETTINGS );
			return true;
		case R.id.menu_main_exit:
			// Marked as a user exit, the same as a BACK press with no mapped button.
			mExitByUser = true;
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	/** チートコードの入力 */
	private void showCheatDlg() {
		// The code is trimmed before checking, and it is only added if the engine accepts it as
		// valid. Both calls hold the activity's lock, like frames do. Clear removes every code and
		// Cancel changes nothing.
		final EditText edit = new EditText( this );
		edit.setHint( R.string.msg_main_cheat_hint );
		new AlertDialog.Builder( this )
			.setTitle( R.string.menu_main_cheat )
			.setView( edit )
			.setPositiveButton( R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int which ) {
					String code = edit.getText().toString().trim();
					boolean ok;
					synchronized ( EmuActivity.this ) {
						ok = GbcEngine.isValidCheatCode( code ) && GbcEngine.addCheatCode( code );
					}
					Toast.makeText( EmuActivity.this, ok ? R.string.msg_main_cheat_added : R.string.msg_main_cheat_invalid, Toast.LENGTH_SHORT ).show();
				}
			} )
			.setNeutralButton( R.string.button_clear, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int which ) {
					synchronized ( EmuActivity.this ) {
						GbcEngine.clearCheatCode();
					}
					Toast.makeText( EmuActivity.this, R.string.msg_main_cheat_cleared, Toast.LENGTH_SHORT ).show();
				}
			} )
			.setNegativeButton( R.string.button_cancel, null )
			.show();
	}
}
