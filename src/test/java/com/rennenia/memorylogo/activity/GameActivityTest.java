/*
 * Drives the game screen through each mode by touching the card views of the shared Game board,
 * advancing the main looper's clock and then reading views, Game state and Scores. Each touch goes
 * through GameActivity's click handling into Game.touchedCard. Tests of restoring pause and stop
 * the activity, clear or drop Game, and build a new screen, which must rebuild the board from what
 * was saved.
 */
package com.rennenia.memorylogo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.R;
import com.rennenia.memorylogo.db.Scores;
import com.rennenia.memorylogo.logic.Game;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class GameActivityTest extends AppTest {

    static final int SINGLE = R.id.layout_mode_list_singleButton, MULTI = R.id.layout_mode_list_multiButton;

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A card counts as open while its view holds a drawable; Card.close sets a null drawable,
     * after LOOK_MILLIS unless it closes immediately.
     */
    static boolean open(int card) {
        return ((ImageView) Game.getInstance().getBoard()[card].view).getDrawable() != null;
    }

    /**
     * Touches each pair's two cards in board order, so every pair is found with no miss in
     * between. The one-second idle then runs main-looper work posted in that time.
     */
    static void playAll() {
        for (int[] pair : pairs()) touch(pair);
        idle(1000);
    }

    @Test
    public void singlePlayerClearsTheBoardAndKeepsTheBestScore() {
        // Grid position 0 is level 1, a 3x2 board: 6 cards, 3 pairs.
        GameActivity game = play(SINGLE, 0);
        assertEquals(6, Game.getInstance().getBoard().length);
        int[] first = pairs()[0];
        touch(first);
        idle(400);
        assertFalse(Game.getInstance().getBoard()[first[0]].view.isShown());
        // After one pair, 6 − 2 = 4 cards are left.
        assertEquals("4 ", text(game, R.id.text2_2));
        playAll();
        assertTrue(shown(game, R.id.game_result_toast));
        // The expected total is 3 × 10 = 30 for the pairs, plus 3 × 5000 / 1000 = 15, less 1,
        // which makes 44.
        int points = 3 * Game.PAIR_POINTS + 3 * Game.MILLIS_PER_PAIR / 1000 - 1;
        assertEquals("Points: " + points + " ", text(game, R.id.result_text1));
        assertEquals(points, Scores.getInstance(game).getScore(1));
        click(game, R.id.button_result_next);
        // The next button has already moved Game to level 2 with points cleared, before the new
        // screen is built.
        assertEquals(2, Game.getInstance().getCurrentLevel());
        assertEquals(0, Game.getInstance().getPlayer1Points());
        game = next(game, GameActivity.class);
        click(game, R.id.toastExit);
        ModeSelectionActivity modes = next(game, ModeSelectionActivity.class);
        click(modes, SINGLE);
        android.widget.GridView grid = modes.findViewById(R.id.level_select_grid);
        assertEquals("HI:" + points + " ", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textSCORE)).getText().toString());
    }

    @Test
    public void overtimeCostsAPointEveryTenSeconds() throws Exception {
        GameActivity game = play(SINGLE, 0);
        // The countdown runs on its own thread, so the two tick calls give it real time to post
        // its updates before they run.
        idle(3 * Game.MILLIS_PER_PAIR + 10_500);
        tick();
        tick();
        assertEquals(-1, Game.getInstance().getPlayer1Points());
        assertEquals("-1 ", text(game, R.id.text2_1));
    }

    @Test
    public void twoPlayersTakeTurnsAndTheResultNamesTheWinner() {
        GameActivity game = play(MULTI, 0);
        int[][] pairs = pairs();
        // Two cards of different logos make a miss: both open at once, close after the look, and
        // the turn passes to player 2.
        touch(pairs[0][0], pairs[1][0]);
        assertTrue(open(pairs[0][0]) && open(pairs[1][0]));
        idle(1000);
        assertFalse(open(pairs[0][0]) || open(pairs[1][0]));
        assertTrue(Game.getInstance().getTurn());
        assertEquals(Color.RED, ((TextView) game.findViewById(R.id.text1_2)).getCurrentTextColor());
        playAll();
        // Player 2 holds the turn after the miss, and playAll never misses, so all 3 pairs give 3
        // × 10 = 30 to player 2.
        assertEquals("Player 2 30 ", text(game, R.id.result_text2));
        assertEquals("Player 2 wins!  ", text(game, R.id.result_text4));
        // Reverse restarts level 1 with both players' points at 0.
        click(game, R.id.button_result_reverse);
        assertEquals(0, Game.getInstance().getPlayer2Points());
        assertEquals(1, Game.getInstance().getCurrentLevel());
        next(game, GameActivity.class);
    }

    @Test
    public void challengeCarriesTimeAndPointsAndFailsOnTimeOut() throws Exception {
        // Challenge has no size choice, so no grid position is passed.
        GameActivity game = play(R.id.layout_mode_list_challengeButton, -1);
        playAll();
        assertEquals("Level: 1 ", text(game, R.id.result_text1));
        assertTrue(shown(game, R.id.button_result_next));
        // Level 1 has 3 pairs and level 2, 4x3, has 6, hence the 9 pairs' worth in the bound
        // below.
        click(game, R.id.button_result_next);
        // level 2's own time, plus level 1's, less a moment, and two combos' bonus
        assertTrue(Game.getInstance().getLevelTime() > 9 * Game.CHALLENGE_MILLIS_PER_PAIR - 1000 + 2 * Game.COMBO_BONUS_MILLIS);
        game = next(game, GameActivity.class);
        // Challenge keeps level 1's 30 points into level 2.
        assertEquals("30 ", text(game, R.id.text2_2));
        // Running out the whole level time fails the level: no next button is shown, and the total
        // of 30 goes to slot 0.
        idle(Game.getInstance().getLevelTime());
        tick();
        idle(1000);
        assertTrue(shown(game, R.id.game_result_toast));
        assertFalse(shown(game, R.id.button_result_next));
        assertEquals(30, Scores.getInstance(game).getScore(0));
        click(game, R.id.button_result_exit);
        next(game, ModeSelectionActivity.class);
    }

    @Test
    public void backPausesAndLeavingMidLevelKeepsTheBestScore() {
        // Position 1 is level 2, whose best score is kept in slot 2.
        GameActivity game = play(SINGLE, 1);
        touch(pairs()[0]);
        game.onBackPressed();
        assertTrue(shown(game, R.id.game_board_pause_toast));
        // While the pause toast shows, touching a card leaves it closed.
        touch(pairs()[1][0]);
        assertFalse(open(pairs()[1][0]));
        click(game, R.id.toastResume);
        assertFalse(shown(game, R.id.game_board_pause_toast));
        game.onWindowFocusChanged(false);
        assertTrue(shown(game, R.id.game_board_pause_toast));
        click(game, R.id.toastExit);
        assertEquals(Game.PAIR_POINTS, Scores.getInstance(game).getScore(2));
        next(game, ModeSelectionActivity.class);

        // Leaving a challenge first asks for confirmation; only the yes button stores the total.
        game = play(R.id.layout_mode_list_challengeButton, -1);
        touch(pairs()[0]);
        game.onBackPressed();
        click(game, R.id.toastExit);
        assertTrue(shown(game, R.id.game_ask_toast));
        click(game, R.id.toastYes);
        assertEquals(Game.PAIR_POINTS, Scores.getInstance(game).getScore(0));
        next(game, ModeSelectionActivity.class);
    }

    @Test
    @Config(qualifiers = "large")
    public void aSavedGameIsRebuiltPausedOrShowsItsResultAgain() throws Exception {
        // Positions 7 and 9 are 8x8 and 10x10; the large qualifier lets the grid offer 10x10.
        for (int position : new int[] {7, 9}) {
            play(SINGLE, position);
            int cards = Game.getInstance().getBoard().length;
            // Takes the second pair when the first pair's partner is the board's last card.
            int[] pair = pairs()[0][1] == cards - 1 ? pairs()[1] : pairs()[0];
            touch(pair);
            last().pause().stop();
            // Clearing Game means the new screen can only get its board, cards left and points
            // from what was saved.
            Game.getInstance().clear();
            GameActivity game = game();
            assertTrue(shown(game, R.id.game_board_pause_toast));
            Game.Card[] board = Game.getInstance().getBoard();
            assertEquals(cards, board.length);
            assertEquals(cards - 2, Game.getInstance().getCardsLeft());
            for (int i = 0; i < cards; i++)
                assertEquals(i == pair[0] || i == pair[1], board[i].isRemoved());
            assertEquals(Game.PAIR_POINTS, Game.getInstance().getPlayer1Points());
        }
        play(MULTI, 1);
        int[][] pairs = pairs();
        touch(pairs[0]);
        // Player 1 finds pairs[0], then misses, so the restored game must resume on player 2's
        // turn.
        touch(pairs[1][0], pairs[2][0]);
        idle(1000);
        last().pause().stop();
        set(Game.class, null, "instance", null);
        click(game(), R.id.toastResume);
        // Player 2 finds pairs[1] after restoring, so each player has 10 points; the next miss
        // gives the turn back to player 1.
        touch(pairs[1]);
        assertEquals(Game.PAIR_POINTS, Game.getInstance().getPlayer1Points());
        assertEquals(Game.PAIR_POINTS, Game.getInstance().getPlayer2Points());
        touch(pairs[2][0], pairs[3][0]);
        idle(1000);
        assertFalse(Game.getInstance().getTurn());
        play(SINGLE, 0);
        playAll();
        // A level already finished when saved shows its result again on the new screen.
        last().pause().stop();
        GameActivity game = game();
        idle(1000);
        assertTrue(shown(game, R.id.game_result_toast));
        // destroyed and made anew in the same process
        play(SINGLE, 1);
        int[] pair = pairs()[0];
        touch(pair);
        // Destroyed as well, so the screen is rebuilt within the same process while Game still
        // holds the board.
        last().pause().stop().destroy();
        game = game();
        assertTrue(shown(game, R.id.game_board_pause_toast));
        assertFalse(Game.getInstance().getBoard()[pair[0]].view.isShown());
        // a saved game without its data leads back to mode selection
        Settings.getPrefs(game).edit().remove("save_state_game").putBoolean("saved_state", true).commit();
        // The saved_state flag without save_state_game makes creation finish and open mode
        // selection.
        ActivityController<GameActivity> failed = Robolectric.buildActivity(GameActivity.class).create();
        assertTrue(failed.get().isFinishing());
        next(failed.get(), ModeSelectionActivity.class);
        failed.destroy();
    }

    @Test
    public void aFoundPairShowsTheLogoAndItsNameAndPlaysTheEffect() throws Exception {
        GameActivity game = play(SINGLE, 0);
        SoundPool pool = (SoundPool) get(game, "attentionPool");
        // The shadow pool is told a sound has loaded before the pair is touched.
        shadowOf(pool).notifyResourceLoaded(R.raw.click, true);
        int[] pair = pairs()[0];
        touch(pair);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.thecorrectanswer));
        Toast toast = ShadowToast.getLatestToast();
        int logo = Game.getInstance().getBoard()[pair[0]].getImageID();
        assertEquals(logo, MainActivityTest.drawable(toast.getView().findViewById(R.id.toastFlag)));
        String name = ((TextView) toast.getView().findViewById(R.id.toastCountry)).getText().toString();
        // A name's index in logo_names, plus 1, must give the logo_N drawable that was shown, the
        // same order as Game's LOGOS.
        int index = Arrays.asList(game.getResources().getStringArray(R.array.logo_names)).indexOf(name);
        assertEquals(logo, game.getResources().getIdentifier("logo_" + (index + 1), "drawable", game.getPackageName()));

        // With popup_enabled false, a found pair shows no toast.
        Settings.getPrefs(game).edit().putBoolean("popup_enabled", false).commit();
        ShadowToast.reset();
        play(SINGLE, 0);
        touch(pairs()[0]);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Sends a down event, an optional one-second hold for a long press, an optional horizontal
     * move of moveX, and an up event.
     */
    static void gesture(SettingsActivity settings, boolean longPress, float moveX) {
        long down = SystemClock.uptimeMillis();
        settings.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 200, 0));
        if (longPress) idle(1000);
        if (moveX != 0) settings.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200 + moveX, 200, 0));
        settings.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 60, MotionEvent.ACTION_UP, 200 + moveX, 200, 0));
        idle(1000);
    }

    @Test
    public void theHiddenSettingsGestureRevealsEveryCardOfTheNextGameOnce() {
        // Long press, swipe right, tap, swipe left, long press: this sequence turns on the mode
        // that the toast names.
        SettingsActivity settings = start(SettingsActivity.class);
        gesture(settings, true, 0);
        gesture(settings, false, 100);
        gesture(settings, false, 0);
        gesture(settings, false, -100);
        gesture(settings, true, 0);
        assertEquals("Cheat Mode", ShadowToast.getTextOfLatestToast());
        play(SINGLE, 2);
        // Position 2 is 4x4, 16 cards, all open in the first game after the gesture and closed in
        // the one after it.
        for (int card = 0; card < 16; card++) assertTrue(open(card));
        play(SINGLE, 2);
        for (int card = 0; card < 16; card++) assertFalse(open(card));
    }

    @Test
    public void openOrRemovedCardsIgnoreTouchesAndAMissEndsTheCombo() throws Exception {
        GameActivity game = play(R.id.layout_mode_list_challengeButton, -1);
        int[][] pairs = pairs();
        GameActivity.MyTimer timer = (GameActivity.MyTimer) get(game, "timer");
        int time = timer.getTimeLeftVal();
        // A second touch on the open card and a touch on a removed card are both ignored, so only
        // the one pair scores.
        touch(pairs[0][0], pairs[0][0], pairs[0][1], pairs[0][0]);
        assertEquals(Game.PAIR_POINTS, Game.getInstance().getPlayer1Points());
        // The miss sets correctCnt to 0, so the pair found next counts 1 and earns no combo time.
        touch(pairs[1][0], pairs[2][0], pairs[1][0], pairs[1][1]);
        assertEquals(1, Game.getInstance().getCorrectCnt());
        assertEquals(time, timer.getTimeLeftVal(), 100);
        // A second pair right after the first makes correctCnt 2, which adds COMBO_BONUS_MILLIS to
        // the timer.
        touch(pairs[2]);
        assertEquals(time + Game.COMBO_BONUS_MILLIS, timer.getTimeLeftVal(), 100);
        assertEquals(3 * Game.PAIR_POINTS, Game.getInstance().getPlayer1Points());
    }
}
