/*
 * Lets the user bind Android key codes to emulated buttons and emulator function keys, and stores
 * each binding as an int in the default SharedPreferences. onCreate calls loadPreferences to build
 * one row map for each listed entry of the buttons array. A SimpleAdapter shows those same maps,
 * so a change reaches the screen by editing a map and then calling notifyDataSetChanged. Tapping a
 * row, or choosing Edit from its context menu, keeps the row in mCurrentMap and starts
 * KeyDetectActivity; onActivityResult then writes the returned code into that row and clears any
 * other row that holds the same code. Presets and Clear also change rows in memory only, and
 * nothing is written until onPause calls savePreferences. The static getKeyCode reads one binding,
 * with a default for each button, and needs only a Context.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dormevex.engine.GbcEngine;
import com.dormevex.johngbclite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeymapActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnCreateContextMenuListener {
	// request code
	private static final int REQ_CODE_DETECT = 0;

	/**
	 * Preset ids are the item indices of the preset dialog: 0, 1 and 2 must follow the order of
	 * the labels in showPresetDialog, because the tapped index is passed unchanged to loadPreset.
	 */
	private static final int PRESET_DEFAULT = 0;
	private static final int PRESET_WIIMOTE = 1;
	private static final int PRESET_GAMETEL = 2;

	/**
	 * Function-key ids take the top five bits, one bit each: 0x08000000 is bit 27 and 0x80000000
	 * is bit 31. MENU is the sign bit, so as an int it is -2147483648, and that text is what a
	 * row's Code entry holds.
	 */
	public static final int EMU_FUNCKEY_MENU 			= 0x80000000;
	public static final int EMU_FUNCKEY_FASTFORWARD 	= 0x08000000;
	public static final int EMU_FUNCKEY_QUICKLOAD  	= 0x10000000;	
	public static final int EMU_FUNCKEY_QUICKSAVE		= 0x20000000;
	public static final int EMU_FUNCKEY_SCREENSHOT		= 0x40000000;


	/**
	 * Keys of each row map. Code holds the button id and KeyCode holds the bound Android key code,
	 * both as decimal strings because the rows are String maps. Button and KeyName are the two
	 * texts the adapter shows, and PrefName is the preference key that savePreferences writes to.
	 */
	private static final String MAP_ELEM_CODE = "Code";
	private static final String MAP_ELEM_BUTTON = "Button";
	private static final String MAP_ELEM_PREFNAME = "PrefName";
	private static final String MAP_ELEM_KEYNAME = "KeyName";
	private static final String MAP_ELEM_KEYCODE = "KeyCode";
	// key code preference
	public static final String PREF_KEYCODE_PAD1_BUTTON_A = "input_key_code_button_a";
	/**
	 * Preference keys under which savePreferences stores, and getKeyCode reads, each binding as an
	 * int. A stored 0 is shown as the none title.
	 */
	public static final String PREF_KEYCODE_PAD1_BUTTON_B = "input_key_code_button_b";
	public static final String PREF_KEYCODE_PAD1_BUTTON_X = "input_key_code_button_x";
	public static final String PREF_KEYCODE_PAD1_BUTTON_Y = "input_key_code_button_y";
	public static final String PREF_KEYCODE_PAD1_BUTTON_L = "input_key_code_button_l";
	public static final String PREF_KEYCODE_PAD1_BUTTON_R = "input_key_code_button_r";
	public static final String PREF_KEYCODE_PAD1_SELECT = "input_key_code_select";
	public static final String PREF_KEYCODE_PAD1_START = "input_key_code_start";
	public static final String PREF_KEYCODE_PAD1_BUTTON_UP = "input_key_code_button_up";
	public static final String PREF_KEYCODE_PAD1_BUTTON_DOWN = "input_key_code_button_down";
	public static final String PREF_KEYCODE_PAD1_BUTTON_LEFT = "input_key_code_button_left";
	public static final String PREF_KEYCODE_PAD1_BUTTON_RIGHT = "input_key_code_button_right";
	public static final String PREF_KEYCODE_PAD2_BUTTON_A = "input_key_code_pad2_button_a";
	public static final String PREF_KEYCODE_PAD2_BUTTON_B = "input_key_code_pad2_button_b";
	public static final String PREF_KEYCODE_PAD2_BUTTON_X = "input_key_code_pad2_button_x";
	public static final String PREF_KEYCODE_PAD2_BUTTON_Y = "input_key_code_pad2_button_y";
	public static final String PREF_KEYCODE_PAD2_BUTTON_L = "input_key_code_pad2_button_l";
	public static final String PREF_KEYCODE_PAD2_BUTTON_R = "input_key_code_pad2_button_r";
	public static final String PREF_KEYCODE_PAD2_BUTTON_UP = "input_key_code_pad2_button_up";
	public static final String PREF_KEYCODE_PAD2_BUTTON_DOWN = "input_key_code_pad2_button_down";
	public static final String PREF_KEYCODE_PAD2_BUTTON_LEFT = "input_key_code_pad2_button_left";
	public static final String PREF_KEYCODE_PAD2_BUTTON_RIGHT = "input_key_code_pad2_button_right";
	/**
	 * Every function key gets a row. Every PAD2 key, and the pad 1 X, Y, L and R keys, are never
	 * given a row by loadPreferences, so this screen only reads their preferences through
	 * getKeyCode and never writes them.
	 */
	public static final String PREF_KEYCODE_FUNCKEY_MENU = "input_key_code_funckey_menu";
	public static final String PREF_KEYCODE_FUNCKEY_FASTFORWARD = "input_key_code_funckey_fastforward";
	public static final String PREF_KEYCODE_FUNCKEY_QUICKLOAD = "input_key_code_funckey_quickload";
	public static final String PREF_KEYCODE_FUNCKEY_QUICKSAVE = "input_key_code_funckey_quicksave";
	public static final String PREF_KEYCODE_FUNCKEY_SCREENSHOT = "input_key_code_funckey_screenshot";
	

	// wiimote default map
	public static final int WIIMOTE_KEYCODE_BUTTON_A = KeyEvent.KEYCODE_2;
	/**
	 * Values that getPresetCode returns for the WIIMOTE preset. A 0 leaves that button unbound,
	 * which getKeyName labels with the none title.
	 */
	public static final int WIIMOTE_KEYCODE_BUTTON_B = KeyEvent.KEYCODE_1;
	public static final int WIIMOTE_KEYCODE_BUTTON_X = 0;
	public static final int WIIMOTE_KEYCODE_BUTTON_Y = 0;
	public static final int WIIMOTE_KEYCODE_BUTTON_L = KeyEvent.KEYCODE_BACK;
	public static final int WIIMOTE_KEYCODE_BUTTON_R = KeyEvent.KEYCODE_DPAD_CENTER;
	public static final int WIIMOTE_KEYCODE_SELECT = KeyEvent.KEYCODE_P;
	public static final int WIIMOTE_KEYCODE_START = KeyEvent.KEYCODE_M;
	public static final int WIIMOTE_KEYCODE_BUTTON_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int WIIMOTE_KEYCODE_BUTTON_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int WIIMOTE_KEYCODE_BUTTON_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int WIIMOTE_KEYCODE_BUTTON_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int WIIMOTE_KEYCODE_FUNCKEY_MENU = 0;
	public static final int WIIMOTE_KEYCODE_FUNCKEY_FASTFORWARD = 0;
	public static final int WIIMOTE_KEYCODE_FUNCKEY_QUICKLOAD = 0;
	public static final int WIIMOTE_KEYCODE_FUNCKEY_QUICKSAVE = 0;
	public static final int WIIMOTE_KEYCODE_FUNCKEY_SCREENSHOT = 0;

	// gametel default map
	public static final int GAMETEL_KEYCODE_BUTTON_A = KeyEvent.KEYCODE_BACK;
	/**
	 * GAMETEL preset values, used only through getPresetCode. The zeros leave every function key
	 * unbound when this preset is loaded.
	 */
	public static final int GAMETEL_KEYCODE_BUTTON_B = KeyEvent.KEYCODE_DPAD_CENTER;
	public static final int GAMETEL_KEYCODE_BUTTON_X = KeyEvent.KEYCODE_BUTTON_Y;
	public static final int GAMETEL_KEYCODE_BUTTON_Y = KeyEvent.KEYCODE_BUTTON_X;
	public static final int GAMETEL_KEYCODE_BUTTON_L = KeyEvent.KEYCODE_BUTTON_L1;
	public static final int GAMETEL_KEYCODE_BUTTON_R = KeyEvent.KEYCODE_BUTTON_R1;
	public static final int GAMETEL_KEYCODE_SELECT = KeyEvent.KEYCODE_BUTTON_SELECT;
	public static final int GAMETEL_KEYCODE_START = KeyEvent.KEYCODE_BUTTON_START;
	public static final int GAMETEL_KEYCODE_BUTTON_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int GAMETEL_KEYCODE_BUTTON_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int GAMETEL_KEYCODE_BUTTON_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int GAMETEL_KEYCODE_BUTTON_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int GAMETEL_KEYCODE_FUNCKEY_MENU = 0;
	public static final int GAMETEL_KEYCODE_FUNCKEY_FASTFORWARD = 0;
	public static final int GAMETEL_KEYCODE_FUNCKEY_QUICKLOAD = 0;
	public static final int GAMETEL_KEYCODE_FUNCKEY_QUICKSAVE = 0;
	public static final int GAMETEL_KEYCODE_FUNCKEY_SCREENSHOT = 0;

	// androidpad default map
	public static final int DEF_KEYCODE_BUTTON_A = KeyEvent.KEYCODE_X;
	/**
	 * Values for the first preset, and also the fallback that getKeyCode uses when a pad 1 or
	 * function-key preference has never been saved, so an empty store starts with this layout. For
	 * example, Start falls back to KEYCODE_S, labelled "S".
	 */
	public static final int DEF_KEYCODE_BUTTON_B = KeyEvent.KEYCODE_Z;
	public static final int DEF_KEYCODE_BUTTON_X = KeyEvent.KEYCODE_D;
	public static final int DEF_KEYCODE_BUTTON_Y = KeyEvent.KEYCODE_C;
	public static final int DEF_KEYCODE_BUTTON_L = KeyEvent.KEYCODE_Q;
	public static final int DEF_KEYCODE_BUTTON_R = KeyEvent.KEYCODE_W;
	public static final int DEF_KEYCODE_SELECT = KeyEvent.KEYCODE_A;
	public static final int DEF_KEYCODE_START = KeyEvent.KEYCODE_S;
	public static final int DEF_KEYCODE_BUTTON_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int DEF_KEYCODE_BUTTON_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int DEF_KEYCODE_BUTTON_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int DEF_KEYCODE_BUTTON_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int DEF_KEYCODE_FUNCKEY_MENU = 0;
	public static final int DEF_KEYCODE_FUNCKEY_FASTFORWARD = 0;
	public static final int DEF_KEYCODE_FUNCKEY_QUICKLOAD = 0;
	public static final int DEF_KEYCODE_FUNCKEY_QUICKSAVE = 0;
	public static final int DEF_KEYCODE_FUNCKEY_SCREENSHOT = 0;

	// buttons
	static final int []buttons = { 
		// pad 1: A, B, X, Y, L, R, Select, Start, Up, Down, Left, Right
		GbcEngine.GBC_BUTTON_PRESS_A, GbcEngine.GBC_BUTTON_PRESS_B, 4096, 8192, 
		262144, 524288, 
		GbcEngine.GBC_BUTTON_PRESS_SELECT, GbcEngine.GBC_BUTTON_PRESS_START, 
		GbcEngine.GBC_BUTTON_PRESS_UP, GbcEngine.GBC_BUTTON_PRESS_DOWN, GbcEngine.GBC_BUTTON_PRESS_LEFT, GbcEngine.GBC_BUTTON_PRESS_RIGHT,

		// pad 2: A, B, X, Y, L, R, Up, Down, Left, Right
		65536, 131072, 256, 512, 
		16384, 32768, 
		4194304, 8388608, 2097152, 1048576,

		EMU_FUNCKEY_MENU, EMU_FUNCKEY_SCREENSHOT, EMU_FUNCKEY_QUICKSAVE, EMU_FUNCKEY_QUICKLOAD, EMU_FUNCKEY_FASTFORWARD
	};

	/**
	 * Backing list of the adapter and the only working copy of the bindings. Each row is a HashMap
	 * built in loadPreferences and changed in place by the edit, clear, preset and
	 * duplicate-clearing paths.
	 */
	private List<Map<String,String>> mListKeymap = null;
	/**
	 * Adapter bound to mListKeymap. Every in-place change to a row must be followed by
	 * notifyDataSetChanged for the list to redraw.
	 */
	private SimpleAdapter mAdapter = null;
	/**
	 * Row waiting for a key from KeyDetectActivity. It is set just before startActivityForResult
	 * and reset in onActivityResult; if it is null when a result arrives, that result is ignored.
	 */
	private Map<String,String> mCurrentMap = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup layout
		this.setContentView(R.layout.keymapping);

		// setup simple adapter
		mListKeymap = new ArrayList<Map<String,String>>();
		// The list must exist before loadPreferences adds to it. The adapter is given this same
		// list object, so the rows added here are the ones the ListView shows.
		loadPreferences();
		// Each row shows its Button title on the first line and its KeyName on the second.
		mAdapter = new SimpleAdapter(
			this, 
			mListKeymap, 
			android.R.layout.simple_list_item_2, 
			new String[] { MAP_ELEM_BUTTON, MAP_ELEM_KEYNAME }, 
			new int[] { android.R.id.text1, android.R.id.text2 }
		);
		// The activity itself handles taps, which start key detection, and long presses, which
		// open the edit and clear context menu.
		final ListView lv = (ListView)findViewById(R.id.listView_keymap);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		lv.setOnCreateContextMenuListener(this);

		// Both buttons are sent to onClick, which tells them apart by view id.
		Button but = (Button)findViewById(R.id.buttonLoadPreset);
		but.setOnClickListener(this);
		but = (Button)findViewById(R.id.buttonExtra);
		but.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		// Mappings are written whenever the activity pauses, so they survive a process that is
		// killed in the background. Only rows present in the list are saved.
		savePreferences();
		super.onPause();
	}

	/**
	 * Builds the rows in the order of the buttons array, which is also the order on screen: the
	 * eight remaining pad 1 rows (A, B, Select, Start, Up, Down, Left, Right), then MENU,
	 * SCREENSHOT, QUICKSAVE, QUICKLOAD and FASTFORWARD, 13 rows in all. Each binding is read
	 * through getKeyCode, so buttons that were never saved show their defaults.
	 */
	private void loadPreferences() {
		final int count = buttons.length;
		for(int i = 0; i < count; ++i) {

			// key preference name
			String prefname = null;
			// key title
			String title = null;
			Map<String,String> hm = null;

			// The order of the cases does not matter. Java rejects duplicate case labels, so each
			// array value selects exactly one case here.
			switch(buttons[i]) {
			// pad 1
			case GbcEngine.GBC_BUTTON_PRESS_A:
				prefname = PREF_KEYCODE_PAD1_BUTTON_A;
				title = getString(R.string.title_pad1_button_a);
				break;
			case GbcEngine.GBC_BUTTON_PRESS_B:
				prefname = PREF_KEYCODE_PAD1_BUTTON_B;
				title = getString(R.string.title_pad1_button_b);
				break;
			case 524288:
				prefname = PREF_KEYCODE_PAD1_BUTTON_R;
				title = getString(R.string.title_pad1_button_r);
				break;
			case 262144:
				prefname = PREF_KEYCODE_PAD1_BUTTON_L;
				title = getString(R.string.title_pad1_button_l);
				break;
			case 4096:
				prefname = PREF_KEYCODE_PAD1_BUTTON_X;
				title = getString(R.string.title_pad1_button_x);
				break;
			case 8192:
				prefname = PREF_KEYCODE_PAD1_BUTTON_Y;
				title = getString(R.string.title_pad1_button_y);
				break;
			case GbcEngine.GBC_BUTTON_PRESS_SELECT:
				prefname = PREF_KEYCODE_PAD1_SELECT;
				title = getString(R.string.title_pad1_button_select);
				break;
			case GbcEngine.GBC_BUTTON_PRESS_START:
				prefname = PREF_KEYCODE_PAD1_START;
				title = getString(R.string.title_pad1_button_start);
				break;
			case GbcEngine.GBC_BUTTON_PRESS_UP:
				prefname = PREF_KEYCODE_PAD1_BUTTON_UP;
				title = getString(R.string.title_pad1_button_up);
				break;
			case GbcEngine.GBC_BUTTON_PRESS_DOWN:
				prefname = PREF_KEYCODE_PAD1_BUTTON_DOWN;
				title = getString(R.string.title_pad1_button_down);
				break;
			case GbcEngine.GBC_BUTTON_PRESS_LEFT:
				prefname = PREF_KEYCODE_PAD1_BUTTON_LEFT;
				title = getString(R.string.title_pad1_button_left);
				break;
			case GbcEngine.GBC_BUTTON_PRESS_RIGHT:
				prefname = PREF_KEYCODE_PAD1_BUTTON_RIGHT;
				title = getString(R.string.title_pad1_button_right);
				break;
				
			// pad 2
			case 65536:
				prefname = PREF_KEYCODE_PAD2_BUTTON_A;
				title = getString(R.string.title_pad2_button_a);
				break;
			case 131072:
				prefname = PREF_KEYCODE_PAD2_BUTTON_B;
				title = getString(R.string.title_pad2_button_b);
				break;
			case 32768:
				prefname = PREF_KEYCODE_PAD2_BUTTON_R;
				title = getString(R.string.title_pad2_button_r);
				break;
			case 16384:
				prefname = PREF_KEYCODE_PAD2_BUTTON_L;
				title = getString(R.string.title_pad2_button_l);
				break;
			case 256:
				prefname = PREF_KEYCODE_PAD2_BUTTON_X;
				title = getString(R.string.title_pad2_button_x);
				break;
			case 512:
				prefname = PREF_KEYCODE_PAD2_BUTTON_Y;
				title = getString(R.string.title_pad2_button_y);
				break;
			case 4194304:
				prefname = PREF_KEYCODE_PAD2_BUTTON_UP;
				title = getString(R.string.title_pad2_button_up);
				break;
			case 8388608:
				prefname = PREF_KEYCODE_PAD2_BUTTON_DOWN;
				title = getString(R.string.title_pad2_button_down);
				break;
			case 2097152:
				prefname = PREF_KEYCODE_PAD2_BUTTON_LEFT;
				title = getString(R.string.title_pad2_button_left);
				break;
			case 1048576:
				prefname = PREF_KEYCODE_PAD2_BUTTON_RIGHT;
				title = getString(R.string.title_pad2_button_right);
				break;
				
			case EMU_FUNCKEY_QUICKLOAD:
				prefname = PREF_KEYCODE_FUNCKEY_QUICKLOAD;
				title = getString(R.string.title_funckey_quickload);
				break;
			case EMU_FUNCKEY_QUICKSAVE:
				prefname = PREF_KEYCODE_FUNCKEY_QUICKSAVE;
				title = getString(R.string.title_funckey_quicksave);
				break;
			case EMU_FUNCKEY_FASTFORWARD:
				prefname = PREF_KEYCODE_FUNCKEY_FASTFORWARD;
				title = getString(R.string.title_funckey_fastforward);
				break;
			case EMU_FUNCKEY_MENU:
				prefname = PREF_KEYCODE_FUNCKEY_MENU;
				title = getString(R.string.title_funckey_menu);
				break;
			case EMU_FUNCKEY_SCREENSHOT:
				prefname = PREF_KEYCODE_FUNCKEY_SCREENSHOT;
				title = getString(R.string.title_funckey_screenshot);
				break;

			default:
				return;

			}

			// pad 2, L/R and X/Y are not listed
			boolean needCreate = true;
			// Excluded entries still get a prefname and a title above, but they are dropped here,
			// so this screen never shows, edits or rewrites their preferences.
			switch(buttons[i]) {
			case 65536:
			case 131072:
			case 32768:
			case 16384:
			case 256:
			case 512:
			case 4194304:
			case 8388608:
			case 2097152:
			case 1048576:
				needCreate = false;
				break;

			}

			// Pad 1 R and L, and next pad 1 X and Y (the values in those slots of the array), are
			// dropped the same way. Removing a value from these switches is what makes its button
			// appear in the list.
			switch(buttons[i]) {
			case 524288:
			case 262144:
				needCreate = false;
				break;
			}
			switch(buttons[i]) {
			case 4096:
			case 8192:
				needCreate = false;
				break;
			}

			// Example: for the Start entry with nothing saved, getKeyCode returns KEYCODE_S. The
			// row then gets KeyName "S", KeyCode set to that code's decimal text, and PrefName
			// input_key_code_start.
			if(needCreate) {
				// get keycode
				final int keyCode = getKeyCode(this, buttons[i]);
				// build map
				hm = new HashMap<String, String>();
				// Both the button id and the key code are kept as text; loadPreset,
				// checkListKeyMap and savePreferences parse them back to int.
				hm.put(MAP_ELEM_CODE, "" + buttons[i]);
				hm.put(MAP_ELEM_BUTTON, title);
				hm.put(MAP_ELEM_PREFNAME, prefname);
				hm.put(MAP_ELEM_KEYNAME, getKeyName(keyCode));
				hm.put(MAP_ELEM_KEYCODE, "" + keyCode);
				mListKeymap.add(hm);
			}

		}
	}

	/**
	 * Writes each row's KeyCode under its PrefName through one editor. A cleared row stores 0
	 * instead of removing the key, so getKeyCode later returns 0 rather than the default for that
	 * button.
	 */
	private void savePreferences() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = pref.edit();

		final int size = mListKeymap.size();
		for(int i = 0; i < size; ++i) {
			final Map<String,String> map = mListKeymap.get(i);

			// save
			editor.putInt(map.get(MAP_ELEM_PREFNAME), Integer.parseInt(map.get(MAP_ELEM_KEYCODE)));
		}
		// commit() writes synchronously, so the values are on disk before onPause finishes.
		editor.commit();
	}

	/**
	 * Reads the stored key code for one button id using any Context, so code outside this activity
	 * can use it. Pad 1 keys and function keys fall back to the DEF_ values and pad 2 keys fall
	 * back to 0. An id that matches no case also returns 0, the value used for unbound.
	 */
	public static int getKeyCode(final Context context, final int button) {
		// setup preference
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int keyCode = 0;

		// Each case pairs one button id with its preference key and default. A new button needs a
		// case here, in loadPreferences and in each preset switch of getPresetCode, or it will not
		// behave like the others.
		switch(button) {
		case EMU_FUNCKEY_QUICKLOAD:
			keyCode = pref.getInt(PREF_KEYCODE_FUNCKEY_QUICKLOAD, DEF_KEYCODE_FUNCKEY_QUICKLOAD);
			break;
		case EMU_FUNCKEY_QUICKSAVE:
			keyCode = pref.getInt(PREF_KEYCODE_FUNCKEY_QUICKSAVE, DEF_KEYCODE_FUNCKEY_QUICKSAVE);
			break;
		case EMU_FUNCKEY_FASTFORWARD:
			keyCode = pref.getInt(PREF_KEYCODE_FUNCKEY_FASTFORWARD, DEF_KEYCODE_FUNCKEY_FASTFORWARD);
			break;
		case EMU_FUNCKEY_MENU:
			keyCode = pref.getInt(PREF_KEYCODE_FUNCKEY_MENU, DEF_KEYCODE_FUNCKEY_MENU);
			break;
		case EMU_FUNCKEY_SCREENSHOT:
			keyCode = pref.getInt(PREF_KEYCODE_FUNCKEY_SCREENSHOT, DEF_KEYCODE_FUNCKEY_SCREENSHOT);
			break;

		case GbcEngine.GBC_BUTTON_PRESS_A:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_A, DEF_KEYCODE_BUTTON_A);break;
		case GbcEngine.GBC_BUTTON_PRESS_B:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_B, DEF_KEYCODE_BUTTON_B);break;
		case 4096:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_X, DEF_KEYCODE_BUTTON_X);break;
		case 8192:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_Y, DEF_KEYCODE_BUTTON_Y);break;
		case GbcEngine.GBC_BUTTON_PRESS_SELECT:keyCode = pref.getInt(PREF_KEYCODE_PAD1_SELECT, DEF_KEYCODE_SELECT);break;
		case GbcEngine.GBC_BUTTON_PRESS_START:keyCode = pref.getInt(PREF_KEYCODE_PAD1_START, DEF_KEYCODE_START);break;
		case 524288:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_R, DEF_KEYCODE_BUTTON_R);break;
		case 262144:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_L, DEF_KEYCODE_BUTTON_L);break;
		case GbcEngine.GBC_BUTTON_PRESS_UP:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_UP, DEF_KEYCODE_BUTTON_UP);break;
		case GbcEngine.GBC_BUTTON_PRESS_DOWN:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_DOWN, DEF_KEYCODE_BUTTON_DOWN);break;
		case GbcEngine.GBC_BUTTON_PRESS_LEFT:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_LEFT, DEF_KEYCODE_BUTTON_LEFT);break;
		case GbcEngine.GBC_BUTTON_PRESS_RIGHT:keyCode = pref.getInt(PREF_KEYCODE_PAD1_BUTTON_RIGHT, DEF_KEYCODE_BUTTON_RIGHT);break;
		
		// Pad 2 has no default table, so a pad 2 key that was never saved reads as unbound.
		case 65536:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_A, 0);break;
		case 131072:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_B, 0);break;
		case 256:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_X, 0);break;
		case 512:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_Y, 0);break;
		case 32768:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_R, 0);break;
		case 16384:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_L, 0);break;
		case 4194304:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_UP, 0);break;
		case 8388608:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_DOWN, 0);break;
		case 2097152:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_LEFT, 0);break;
		case 1048576:keyCode = pref.getInt(PREF_KEYCODE_PAD2_BUTTON_RIGHT, 0);break;

		}
		return keyCode;
	}

	/**
	 * Turns an Android key code into the label for a row's second line. 0 gives the localized none
	 * title, each code in the switch gives a fixed English name, and any other code N gives
	 * "keycode: N".
	 */
	private String getKeyName(final int keyCode) {	
		String text = null;

		switch(keyCode) {
		// Case 0 must stay: it is how cleared and unbound rows are labelled throughout the
		// activity, including in checkListKeyMap and the context-menu Clear.
		case 0:	text = getString(R.string.title_keycode_none);break;
		case KeyEvent.KEYCODE_SOFT_LEFT:	text = "Soft Left";break;
		case KeyEvent.KEYCODE_SOFT_RIGHT:	text = "Soft Right";break;
		case KeyEvent.KEYCODE_HOME:	text = "Home";break;
		case KeyEvent.KEYCODE_BACK:	text = "Back";break;
		case KeyEvent.KEYCODE_CALL:	text = "Call";break;
		case KeyEvent.KEYCODE_ENDCALL:	text = "End Call";break;
		case KeyEvent.KEYCODE_0:	text = "0";break;
		case KeyEvent.KEYCODE_1:	text = "1";break;
		case KeyEvent.KEYCODE_2:	text = "2";break;
		case KeyEvent.KEYCODE_3:	text = "3";break;
		case KeyEvent.KEYCODE_4:	text = "4";break;
		case KeyEvent.KEYCODE_5:	text = "5";break;
		case KeyEvent.KEYCODE_6:	text = "6";break;
		case KeyEvent.KEYCODE_7:	text = "7";break;
		case KeyEvent.KEYCODE_8:	text = "8";break;
		case KeyEvent.KEYCODE_9:	text = "9";break;
		case KeyEvent.KEYCODE_STAR:	text = "*";break;
		case KeyEvent.KEYCODE_POUND:	text = "#";break;
		case KeyEvent.KEYCODE_DPAD_UP:	text = "Directional Pad Up";break;
		case KeyEvent.KEYCODE_DPAD_DOWN:	text = "Directional Pad Down";break;
		case KeyEvent.KEYCODE_DPAD_LEFT:	text = "Directional Pad Left";break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:	text = "Directional Pad Right";break;
		case KeyEvent.KEYCODE_DPAD_CENTER:	text = "Directional Pad Center";break;
		case KeyEvent.KEYCODE_VOLUME_UP:	text = "Volume Up";break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:	text = "Volume Down";break;
		case KeyEvent.KEYCODE_POWER:	text = "Power";break;
		case KeyEvent.KEYCODE_CAMERA:	text = "Camera";break;
		case KeyEvent.KEYCODE_CLEAR:	text = "Clear";break;
		case KeyEvent.KEYCODE_A:	text = "A";break;
		case KeyEvent.KEYCODE_B:	text = "B";break;
		case KeyEvent.KEYCODE_C:	text = "C";break;
		case KeyEvent.KEYCODE_D:	text = "D";break;
		case KeyEvent.KEYCODE_E:	text = "E";break;
		case KeyEvent.KEYCODE_F:	text = "F";break;
		case KeyEvent.KEYCODE_G:	text = "G";break;
		case KeyEvent.KEYCODE_H:	text = "H";break;
		case KeyEvent.KEYCODE_I:	text = "I";break;
		case KeyEvent.KEYCODE_J:	text = "J";break;
		case KeyEvent.KEYCODE_K:	text = "K";break;
		case KeyEvent.KEYCODE_L:	text = "L";break;
		case KeyEvent.KEYCODE_M:	text = "M";break;
		case KeyEvent.KEYCODE_N:	text = "N";break;
		case KeyEvent.KEYCODE_O:	text = "O";break;
		case KeyEvent.KEYCODE_P:	text = "P";break;
		case KeyEvent.KEYCODE_Q:	text = "Q";break;
		case KeyEvent.KEYCODE_R:	text = "R";break;
		case KeyEvent.KEYCODE_S:	text = "S";break;
		case KeyEvent.KEYCODE_T:	text = "T";break;
		case KeyEvent.KEYCODE_U:	text = "U";break;
		case KeyEvent.KEYCODE_V:	text = "V";break;
		case KeyEvent.KEYCODE_W:	text = "W";break;
		case KeyEvent.KEYCODE_X:	text = "X";break;
		case KeyEvent.KEYCODE_Y:	text = "Y";break;
		case KeyEvent.KEYCODE_Z:	text = "Z";break;
		case KeyEvent.KEYCODE_COMMA:	text = ",";break;
		case KeyEvent.KEYCODE_PERIOD:	text = ".";break;	// 56
		case KeyEvent.KEYCODE_ALT_LEFT:	text = "Left";break;	// 57
		case KeyEvent.KEYCODE_ALT_RIGHT:	text = "Right";break;	// 58
		case KeyEvent.KEYCODE_SHIFT_LEFT:	text = "Left Shift";break;	// 59
		case KeyEvent.KEYCODE_SHIFT_RIGHT:	text = "Right Shift";break;	// 60
		case KeyEvent.KEYCODE_TAB:	text = "Tab";break;	// 61
		case KeyEvent.KEYCODE_SPACE:	text = "Space";break;	// 62
		case KeyEvent.KEYCODE_SYM:	text = "Symbol";break;	// 63
		case KeyEvent.KEYCODE_EXPLORER:	text = "Explorer special function";break;	// 64
		case KeyEvent.KEYCODE_ENVELOPE:	text = "Envelope special function";break;	// 65
		case KeyEvent.KEYCODE_ENTER:	text = "Enter";break;	// 66
		case KeyEvent.KEYCODE_DEL:	text = "Backspace";break;	// 67
		case KeyEvent.KEYCODE_GRAVE:	text = "`";break;	// 68
		case KeyEvent.KEYCODE_MINUS:	text = "-";break;	// 69
		case KeyEvent.KEYCODE_EQUALS:	text = "=";break;	// 70
		case KeyEvent.KEYCODE_LEFT_BRACKET:	text = "[";break;	// 71
		case KeyEvent.KEYCODE_RIGHT_BRACKET:	text = "]";break;	// 72
		case KeyEvent.KEYCODE_BACKSLASH:	text = "\\";break;	// 73
		case KeyEvent.KEYCODE_SEMICOLON:	text = ";";break;	// 74
		case KeyEvent.KEYCODE_APOSTROPHE:	text = "'";break;	// 75
		case KeyEvent.KEYCODE_SLASH:	text = "/";break;	// 76
		case KeyEvent.KEYCODE_AT:	text = "@";break;	// 77
		case KeyEvent.KEYCODE_NUM:	text = "Number";break;	// 78
		case KeyEvent.KEYCODE_HEADSETHOOK:	text = "Headset Hook";break;	// 79
		case KeyEvent.KEYCODE_FOCUS:	text = "Camera Focus";break;	// 80
		case KeyEvent.KEYCODE_PLUS:	text = "+";break;
		case KeyEvent.KEYCODE_MENU:	text = "Menu";break;	// 82
		case KeyEvent.KEYCODE_NOTIFICATION:	text = "Notification";break;	// 83
		case KeyEvent.KEYCODE_SEARCH:	text = "Search";break;	// 84
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:	text = "Play/Pause media";break;	// 85
		case KeyEvent.KEYCODE_MEDIA_STOP:	text = "Stop media";break;	// 86
		case KeyEvent.KEYCODE_MEDIA_NEXT:	text = "Play Next media";break;	// 87
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:	text = "Play Previous media";break;	// 88
		case KeyEvent.KEYCODE_MEDIA_REWIND:	text = "Rewind media";break;	// 89
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:	text = "Fast Forward media";break;	// 90
		case KeyEvent.KEYCODE_MUTE:	text = "Mute";break;	
		case KeyEvent.KEYCODE_PAGE_UP:	text = "Page Up";break;	// 92
		case KeyEvent.KEYCODE_PAGE_DOWN:	text = "Page Down";break;	// 93
		case KeyEvent.KEYCODE_PICTSYMBOLS:	text = "Picture Symbols";break;	// 94
		case KeyEvent.KEYCODE_SWITCH_CHARSET:	text = "Switch Charset";break;	// 95
		// Gamepad button codes. The GAMETEL preset values for X, Y, L1, R1, Start and Select rely
		// on having names here; without them the rows would fall back to the "keycode:" form.
		case KeyEvent.KEYCODE_BUTTON_X:	text = "X Button";break;
		case KeyEvent.KEYCODE_BUTTON_Y:	text = "Y Button";break;
		case KeyEvent.KEYCODE_BUTTON_Z:	text = "Z Button";break;
		case KeyEvent.KEYCODE_BUTTON_L1:	text = "L1";break;
		case KeyEvent.KEYCODE_BUTTON_R1:	text = "R1";break;
		case KeyEvent.KEYCODE_BUTTON_L2:	text = "L2";break;
		case KeyEvent.KEYCODE_BUTTON_R2:	text = "R2";break;
		case KeyEvent.KEYCODE_BUTTON_THUMBL:	text = "Left Thumb";break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:	text = "Right Thumb";break;
		case KeyEvent.KEYCODE_BUTTON_START:	text = "Start";break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:	text = "Select";break;
		case KeyEvent.KEYCODE_BUTTON_MODE:	text = "Mode";break;
		case KeyEvent.KEYCODE_ESCAPE:	text = "Escape";break;
		case KeyEvent.KEYCODE_FORWARD_DEL:	text = "Forward Delete";break;
		case KeyEvent.KEYCODE_CTRL_LEFT:	text = "Left Control";break;
		case KeyEvent.KEYCODE_CTRL_RIGHT:	text = "Right Control";break;
		case KeyEvent.KEYCODE_CAPS_LOCK:	text = "Caps Lock";break;
		case KeyEvent.KEYCODE_SCROLL_LOCK:	text = "Scroll Lock";break;
		case KeyEvent.KEYCODE_META_LEFT:	text = "Left Meta modifier";break;
		case KeyEvent.KEYCODE_META_RIGHT:	text = "Right Meta modifier";break;
		case KeyEvent.KEYCODE_FUNCTION:	text = "Function modifier";break;
		case KeyEvent.KEYCODE_SYSRQ:	text = "System Request / Print Screen";break;
		case KeyEvent.KEYCODE_BREAK:	text = "Break/Pause";break;
		case KeyEvent.KEYCODE_MOVE_HOME:	text = "Home Movement";break;
		case KeyEvent.KEYCODE_MOVE_END:	text = "End Movement";break;
		case KeyEvent.KEYCODE_INSERT:	text = "Insert";break;
		case KeyEvent.KEYCODE_FORWARD:	text = "Forward";break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:	text = "Play media";break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:	text = "Pause media";break;
		case KeyEvent.KEYCODE_MEDIA_CLOSE:	text = "Close media";break;
		case KeyEvent.KEYCODE_MEDIA_EJECT:	text = "Eject media";break;
		case KeyEvent.KEYCODE_MEDIA_RECORD:	text = "Record media";break;
		case KeyEvent.KEYCODE_F1:	text = "F1";break;
		case KeyEvent.KEYCODE_F2:	text = "F2";break;
		case KeyEvent.KEYCODE_F3:	text = "F3";break;
		case KeyEvent.KEYCODE_F4:	text = "F4";break;
		case KeyEvent.KEYCODE_F5:	text = "F5";break;
		case KeyEvent.KEYCODE_F6:	text = "F6";break;
		case KeyEvent.KEYCODE_F7:	text = "F7";break;
		case KeyEvent.KEYCODE_F8:	text = "F8";break;
		case KeyEvent.KEYCODE_F9:	text = "F9";break;
		case KeyEvent.KEYCODE_F10:	text = "F10";break;
		case KeyEvent.KEYCODE_F11:	text = "F11";break;
		case KeyEvent.KEYCODE_F12:	text = "F12";break;
		case KeyEvent.KEYCODE_NUM_LOCK:	text = "Num Lock";break;
		case KeyEvent.KEYCODE_NUMPAD_0:	text = "Numeric keypad 0";break;
		case KeyEvent.KEYCODE_NUMPAD_1:	text = "Numeric keypad 1";break;
		case KeyEvent.KEYCODE_NUMPAD_2:	text = "Numeric keypad 2";break;
		case KeyEvent.KEYCODE_NUMPAD_3:	text = "Numeric keypad 3";break;
		case KeyEvent.KEYCODE_NUMPAD_4:	text = "Numeric keypad 4";break;
		case KeyEvent.KEYCODE_NUMPAD_5:	text = "Numeric keypad 5";break;
		case KeyEvent.KEYCODE_NUMPAD_6:	text = "Numeric keypad 6";break;
		case KeyEvent.KEYCODE_NUMPAD_7:	text = "Numeric keypad 7";break;
		case KeyEvent.KEYCODE_NUMPAD_8:	text = "Numeric keypad 8";break;
		case KeyEvent.KEYCODE_NUMPAD_9:	text = "Numeric keypad 9";break;
		case KeyEvent.KEYCODE_NUMPAD_DIVIDE:	text = "Numeric keypad /";break;
		case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:	text = "Numeric keypad *";break;
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:	text = "Numeric keypad -";break;
		case KeyEvent.KEYCODE_NUMPAD_ADD:	text = "Numeric keypad +";break;
		case KeyEvent.KEYCODE_NUMPAD_DOT:	text = "Numeric keypad .";break;
		case KeyEvent.KEYCODE_NUMPAD_COMMA:	text = "Numeric keypad ,";break;
		case KeyEvent.KEYCODE_NUMPAD_ENTER:	text = "Numeric keypad Enter";break;
		case KeyEvent.KEYCODE_NUMPAD_EQUALS:	text = "Numeric keypad =";break;
		case KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN:	text = "Numeric keypad (";break;
		case KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN:	text = "Numeric keypad )";break;
		case KeyEvent.KEYCODE_VOLUME_MUTE:	text = "Volume Mute";break;
		case KeyEvent.KEYCODE_INFO:	text = "Info";break;
		case KeyEvent.KEYCODE_CHANNEL_UP:	text = "Channel up";break;
		case KeyEvent.KEYCODE_CHANNEL_DOWN:	text = "Channel down";break;
		case KeyEvent.KEYCODE_ZOOM_IN:	text = "Zoom in";break;
		case KeyEvent.KEYCODE_ZOOM_OUT:	text = "Zoom out";break;
		case KeyEvent.KEYCODE_TV:	text = "TV";break;
		case KeyEvent.KEYCODE_WINDOW:	text = "Window";break;
		case KeyEvent.KEYCODE_GUIDE:	text = "Guide";break;
		case KeyEvent.KEYCODE_DVR:	text = "DVR";break;
		case KeyEvent.KEYCODE_BOOKMARK:	text = "Bookmark";break;
		case KeyEvent.KEYCODE_CAPTIONS:	text = "Toggle captions";break;
		case KeyEvent.KEYCODE_SETTINGS:	text = "Settings";break;
		case KeyEvent.KEYCODE_TV_POWER:	text = "TV power";break;
		case KeyEvent.KEYCODE_TV_INPUT:	text = "TV input";break;
		case KeyEvent.KEYCODE_STB_POWER:	text = "Set-top-box power";break;
		case KeyEvent.KEYCODE_STB_INPUT:	text = "Set-top-box input";break;
		case KeyEvent.KEYCODE_PROG_RED:	text = "Red";break;
		case KeyEvent.KEYCODE_PROG_GREEN:	text = "Green";break;
		case KeyEvent.KEYCODE_PROG_YELLOW:	text = "Yellow";break;
		case KeyEvent.KEYCODE_PROG_BLUE:	text = "Blue";break;
		case KeyEvent.KEYCODE_BUTTON_1:	text = "Game Pad Button #1";break;
		case KeyEvent.KEYCODE_BUTTON_2:	text = "Game Pad Button #2";break;
		case KeyEvent.KEYCODE_BUTTON_3:	text = "Game Pad Button #3";break;
		case KeyEvent.KEYCODE_BUTTON_4:	text = "Game Pad Button #4";break;
		case KeyEvent.KEYCODE_BUTTON_5:	text = "Game Pad Button #5";break;
		case KeyEvent.KEYCODE_BUTTON_6:	text = "Game Pad Button #6";break;
		case KeyEvent.KEYCODE_BUTTON_7:	text = "Game Pad Button #7";break;
		case KeyEvent.KEYCODE_BUTTON_8:	text = "Game Pad Button #8";break;
		case KeyEvent.KEYCODE_BUTTON_9:	text = "Game Pad Button #9";break;
		case KeyEvent.KEYCODE_BUTTON_10:	text = "Game Pad Button #10";break;
		case KeyEvent.KEYCODE_BUTTON_11:	text = "Game Pad Button #11";break;
		case KeyEvent.KEYCODE_BUTTON_12:	text = "Game Pad Button #12";break;
		case KeyEvent.KEYCODE_BUTTON_13:	text = "Game Pad Button #13";break;
		case KeyEvent.KEYCODE_BUTTON_14:	text = "Game Pad Button #14";break;
		case KeyEvent.KEYCODE_BUTTON_15:	text = "Game Pad Button #15";break;
		case KeyEvent.KEYCODE_BUTTON_16:	text = "Game Pad Button #16";break;
		// Unknown codes are still shown and saved. Only the label becomes generic.
		default: text = "keycode: " + keyCode; break;
		}
		return text;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// SimpleAdapter's getItem returns the entry of mListKeymap at this position, so the detect
		// result written later changes the list row directly.
		mCurrentMap = (Map<String,String>)parent.getItemAtPosition(position);
		// invoke input detecter
		final Intent intent = new Intent(this, KeyDetectActivity.class);
		// The result arrives in onActivityResult under REQ_CODE_DETECT. The row to update is
		// carried across in mCurrentMap, not in the intent.
		startActivityForResult(intent, REQ_CODE_DETECT);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A result is applied only when it answers the detect request and a row is still pending.
		if(requestCode == REQ_CODE_DETECT && mCurrentMap != null) {
			// key detect
			if(data != null) {
				// A missing extra reads as 0, which sets the row to unbound.
				final int keyCode = data.getIntExtra("keycode", 0);
				// system keys cannot be mapped
				switch(keyCode) {
				// For Home, Power and Menu the method returns early and the row keeps its earlier
				// binding.
				case KeyEvent.KEYCODE_HOME:
				case KeyEvent.KEYCODE_POWER:
				case KeyEvent.KEYCODE_MENU:
					return;
				default:
					mCurrentMap.put(MAP_ELEM_KEYNAME, getKeyName(keyCode));
					mCurrentMap.put(MAP_ELEM_KEYCODE, "" + keyCode);
					// Duplicates are cleared after this row is updated, and checkListKeyMap skips
					// this row by identity, so the new binding stays here and any older row with
					// the same code is reset.
					checkListKeyMap(mCurrentMap, keyCode);
					// One redraw covers this row and any rows cleared as duplicates.
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
			// A null data intent changes no row but still ends the pending edit.
			mCurrentMap = null;
		}
	}

	/*
	 * check duplicate key mapping
	 */
	public void checkListKeyMap(final Map<String,String> currentMap, final int keyCode) {
		final int size = mListKeymap.size();
		for(int i = 0; i < size; ++i) {
			final Map<String,String> map = mListKeymap.get(i);
			if(map != currentMap) {
				// Integer.parseInt always succeeds here because every row's KeyCode is written as
				// the decimal text of an int.
				if(Integer.parseInt(map.get(MAP_ELEM_KEYCODE)) == keyCode) {
					// clear
					map.put(MAP_ELEM_KEYCODE, "0");
					map.put(MAP_ELEM_KEYNAME, getKeyName(0));
				}
			}
		}
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		// Only the two buttons registered in onCreate send clicks here; any other id falls through
		// and is ignored.
		switch(v.getId()) {
		case R.id.buttonLoadPreset:
			showPresetDialog();
			break;
		case R.id.buttonExtra:
			showExtraDialog();
			break;
		}
	}

	/**
	 * Lists the presets. Choosing one loads it into the rows and closes the dialog, and Cancel
	 * changes nothing.
	 */
	private void showPresetDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.button_load_preset);
		builder.setNegativeButton(R.string.button_cancel, null);
		final String[] userSetItems = new String[] {
			getString(R.string.preset_default),
			getString(R.string.preset_wiimote),
			getString(R.string.preset_gametel),
		};
		builder.setItems(userSetItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				loadPreset(item);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/*
	 *  return preset of key
	 */
	private int getPresetCode(final int pre, final int button) {
		// One switch for each preset. An unknown preset id, or a button missing from that preset's
		// switch (such as any pad 2 id), reaches the final return 0, which means unbound.
		if(pre == PRESET_DEFAULT) {
			switch(button) {
			// default
			case GbcEngine.GBC_BUTTON_PRESS_A: return DEF_KEYCODE_BUTTON_A;
			case GbcEngine.GBC_BUTTON_PRESS_B:	return DEF_KEYCODE_BUTTON_B;
			case 4096:	return DEF_KEYCODE_BUTTON_X;
			case 8192:	return DEF_KEYCODE_BUTTON_Y;
			case 262144:	return DEF_KEYCODE_BUTTON_L;
			case 524288:	return DEF_KEYCODE_BUTTON_R;
			case GbcEngine.GBC_BUTTON_PRESS_SELECT: return DEF_KEYCODE_SELECT;
			case GbcEngine.GBC_BUTTON_PRESS_START: return DEF_KEYCODE_START;
			case GbcEngine.GBC_BUTTON_PRESS_UP: return DEF_KEYCODE_BUTTON_UP;
			case GbcEngine.GBC_BUTTON_PRESS_DOWN: return DEF_KEYCODE_BUTTON_DOWN;
			case GbcEngine.GBC_BUTTON_PRESS_LEFT: return DEF_KEYCODE_BUTTON_LEFT;
			case GbcEngine.GBC_BUTTON_PRESS_RIGHT: return DEF_KEYCODE_BUTTON_RIGHT;
			
			case EMU_FUNCKEY_MENU: return DEF_KEYCODE_FUNCKEY_MENU;
			case EMU_FUNCKEY_QUICKLOAD: return DEF_KEYCODE_FUNCKEY_QUICKLOAD;
			case EMU_FUNCKEY_QUICKSAVE: return DEF_KEYCODE_FUNCKEY_QUICKSAVE;
			case EMU_FUNCKEY_FASTFORWARD: return DEF_KEYCODE_FUNCKEY_FASTFORWARD;
			case EMU_FUNCKEY_SCREENSHOT: return DEF_KEYCODE_FUNCKEY_SCREENSHOT;
			default:;
			}
		} else if(pre == PRESET_WIIMOTE) {
			switch(button) {
			case GbcEngine.GBC_BUTTON_PRESS_A:	return WIIMOTE_KEYCODE_BUTTON_A;
			case GbcEngine.GBC_BUTTON_PRESS_B:	return WIIMOTE_KEYCODE_BUTTON_B;
			case 4096:	return WIIMOTE_KEYCODE_BUTTON_X;
			case 8192:	return WIIMOTE_KEYCODE_BUTTON_Y;
			case 262144:	return WIIMOTE_KEYCODE_BUTTON_L;
			case 524288:	return WIIMOTE_KEYCODE_BUTTON_R;
			case GbcEngine.GBC_BUTTON_PRESS_SELECT: return WIIMOTE_KEYCODE_SELECT;
			case GbcEngine.GBC_BUTTON_PRESS_START: return WIIMOTE_KEYCODE_START;
			case GbcEngine.GBC_BUTTON_PRESS_UP: return WIIMOTE_KEYCODE_BUTTON_UP;
			case GbcEngine.GBC_BUTTON_PRESS_DOWN: return WIIMOTE_KEYCODE_BUTTON_DOWN;
			case GbcEngine.GBC_BUTTON_PRESS_LEFT: return WIIMOTE_KEYCODE_BUTTON_LEFT;
			case GbcEngine.GBC_BUTTON_PRESS_RIGHT: return WIIMOTE_KEYCODE_BUTTON_RIGHT;
			
			case EMU_FUNCKEY_MENU: return WIIMOTE_KEYCODE_FUNCKEY_MENU;
			case EMU_FUNCKEY_QUICKLOAD: return WIIMOTE_KEYCODE_FUNCKEY_QUICKLOAD;
			case EMU_FUNCKEY_QUICKSAVE: return WIIMOTE_KEYCODE_FUNCKEY_QUICKSAVE;
			case EMU_FUNCKEY_FASTFORWARD: return WIIMOTE_KEYCODE_FUNCKEY_FASTFORWARD;
			case EMU_FUNCKEY_SCREENSHOT: return WIIMOTE_KEYCODE_FUNCKEY_SCREENSHOT;
			default:;
			}
		} else if(pre == PRESET_GAMETEL) {
			switch(button) {
			case GbcEngine.GBC_BUTTON_PRESS_A:	return GAMETEL_KEYCODE_BUTTON_A;
			case GbcEngine.GBC_BUTTON_PRESS_B:	return GAMETEL_KEYCODE_BUTTON_B;
			case 4096:	return GAMETEL_KEYCODE_BUTTON_X;
			case 8192:	return GAMETEL_KEYCODE_BUTTON_Y;
			case 262144:	return GAMETEL_KEYCODE_BUTTON_L;
			case 524288:	return GAMETEL_KEYCODE_BUTTON_R;
			case GbcEngine.GBC_BUTTON_PRESS_SELECT: return GAMETEL_KEYCODE_SELECT;
			case GbcEngine.GBC_BUTTON_PRESS_START: return GAMETEL_KEYCODE_START;
			case GbcEngine.GBC_BUTTON_PRESS_UP: return GAMETEL_KEYCODE_BUTTON_UP;
			case GbcEngine.GBC_BUTTON_PRESS_DOWN: return GAMETEL_KEYCODE_BUTTON_DOWN;
			case GbcEngine.GBC_BUTTON_PRESS_LEFT: return GAMETEL_KEYCODE_BUTTON_LEFT;
			case GbcEngine.GBC_BUTTON_PRESS_RIGHT: return GAMETEL_KEYCODE_BUTTON_RIGHT;
			
			case EMU_FUNCKEY_MENU: return GAMETEL_KEYCODE_FUNCKEY_MENU;
			case EMU_FUNCKEY_QUICKLOAD: return GAMETEL_KEYCODE_FUNCKEY_QUICKLOAD;
			case EMU_FUNCKEY_QUICKSAVE: return GAMETEL_KEYCODE_FUNCKEY_QUICKSAVE;
			case EMU_FUNCKEY_FASTFORWARD: return GAMETEL_KEYCODE_FUNCKEY_FASTFORWARD;
			case EMU_FUNCKEY_SCREENSHOT: return GAMETEL_KEYCODE_FUNCKEY_SCREENSHOT;
			default:;
			}
		}
		return 0;
	}
	
	/**
	 * Overwrites the binding of every listed row with the preset's value and leaves the rows'
	 * order and titles as they are. Rows that are not listed are untouched, so their saved
	 * preferences stay as they are. The change stays in memory until onPause saves it.
	 */
	private void loadPreset(final int pre) {
		Map<String,String> map;

		final int size = mListKeymap.size();
		for(int i = 0; i < size; ++i) {
			map = mListKeymap.get(i);
			// Code is parsed back from its text. The MENU row's "-2147483648" parses to
			// 0x80000000, so it still matches EMU_FUNCKEY_MENU in getPresetCode.
			final int button = Integer.valueOf(map.get(MAP_ELEM_CODE));
			final int keyCode = getPresetCode(pre, button);
			map.put(MAP_ELEM_KEYNAME, getKeyName(keyCode));
			map.put(MAP_ELEM_KEYCODE, "" + keyCode);
		}
		// One redraw after all rows have been rewritten.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Offers three extras by item index. Items 0 and 1 open store listings through ACTION_VIEW
	 * intents with market: URIs, and item 2 opens the system input-method picker. The which values
	 * in the switch must follow the order of the items array.
	 */
	private void showExtraDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.button_extra);
		builder.setNegativeButton(R.string.button_cancel, null);

		// setup items
		final String[] items = new String[] {
			getString(R.string.extra_install_wiimote),
			getString(R.string.extra_install_gametel),
			getString(R.string.extra_setinputmethod),
		};
		// setup callback
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch(which) {
				case 0: {
					final Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ccpcreations.android.WiiUseAndroid"));
					startActivity(it);
					} break;
				case 1: {
					final Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fructel.gametel"));
					startActivity(it);
					} break;
				case 2: {
					// showInputMethodPicker only opens the system chooser; this activity gets
					// nothing back from it.
					final InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.showInputMethodPicker();
					} break;
				}
				// The dialog is closed after any choice, including an index with no case.
				dlg.dismiss();
			}
		});
		builder.show();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is the same for every row. The row it acts on is read later from the
		// AdapterContextMenuInfo in onContextItemSelected.
		getMenuInflater().inflate(R.menu.keymap_ctx, menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The menu info carries the position of the long-pressed row, which is used as an index
		// into mListKeymap.
		final AdapterView.AdapterContextMenuInfo info
			= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch(item.getItemId()) {
		case R.id.menu_keymap_edit: {
			// edit mapping
			mCurrentMap = mListKeymap.get(info.position);
			// invoke input detecter
			final Intent intent = new Intent(this, KeyDetectActivity.class);
			// Edit follows the same path as a tap: the row waits in mCurrentMap for
			// onActivityResult.
			startActivityForResult(intent, REQ_CODE_DETECT);
			break;
		}
		case R.id.menu_keymap_clear: {
			// clear mapping
			mCurrentMap = mListKeymap.get(info.position);
			// Clear sets only this row to 0 with the none label and runs no duplicate check. The
			// preference itself changes only when onPause saves.
			mCurrentMap.put(MAP_ELEM_KEYNAME, getKeyName(0));
			mCurrentMap.put(MAP_ELEM_KEYCODE, "" + 0);
			mAdapter.notifyDataSetChanged();
			break;
		}
		}

		// The superclass result is returned for every item, including the two handled above.
		return super.onContextItemSelected(item);
	}
}
