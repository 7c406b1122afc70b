package com.rennenia.applib.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.rennenia.applib.billing.Store;

/**
 * The app's switches and counting triggers, kept in the default shared preferences, and the one
 * background music player. Music and sound effects are on until switched off.
 */
public class Settings {

	/** The store's items: ad-free removes the ads, premium is the full version. */
	public static final String AD_FREE = "ad_free";
	public static final String PREMIUM = "premium";

	private static final String SOUND_BG = "SOUND_BG_ON";
	private static final String SOUND_FX = "SOUND_FX_ON";
	private static final String ANALYTICS = "ANALYTICS_ON";
	private static final String TRIGGER_COUNT = "_count";

	private static MediaPlayer player;
	private static int playingSoundId;

	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences( context );
	}

	public static boolean isSoundBGOn(Context context) {
		return getPrefs( context ).getBoolean( SOUND_BG, true );
	}

	/** Stores the switch, then starts that music or stops it. */
	public static void setSoundBGOn(Context context, boolean on, int soundId) {
		getPrefs( context ).edit().putBoolean( SOUND_BG, on ).apply();
		if ( on )
			startSoundBGIfIsON( context, soundId );
		else
			stopSoundBG();
	}

	/** Plays soundId in a loop while music is on; music already playing that sound goes on. */
	public static void startSoundBGIfIsON(Context context, int soundId) {
		if ( !isSoundBGOn( context ) || ( player != null && playingSoundId == soundId ) )
			return;
		stopSoundBG();
		// null where the sound can't be played: then there is no music
		player = MediaPlayer.create( context.getApplicationContext(), soundId );
		if ( player != null )
		{
			playingSoundId = soundId;
			player.setLooping( true );
			player.start();
		}
	}

	public static void stopSoundBG() {
		if ( player != null )
		{
			player.release();
			player = null;
		}
	}

	public static boolean isSoundFXOn(Context context) {
		return getPrefs( context ).getBoolean( SOUND_FX, true );
	}

	public static void setSoundFXOn(Context context, boolean on) {
		getPrefs( context ).edit().putBoolean( SOUND_FX, on ).apply();
	}

	public static boolean isAnalyticsOn(Context context, boolean defaultValue) {
		return getPrefs( context ).getBoolean( ANALYTICS, defaultValue );
	}

	public static void setAnalyticsOn(Context context, boolean on) {
		getPrefs( context ).edit().putBoolean( ANALYTICS, on ).apply();
	}

	/** Arms or disarms the trigger under key; either way its count starts again. */
	public static void setCountingTriggerOn(Context context, String key, boolean on) {
		getPrefs( context ).edit().putBoolean( key, on ).putInt( key + TRIGGER_COUNT, 0 ).apply();
	}

	/** Counts one check of an armed trigger: true once more than n checks have been counted. */
	public static boolean countingTrigger(Context context, String key, int n) {
		if ( !getPrefs( context ).getBoolean( key, false ) )
			return false;
		int count = getPrefs( context ).getInt( key + TRIGGER_COUNT, 0 ) + 1;
		getPrefs( context ).edit().putInt( key + TRIGGER_COUNT, count ).apply();
		return count > n;
	}

	public static boolean isAdBlocked(Context context) {
		return Store.isOwned( AD_FREE );
	}

	public static boolean isPremiumVersion(Context context) {
		return Store.isOwned( PREMIUM );
	}
}
