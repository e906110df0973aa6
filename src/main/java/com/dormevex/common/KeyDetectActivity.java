package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dormevex.johngbclite.R;

/**
 * Asks for a key and returns the first key pressed, BACK included, as the int extra "keycode".
 * Cancel closes it with no data.
 */
public class KeyDetectActivity extends Activity implements View.OnClickListener {
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.keydetect );
		findViewById( R.id.buttonCancel ).setOnClickListener( this );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		Intent data = new Intent();
		data.putExtra( "keycode", keyCode );
		setResult( RESULT_OK, data );
		finish();
		return true;
	}

	@Override
	public void onClick( View v ) {
		setResult( RESULT_CANCELED );
		finish();
	}
}
