/*
 * Checks the mode selection screen: stored high scores appear in its labels, the single and multi
 * buttons flip to a grid of board sizes, challenge goes straight to the game, and back walks from
 * the grid to the mode list and then to the main screen. Scores are written through Scores before
 * the activity starts, and the shared Game instance is read afterwards to see which mode and level
 * a choice set.
 */
package com.rennenia.memorylogo.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.rennenia.memorylogo.R;
import com.rennenia.memorylogo.db.Scores;
import com.rennenia.memorylogo.logic.Game;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class ModeSelectionActivityTest extends AppTest {

    /**
     * Builds the grid cell at position straight from the adapter, so a cell can be checked without
     * laying out the grid.
     */
    static View level(ModeSelectionActivity modes, int position) {
        GridView grid = modes.findViewById(R.id.level_select_grid);
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void modesOpenTheSizeGridAndChallengeStartsAtOnce() {
        // Score slot 0 fills the screen's HI label, and slot 3 feeds grid position 2, the 4x4
        // cell.
        Scores.getInstance(RuntimeEnvironment.getApplication()).updateScore(0, 70);
        Scores.getInstance(RuntimeEnvironment.getApplication()).updateScore(3, 40);
        ModeSelectionActivity modes = start(ModeSelectionActivity.class);
        assertEquals("HI: 70 ", GameActivityTest.text(modes, R.id.textScore));
        // The ten-by-ten button stays hidden at the default screen size.
        assertFalse(shown(modes, R.id.large_level_button));
        click(modes, R.id.layout_mode_list_singleButton);
        // Flipper child 1 is the size grid with nine cells; back returns to child 0, the mode
        // list.
        assertEquals(1, modes.flipper.getDisplayedChild());
        assertEquals(9, ((GridView) modes.findViewById(R.id.level_select_grid)).getAdapter().getCount());
        assertEquals("4x4", ((TextView) level(modes, 2).findViewById(R.id.levelButton)).getText().toString());
        assertEquals("HI:40 ", ((TextView) level(modes, 2).findViewById(R.id.textSCORE)).getText().toString());
        modes.onBackPressed();
        assertEquals(0, modes.flipper.getDisplayedChild());
        click(modes, R.id.layout_mode_list_multiButton);
        // In multiplayer mode the cells carry no score text.
        assertEquals("", ((TextView) level(modes, 2).findViewById(R.id.textSCORE)).getText().toString());
        modes.onBackPressed();
        click(modes, R.id.layout_mode_list_challengeButton);
        // Challenge sets game mode 2 and level 1 and opens the game without showing the grid.
        assertEquals(2, Game.getInstance().getGameMode());
        assertEquals(1, Game.getInstance().getCurrentLevel());
        next(modes, GameActivity.class);
        modes = start(ModeSelectionActivity.class);
        // Back from the mode list, with no grid open, returns to the main screen and finishes this
        // one.
        modes.onBackPressed();
        next(modes, MainActivity.class);
        assertTrue(modes.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreensOfferTheTenByTenBoard() {
        // On a large screen, score slot 10 labels the extra button, which starts a 10 by 10 game:
        // 100 cells at level 10.
        Scores.getInstance(RuntimeEnvironment.getApplication()).updateScore(10, 90);
        ModeSelectionActivity modes = start(ModeSelectionActivity.class);
        assertEquals("HI:90 ", GameActivityTest.text(modes, R.id.large_level_text));
        click(modes, R.id.layout_mode_list_singleButton);
        click(modes, R.id.large_level_button);
        next(modes, GameActivity.class);
        assertEquals(100, Game.getInstance().getBoard().length);
        assertEquals(10, Game.getInstance().getCurrentLevel());
    }

    @Test
    public void helpOpensAndBackReturnsToModeSelection() {
        ModeSelectionActivity modes = start(ModeSelectionActivity.class);
        // Help replaces this screen, and back from help opens a new mode selection screen and
        // finishes help.
        click(modes, R.id.button_help);
        HelpActivity help = next(modes, HelpActivity.class);
        assertTrue(modes.isFinishing());
        assertTrue(shown(help, R.id.textView4));
        help.onBackPressed();
        next(help, ModeSelectionActivity.class);
        assertTrue(help.isFinishing());
    }
}
