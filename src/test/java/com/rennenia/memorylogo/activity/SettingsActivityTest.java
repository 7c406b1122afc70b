/*
 * Checks the settings screen: its switches, popup toggle and melody choice are saved and read back
 * by a fresh settings screen, the melody choice swaps the playing music, and the reset button asks
 * before clearing scores. A ShadowMediaPlayer create listener collects players in creation order,
 * so the newest player is the last in the list.
 */
package com.rennenia.memorylogo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.Menu;

import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.R;
import com.rennenia.memorylogo.db.Scores;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivityTest extends AppTest {

    @Test
    public void switchesPersistAndTheMelodyChangesTheMusic() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SettingsActivity settings = start(SettingsActivity.class);
        // With no melody stored, the first player uses gameloop1.
        assertEquals(R.raw.gameloop1, shadowOf(players.get(0)).getSourceResId());
        ((android.widget.Spinner) settings.findViewById(R.id.spinnerMelody)).setSelection(2);
        // Spinner position 2 maps to gameloop3; the newest player takes that source and plays.
        idle(0);
        MediaPlayer music = players.get(players.size() - 1);
        assertEquals(R.raw.gameloop3, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying());
        // Clicking each switch once turns it off, and with music off the playing player is
        // stopped.
        settings.checkMusic.performClick();
        settings.checkSoundFX.performClick();
        settings.checkAnalytics.performClick();
        click(settings, R.id.popup_toggle);
        assertFalse(shadowOf(music).isReallyPlaying());
        // A fresh settings screen reads all four toggles off and the melody at position 2 back
        // from storage.
        settings = start(SettingsActivity.class);
        assertFalse(settings.checkMusic.isChecked() || settings.checkSoundFX.isChecked() || settings.checkAnalytics.isChecked());
        assertFalse(((android.widget.CheckBox) settings.findViewById(R.id.popup_toggle)).isChecked());
        assertEquals(2, ((android.widget.Spinner) settings.findViewById(R.id.spinnerMelody)).getSelectedItemPosition());
        Menu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        // Menu item 0 turns background music back on, and the music checkbox follows.
        settings.onMenuItemSelected(0, menu.getItem(0));
        assertTrue(settings.checkMusic.isChecked() && Settings.isSoundBGOn(settings));
    }

    @Test
    public void resetAsksFirstThenClearsTheScores() {
        SettingsActivity settings = start(SettingsActivity.class);
        // Reset first shows the help_toast question with the clear-scores text; No hides it and
        // keeps the stored 40.
        Scores.getInstance(settings).updateScore(3, 40);
        assertFalse(shown(settings, R.id.help_toast));
        click(settings, R.id.buttonReset);
        assertTrue(shown(settings, R.id.help_toast));
        assertEquals(settings.getString(R.string.toast_clear_scores), GameActivityTest.text(settings, R.id.toast_ask));
        click(settings, R.id.toastNo);
        assertFalse(shown(settings, R.id.help_toast));
        assertEquals(40, Scores.getInstance(settings).getScore(3));
        click(settings, R.id.buttonReset);
        // Yes clears every slot: the scores array, 11 entries long, comes back all zero.
        click(settings, R.id.toastYes);
        assertArrayEquals(new int[11], Scores.getInstance(settings).getScores());
    }
}
