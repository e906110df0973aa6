/*
 * Selects one row of a fixed table of four-colour palettes and pushes it into the native engine as
 * the custom palette, with the palette always enabled.
 */
package com.dormevex.johngbclite;

import com.dormevex.engine.GbcEngine;

/* カスタムカラー定義用 */
public class GBCustomPalette {
	/** 背景用/OBJ用 */
	private static final int[][] palettes = {
			{ 0x00F0F0F0, 0x00C0C0C0, 0x00808080, 0x00404040 },
			{ 0x00ECFCFA, 0x0087B8DE, 0x00405060, 0x003C404C },
			{ 0x00FFFFE0, 0x00E6E0B0, 0x00FF901E, 0x00604040 },
			{ 0x00E0FFE0, 0x0098FB98, 0x00578B2E, 0x00406040 },
			{ 0x00F0F0F0, 0x00CBC0FF, 0x004763FF, 0x00404060 },
			{ 0x00B3DEF5, 0x003F85CD, 0x002D52A0, 0x00204060 },
			{ 0x00FFF0FF, 0x00FF9AD6, 0x00FF319C, 0x00402040 },
			{ 0x00FFFFE0, 0x0098FB98, 0x00FF901E, 0x00504040 },
			{ 0x00FFFFE0, 0x00CBC0FF, 0x00FF901E, 0x00504040 },
			{ 0x00E0FFE0, 0x00E6E0B0, 0x00578B2E, 0x00405040 },
			{ 0x00E0FFE0, 0x00CBC0FF, 0x00578B2E, 0x00405040 },
			{ 0x00F0F0F0, 0x00E6E0B0, 0x004763FF, 0x00404050 },
			{ 0x00F0F0F0, 0x0098FB98, 0x004763FF, 0x00404050 },
			{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 }
	};
	
	/**
	 * 指定したパレットのカラーを設定する
	 * @param idx 0から12までの値（13を指定した場合、すべて黒)
	 */
	public static void setColor( int idx ) {
		// idx indexes the 14-row table directly, so any value outside 0 to 13 throws
		// ArrayIndexOutOfBoundsException; row 13 holds four zero values.
		int[] pal = palettes[idx];
		// The four entries are passed in order as bg0, bg1, obj0 and obj1.
		GbcEngine.setCustomPalette( true, pal[0], pal[1], pal[2], pal[3] );
	}
}
