package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * エミュレーター用ネイティブ関数群
 */
public class GbcEngine {
	/** フレーム更新時の返値 */
	public static final int GBC_FRAME_UPDATE_ERROR = -1;
	/**
	 * Flags are separate bits, so one return can report both kinds of update (3 = graphics and
	 * sound); negative values are errors and are never combined with them.
	 */
	public static final int GBC_FRAME_UPDATE_GRAPHIC = 0x0001;
	public static final int GBC_FRAME_UPDATE_SOUND = 0x0002;
	/**
	 * Kept apart from GBC_FRAME_UPDATE_ERROR so a license failure can be told apart; test for a
	 * negative value before the flag bits, since -1 & 1 is nonzero.
	 */
	public static final int GBC_FRAME_LICENSE_ERROR = -100;

	/** getBitmapWidth/getBitmapHeightの引数定数 */
	public static final int GBC_BITMAP_TYPE_CUR = 0;
	/**
	 * Selects which size getBitmapWidth/getBitmapHeight report: current, default, minimum or
	 * maximum.
	 */
	public static final int GBC_BITMAP_TYPE_DEF = 1;
	public static final int GBC_BITMAP_TYPE_MIN = 2;
	public static final int GBC_BITMAP_TYPE_MAX = 3;

	/* ブリットフォーマット */
	public static final int GBC_BITMAP_FORMAT_RGB565 = 0;
	/**
	 * RGBA8888 uses 4 bytes per pixel and RGB565 uses 2, so for the same width and height an
	 * RGBA8888 buffer needs twice the bytes.
	 */
	public static final int GBC_BITMAP_FORMAT_RGBA8888 = 1;

	/* ボタンの押下状態 */
	public static final int GBC_BUTTON_PRESS_RIGHT	= 0x0001;	// →ボタン
	public static final int GBC_BUTTON_PRESS_LEFT	= 0x0002;	// ←ボタン
	public static final int GBC_BUTTON_PRESS_UP		= 0x0004;	// ↑ボタン
	public static final int GBC_BUTTON_PRESS_DOWN	= 0x0008;	// ↓ボタン
	/**
	 * Each button is one bit, so presses are ORed into one key mask; e.g. A with START gives
	 * 0x0090.
	 */
	public static final int GBC_BUTTON_PRESS_A		= 0x0010;	// Aボタン
	public static final int GBC_BUTTON_PRESS_B		= 0x0020;	// Bボタン
	public static final int GBC_BUTTON_PRESS_SELECT	= 0x0040;	// SELECTボタン
	public static final int GBC_BUTTON_PRESS_START	= 0x0080;	// STARTボタン

	/** ネイティブライブラリがロードされているかどうか */
	private static boolean loadLib = false;

	/** ライブラリの名前 本物のライブラリ名は lib{名}.so の形式で呼ばれる */
	private static final String LIBNAME = "gbcengine";

	/** ライブラリのロードを試みる */
	static {
		// A failed lookup does not stop the class from loading; loadLib stays false, so
		// loadLib(Context) can retry, and any native call before that throws UnsatisfiedLinkError.
		try {
			// 通常の方法でロード
			System.loadLibrary(LIBNAME);
			loadLib = true;
		} catch ( UnsatisfiedLinkError e ) {
			loadLib = false;
		}
	}

	/**
	 * 明示的にロードを行う
	 * @param context アプリケーションコンテキスト
	 */
	public static void loadLib( Context context ) {
		// Only loads once. If the file is absent, System.load throws UnsatisfiedLinkError and
		// loadLib stays false.
		if ( !loadLib ) {
			// パッケージのlibディレクトリから直接ロード
			String libPath = "/data/data/" + context.getPackageName() + "/lib/lib" + LIBNAME + ".so"; 
			// System.load needs an absolute path and adds no "lib" prefix or ".so" suffix, so both
			// are built into libPath.
			System.load( libPath );
			loadLib = true;
		}		
	}	

    /**
     * エミュレーションスレッドとして初期化する
     */
    public static native void setEmulationThread();

    /**
     * エンジン関連を初期化
     * @param bios BIOSのバイト列
     * @param biosSize BIOSのサイズ
     */
    public static native boolean initEngine( byte[] bios, long biosSize );
    /**
     * システム関連を解放
     */
    public static native void uninitEngine();

    /**
     * レンダリングするビットマップの幅を取得
     * @param type
     * @return ビットマップの幅
     */
    public static native int getBitmapWidth( int type );
    /**
     * レンダリングするビットマップの高さを取得
     * @param type
     * @return ビットマップの高さ
     */
    public static native int getBitmapHeight( int type );
    /**
     * フレームの更新を行う
     * @param key キーの押下を表すフラグ
     * @param buffer グラフィックバッファ
     * @param sound サウンドバッファ
     * @param soundSize サウンドバッファのサイズ
     * @return 更新されたデータの種類(フラグ/0なら現状維持、マイナスならエラー)
     * 		1:グラフィック更新、2:サウンドデータ更新
     */
    public static native int doFrameDirect2( int key, ByteBuffer buffer, ByteBuffer sound, int soundSize );
    /**
     * フレームの更新を行う
     * @param key キーの押下を表すフラグ
     * @param buffer グラフィックバッファ
     * @param sound サウンドバッファ
     * @param soundSize サウンドバッファのサイズ
     * @return 更新されたデータの種類(フラグ/0なら現状維持、マイナスならエラー)
     * 		1:グラフィック更新、2:サウンドデータ更新
     */
    public static native int doFrameDirect( int key, ByteBuffer buffer, byte[] sound, int soundSize );
    /** 現在稼働しているフレームレートを取得 */
    public static native float getFrameRate();


    /**
     * 指定したファイルパスがこのエミュで扱えるROMなのかを判別
     * 使えるROMはGB/CGB
     * @param path ROMファイルのフルパス
     * @return 使えるROMならtrue、それ以外はfalse
     */
    public static native boolean isROM( String path );
    /**
     * 指定したファイルパスのROM本体のサイズを取得
     * @param path ROMファイルのフルパス（必須）
     * @return ROMのサイズ(Byte単位)
    */
    public static native int getROMSize( String path );
    /**
     * ROMの保存先のベースディレクトリを取得
     * @param data ROM本体のファイルパス(必須)
     * @return 保存先のベースパス
     */
    public static native String getROMSaveBasePath( String data );
    /**
     * ROMを開く
     * @param path ROMファイルのフルパス（必須）
     * @param name 拡張子を除いたROMの名前（必須）
     */
    public static native boolean openROM( String path, String name );
    /**
     * 現在開いているROMの名前（拡張子なし）を取得
     * @return 名前
    */
    public static native String getROMName();
    /**
     * 現在開いているROMの名前（拡張子つき）を取得
     * @return 名前
    */
    public static native String getROMNameExt();

    /**
     * True while a ROM is open; GbcActivity shows the controller dialog only then.
     */
    public static native boolean isOpened();
    /**
     *  開いているROMを閉じる(SRAM保存処理を行う）
     *  */
    public static native void closeROM();
    /**
     * ROMをリセットする
     */
    public static native void reset();
    /** 開いているROMのフルパスを取得
     * @return フルパス名 */
    public static native String getROMPath();
    /** SRAMの保存を行う */
    public static native void flushSaveRAM();

    /* サウンド設定 */
    public static native void setSoundEnabled( boolean enabled );
    public static native int getSoundLastWrittenSize();
    public static native int getSoundBufferLength();
    public static native int getSoundSampleRate();
    public static native int getSoundChannels();

    /* 描画設定 */
    public static native void setGraphicSettings( boolean enabledSGB, boolean enabledSGBBorder );

    /** セーブステートの画像イメージを取得
     * @param bitmap セーブステートの画像イメージ
     * @return 有効なイメージならtrue
     * */
    public static native boolean getStateBitmap( String path, Bitmap bitmap );

    /**
     * 文字列がチート用コードとして有効かどうか
     * @param code コード値
     * @return 有効ならtrue
     */
    public static native boolean isValidCheatCode( String code );

    /**
     * チートコードを設定
     * @param code コード値（XXXXX-YYYYの形式で指定）
     */
    public static native boolean addCheatCode( String code );

    /** チートコードをクリア */
    public static native void clearCheatCode();

    /** セーブ・ロードステート(引数ファイル名は拡張子を除く)*/
    public static native boolean saveState( String name );
    public static native boolean loadState( String name );

    /** 変換用 */
    public static native boolean convertTexBufToBitmap( ByteBuffer buffer, Bitmap bitmap );

    /** 自分のカスタムパレットを設定 */
    public static native void setCustomPalette( boolean enabled, int bg0, int bg1, int obj0, int obj1 );

}
