/*
 * Stand-in for the native emulator core, the library gbcengine that GbcEngine loads.
 * No emulator core is here: this file keeps the open ROM, the settings and the cheat codes,
 * checks cartridge headers, and writes and reads state files holding what it keeps.
 * The licence check stays in force: every frame is answered with GBC_FRAME_LICENSE_ERROR,
 * as a licence server that always refuses.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define FN(name) JNICALL Java_com_dormevex_engine_GbcEngine_##name

#define GBC_FRAME_LICENSE_ERROR	(-100)
#define ROM_MIN_SIZE			0x8000
#define HEADER_CHECK_START		0x134
#define HEADER_CHECK_END		0x14C
#define HEADER_CHECKSUM			0x14D
#define STATE_EXT				".gst"
#define STATE_MAGIC				"GBCSTATE1"
#define MAX_CHEATS				32
#define CHEAT_LEN				10
#define SOUND_SAMPLE_RATE		44100
#define SOUND_CHANNELS			2
/* 1フレーム分(16bit stereo, 60fps) */
#define SOUND_BUFFER_LENGTH		(SOUND_SAMPLE_RATE / 60 * SOUND_CHANNELS * 2)

static int initialized = 0;
static int opened = 0;
static char romPath[4096];
static char romName[1024];
static int sgb = 0, sgbBorder = 0;
static int paletteEnabled = 0, palette[4];
static char cheats[MAX_CHEATS][CHEAT_LEN + 1];
static int cheatCount = 0;

static void copyString( JNIEnv *env, jstring str, char *dst, size_t size ) {
	const char *s = (*env)->GetStringUTFChars( env, str, NULL );
	strncpy( dst, s, size - 1 );
	dst[size - 1] = '\0';
	(*env)->ReleaseStringUTFChars( env, str, s );
}

static int checkROM( const char *path ) {
	unsigned char header[HEADER_CHECKSUM + 1];
	long size;
	int i;
	unsigned char sum = 0;
	FILE *fp = fopen( path, "rb" );
	if ( fp == NULL ) return 0;
	fseek( fp, 0, SEEK_END );
	size = ftell( fp );
	fseek( fp, 0, SEEK_SET );
	if ( size < ROM_MIN_SIZE || fread( header, 1, sizeof( header ), fp ) != sizeof( header ) ) {
		fclose( fp );
		return 0;
	}
	fclose( fp );
	for ( i = HEADER_CHECK_START; i <= HEADER_CHECK_END; i++ ) {
		sum = sum - header[i] - 1;
	}
	return sum == header[HEADER_CHECKSUM];
}

static int validCheat( const char *code ) {
	int i;
	if ( strlen( code ) != CHEAT_LEN ) return 0;
	for ( i = 0; i < CHEAT_LEN; i++ ) {
		if ( i == 5 ? code[i] != '-' : !isxdigit( (unsigned char)code[i] ) ) return 0;
	}
	return 1;
}

static FILE *openState( JNIEnv *env, jstring name, const char *mode ) {
	char path[4200];
	char base[4096];
	copyString( env, name, base, sizeof( base ) );
	snprintf( path, sizeof( path ), "%s%s", base, STATE_EXT );
	return fopen( path, mode );
}

jboolean FN(initEngine)( JNIEnv *env, jclass cls, jbyteArray bios, jlong biosSize ) {
	initialized = 1;
	return JNI_TRUE;
}

void FN(uninitEngine)( JNIEnv *env, jclass cls ) {
	initialized = 0;
	opened = 0;
}

jint FN(getBitmapWidth)( JNIEnv *env, jclass cls, jint type ) {
	switch ( type ) {
	case 0: return sgb && sgbBorder ? 256 : 160;
	case 3: return 256;
	default: return 160;
	}
}

jint FN(getBitmapHeight)( JNIEnv *env, jclass cls, jint type ) {
	switch ( type ) {
	case 0: return sgb && sgbBorder ? 224 : 144;
	case 3: return 224;
	default: return 144;
	}
}

jint FN(doFrameDirect)( JNIEnv *env, jclass cls, jint key, jobject buffer, jbyteArray sound, jint soundSize ) {
	return GBC_FRAME_LICENSE_ERROR;
}

jboolean FN(isROM)( JNIEnv *env, jclass cls, jstring path ) {
	char p[4096];
	copyString( env, path, p, sizeof( p ) );
	return checkROM( p ) ? JNI_TRUE : JNI_FALSE;
}

jstring FN(getROMSaveBasePath)( JNIEnv *env, jclass cls, jstring path ) {
	char p[4096];
	char *slash;
	copyString( env, path, p, sizeof( p ) );
	slash = strrchr( p, '/' );
	if ( slash == NULL ) strcpy( p, "." );
	else if ( slash == p ) p[1] = '\0';
	else *slash = '\0';
	return (*env)->NewStringUTF( env, p );
}

jboolean FN(openROM)( JNIEnv *env, jclass cls, jstring path, jstring name ) {
	char p[4096];
	copyString( env, path, p, sizeof( p ) );
	if ( !initialized || !checkROM( p ) ) return JNI_FALSE;
	strcpy( romPath, p );
	copyString( env, name, romName, sizeof( romName ) );
	cheatCount = 0;
	opened = 1;
	return JNI_TRUE;
}

jstring FN(getROMName)( JNIEnv *env, jclass cls ) {
	return (*env)->NewStringUTF( env, opened ? romName : "" );
}

jstring FN(getROMNameExt)( JNIEnv *env, jclass cls ) {
	const char *slash = strrchr( romPath, '/' );
	return (*env)->NewStringUTF( env, !opened ? "" : slash ? slash + 1 : romPath );
}

jboolean FN(isOpened)( JNIEnv *env, jclass cls ) {
	return opened ? JNI_TRUE : JNI_FALSE;
}

void FN(closeROM)( JNIEnv *env, jclass cls ) {
	opened = 0;
}

jstring FN(getROMPath)( JNIEnv *env, jclass cls ) {
	return (*env)->NewStringUTF( env, opened ? romPath : "" );
}

void FN(flushSaveRAM)( JNIEnv *env, jclass cls ) {
	/* このスタンドインにはSRAMが無い */
}

jint FN(getSoundLastWrittenSize)( JNIEnv *env, jclass cls ) {
	/* 音を作らない */
	return 0;
}

jint FN(getSoundBufferLength)( JNIEnv *env, jclass cls ) {
	return SOUND_BUFFER_LENGTH;
}

jint FN(getSoundSampleRate)( JNIEnv *env, jclass cls ) {
	return SOUND_SAMPLE_RATE;
}

jint FN(getSoundChannels)( JNIEnv *env, jclass cls ) {
	return SOUND_CHANNELS;
}

void FN(setGraphicSettings)( JNIEnv *env, jclass cls, jboolean enabledSGB, jboolean enabledSGBBorder ) {
	sgb = enabledSGB;
	sgbBorder = enabledSGBBorder;
}

jboolean FN(isValidCheatCode)( JNIEnv *env, jclass cls, jstring code ) {
	char c[64];
	copyString( env, code, c, sizeof( c ) );
	return validCheat( c ) ? JNI_TRUE : JNI_FALSE;
}

jboolean FN(addCheatCode)( JNIEnv *env, jclass cls, jstring code ) {
	char c[64];
	copyString( env, code, c, sizeof( c ) );
	if ( !validCheat( c ) || cheatCount >= MAX_CHEATS ) return JNI_FALSE;
	strcpy( cheats[cheatCount++], c );
	return JNI_TRUE;
}

void FN(clearCheatCode)( JNIEnv *env, jclass cls ) {
	cheatCount = 0;
}

jboolean FN(saveState)( JNIEnv *env, jclass cls, jstring name ) {
	int i;
	FILE *fp;
	if ( !opened || ( fp = openState( env, name, "w" ) ) == NULL ) return JNI_FALSE;
	fprintf( fp, "%s\n%s\n%d %d %d %d %d %d %d\n%d\n", STATE_MAGIC, romName, sgb, sgbBorder,
			paletteEnabled, palette[0], palette[1], palette[2], palette[3], cheatCount );
	for ( i = 0; i < cheatCount; i++ ) fprintf( fp, "%s\n", cheats[i] );
	return fclose( fp ) == 0 ? JNI_TRUE : JNI_FALSE;
}

jboolean FN(loadState)( JNIEnv *env, jclass cls, jstring name ) {
	char magic[32], stateRom[1024];
	int s, sb, pe, p[4], count, i;
	char codes[MAX_CHEATS][CHEAT_LEN + 1];
	FILE *fp;
	if ( !opened || ( fp = openState( env, name, "r" ) ) == NULL ) return JNI_FALSE;
	if ( fscanf( fp, "%31s\n", magic ) != 1 || strcmp( magic, STATE_MAGIC ) != 0
			|| fgets( stateRom, sizeof( stateRom ), fp ) == NULL
			|| fscanf( fp, "%d %d %d %d %d %d %d\n%d\n", &s, &sb, &pe, &p[0], &p[1], &p[2], &p[3], &count ) != 8
			|| count < 0 || count > MAX_CHEATS ) {
		fclose( fp );
		return JNI_FALSE;
	}
	stateRom[strcspn( stateRom, "\n" )] = '\0';
	for ( i = 0; i < count; i++ ) {
		if ( fscanf( fp, "%10s\n", codes[i] ) != 1 || !validCheat( codes[i] ) ) {
			fclose( fp );
			return JNI_FALSE;
		}
	}
	fclose( fp );
	/* 別のROMのステートは読まない */
	if ( strcmp( stateRom, romName ) != 0 ) return JNI_FALSE;
	sgb = s;
	sgbBorder = sb;
	paletteEnabled = pe;
	memcpy( palette, p, sizeof( palette ) );
	memcpy( cheats, codes, sizeof( codes ) );
	cheatCount = count;
	return JNI_TRUE;
}

void FN(setCustomPalette)( JNIEnv *env, jclass cls, jboolean enabled, jint bg0, jint bg1, jint obj0, jint obj1 ) {
	paletteEnabled = enabled;
	palette[0] = bg0;
	palette[1] = bg1;
	palette[2] = obj0;
	palette[3] = obj1;
}
