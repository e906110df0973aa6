/*
 * Shows the engine's picture and draws and reads an on-screen pad. The emulation thread calls
 * updateScreen to copy an RGB565 buffer into mScreen. onDraw scales that bitmap to fit while
 * keeping its aspect, or draws it at 1:1 with restriction on, and then draws the eight pad
 * buttons. onTouchEvent works out the pressed mask from every finger, and EmuActivity reads it
 * through getKeyState on each frame. updateScreen, getScreenBitmap and onDraw all lock the view,
 * so the bitmap is never replaced or written while it is drawn or copied.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.engine.GbcEngine;
import com.dormevex.johngbclite.R;

import java.nio.ByteBuffer;

/**
 * ゲーム画面と仮想パッド
 * 画面は拡大して表示(レストリクション時は等倍)、仮想パッドのタッチでGBのキーを押す
 */
public class EmuLayout extends View {
	/** 仮想パッドのボタン(キーと表示名) */
	private static final int[] VPAD_KEYS = {
		GbcEngine.GBC_BUTTON_PRESS_UP, GbcEngine.GBC_BUTTON_PRESS_DOWN,
		GbcEngine.GBC_BUTTON_PRESS_LEFT, GbcEngine.GBC_BUTTON_PRESS_RIGHT,
		GbcEngine.GBC_BUTTON_PRESS_B, GbcEngine.GBC_BUTTON_PRESS_A,
		GbcEngine.GBC_BUTTON_PRESS_SELECT, GbcEngine.GBC_BUTTON_PRESS_START
	};
	/**
	 * Index i matches VPAD_KEYS[i] and the rectangle placed at mButtonRects[i] in onSizeChanged.
	 */
	private static final String[] VPAD_NAMES = { "↑", "↓", "←", "→", "B", "A", "SELECT", "START" };

	private final RectF[] mButtonRects = new RectF[VPAD_KEYS.length];
	private final Paint mPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint mScreenPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
	private final Rect mScreenSrc = new Rect();
	private final Rect mScreenDst = new Rect();

	private Bitmap mScreen;
	private boolean mVPadEnabled = true;
	private boolean mRestriction = false;
	/** 仮想パッドで押されているキー */
	private volatile int mKeyState = 0;

	public EmuLayout( Context context, AttributeSet attrs ) {
		super( context, attrs );
		for ( int i = 0; i < mButtonRects.length; i++ ) {
			mButtonRects[i] = new RectF();
		}
		// A default-size bitmap is shown until the first updateScreen; this needs the engine to be
		// started first.
		mScreen = Bitmap.createBitmap(
				GbcEngine.getBitmapWidth( GbcEngine.GBC_BITMAP_TYPE_DEF ),
				GbcEngine.getBitmapHeight( GbcEngine.GBC_BITMAP_TYPE_DEF ),
				Bitmap.Config.RGB_565 );
	}

	public void setVPadEnabled( boolean enabled ) {
		mVPadEnabled = enabled;
		if ( !enabled ) {
			// Cleared on disable so a button held at that moment does not stay pressed.
			mKeyState = 0;
		}
		postInvalidate();
	}

	public void setRestrictionEnabled( boolean enabled ) {
		mRestriction = enabled;
		postInvalidate();
	}

	public int getKeyState() {
		return mKeyState;
	}

	/** エンジンが描いたRGB565のバッファを画面に取り込む */
	public synchronized void updateScreen( ByteBuffer buffer, int width, int height ) {
		// The bitmap is rebuilt when the engine's current size changes; the buffer must hold at
		// least width × height × 2 bytes.
		if ( mScreen.getWidth() != width || mScreen.getHeight() != height ) {
			mScreen = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );
		}
		// Rewound so the copy starts at byte 0 whatever position the buffer was left at.
		buffer.rewind();
		mScreen.copyPixelsFromBuffer( buffer );
		postInvalidate();
	}

	/** 現在の画面のコピー */
	public synchronized Bitmap getScreenBitmap() {
		return mScreen.copy( Bitmap.Config.ARGB_8888, false );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		super.onSizeChanged( w, h, oldw, oldh );
		// u is one eighth of the shorter side. At 1080×1920, u = 135 and bottom = 1852.5, so the
		// D-pad spans x 67.5 to 472.5 on the left, A and B sit at the right edge, and SELECT and
		// START share the bottom row at half height.
		float u = Math.min( w, h ) / 8f;
		float bottom = h - u / 2;
		// 十字キー
		mButtonRects[0].set( u * 1.5f, bottom - u * 3, u * 2.5f, bottom - u * 2 );
		mButtonRects[1].set( u * 1.5f, bottom - u, u * 2.5f, bottom );
		mButtonRects[2].set( u / 2, bottom - u * 2, u * 1.5f, bottom - u );
		mButtonRects[3].set( u * 2.5f, bottom - u * 2, u * 3.5f, bottom - u );
		// B, A
		mButtonRects[4].set( w - u * 3, bottom - u * 1.5f, w - u * 2, bottom - u / 2 );
		mButtonRects[5].set( w - u * 1.5f, bottom - u * 2.5f, w - u / 2, bottom - u * 1.5f );
		// SELECT, START
		mButtonRects[6].set( w / 2f - u * 1.45f, bottom - u / 2, w / 2f - u * 0.05f, bottom );
		mButtonRects[7].set( w / 2f + u * 0.05f, bottom - u / 2, w / 2f + u * 1.45f, bottom );
	}

	@Override
	protected synchronized void onDraw( Canvas canvas ) {
		int sw = mScreen.getWidth(), sh = mScreen.getHeight();
		int dw = sw, dh = sh;
		if ( !mRestriction ) {
			// The smaller of the two ratios fits the whole picture. For a 160×144 picture in a
			// 1080×1920 view, scale = min(6.75, 13.33) = 6.75, giving 1080×972 centred at y 474 to
			// 1446.
			float scale = Math.min( (float) getWidth() / sw, (float) getHeight() / sh );
			dw = (int) ( sw * scale );
			dh = (int) ( sh * scale );
		}
		mScreenSrc.set( 0, 0, sw, sh );
		mScreenDst.set( ( getWidth() - dw ) / 2, ( getHeight() - dh ) / 2, ( getWidth() + dw ) / 2, ( getHeight() + dh ) / 2 );
		canvas.drawBitmap( mScreen, mScreenSrc, mScreenDst, mScreenPaint );

		if ( !mVPadEnabled ) {
			return;
		}
		// Read once so every button is drawn from the same mask, even if a touch changes it during
		// drawing.
		int keys = mKeyState;
		mPaint.setTextAlign( Paint.Align.CENTER );
		for ( int i = 0; i < VPAD_KEYS.length; i++ ) {
			RectF r = mButtonRects[i];
			boolean pressed = ( keys & VPAD_KEYS[i] ) != 0;
			mPaint.setColor( getResources().getColor( pressed ? R.color.vpad_button_pressed : R.color.vpad_button, null ) );
			canvas.drawRoundRect( r, r.height() / 4, r.height() / 4, mPaint );
			mPaint.setColor( getResources().getColor( R.color.vpad_text, null ) );
			// Labels longer than one character, SELECT and START, use a smaller text size than the
			// arrows and letters.
			mPaint.setTextSize( r.height() / ( VPAD_NAMES[i].length() > 1 ? 2.5f : 1.8f ) );
			// The baseline is moved by half of ascent plus descent so the text is centred
			// vertically in the button.
			canvas.drawText( VPAD_NAMES[i], r.centerX(), r.centerY() - ( mPaint.ascent() + mPaint.descent() ) / 2, mPaint );
		}
	}

	/** 全ての指の位置からキーを求める(複数同時押し) */
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		if ( !mVPadEnabled ) {
			return false;
		}
		int action = event.getActionMasked();
		// A finger being lifted is still in the event, so its index is skipped and its button
		// releases now. ACTION_CANCEL leaves keys at 0, which releases everything.
		int up = ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ) ? event.getActionIndex() : -1;
		int keys = 0;
		if ( action != MotionEvent.ACTION_CANCEL ) {
			for ( int p = 0; p < event.getPointerCount(); p++ ) {
				if ( p == up ) {
					continue;
				}
				for ( int i = 0; i < VPAD_KEYS.length; i++ ) {
					if ( mButtonRects[i].contains( event.getX( p ), event.getY( p ) ) ) {
						keys |= VPAD_KEYS[i];
					}
				}
			}
		}
		// Redraws only when the mask changes; returning true keeps the later pointer events coming
		// to this view.
		if ( keys != mKeyState ) {
			mKeyState = keys;
			invalidate();
		}
		return true;
	}
}
