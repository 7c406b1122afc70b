package com.rennenia.applib.activity;

/**
 * A screen with background music: ParentActivity plays the sound that it names while it shows.
 */
public interface IBackgroundSoundActivity {

	int getBackgroundSoundID();
}
