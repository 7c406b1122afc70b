package com.rennenia.memorylogo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rennenia.applib.billing.Store;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.db.Scores;
import com.rennenia.memorylogo.logic.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts screens as the app joins them; resets what the app keeps in static fields between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final List<ActivityController<GameActivity>> games = new ArrayList<>();

    @Before
    public void resetStatics() throws Exception {
        Field scores = field(Scores.class, "instance");
        if (scores.get(null) != null) ((Scores) scores.get(null)).close();
        scores.set(null, null);
        set(GameActivity.class, null, "interstitial_started", false);
        Game.getInstance().clear();
        owned(Settings.AD_FREE, false);
        owned(Settings.PREMIUM, false);
        Settings.stopSoundBG();
    }

    @After
    public void pauseGames() {
        // the game's countdown runs on a thread of its own: pausing it keeps it out of later tests
        for (ActivityController<GameActivity> game : games) game.get().onWindowFocusChanged(false);
    }

    static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    static <T extends Activity> T start(Class<T> type) {
        return build(type, null).get();
    }

    /** The game screen made anew, as when the app is recreated. */
    GameActivity game() {
        games.add(build(GameActivity.class, null));
        return last().get();
    }

    ActivityController<GameActivity> last() {
        return games.get(games.size() - 1);
    }

    /** The screen that from opened, started as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> next = build(type, intent);
        if (next.get() instanceof GameActivity) games.add((ActivityController<GameActivity>) next);
        return next.get();
    }

    /** A game from mode selection: the mode button, then (but for challenge) the size at grid position; 9 is 10x10. */
    GameActivity play(int modeButton, int position) {
        ModeSelectionActivity modes = start(ModeSelectionActivity.class);
        click(modes, modeButton);
        if (position == 9)
            click(modes, com.rennenia.memorylogo.R.id.large_level_button);
        else if (position >= 0)
            ((android.widget.GridView) modes.findViewById(com.rennenia.memorylogo.R.id.level_select_grid)).getAdapter()
                    .getView(position, null, null).findViewById(com.rennenia.memorylogo.R.id.levelButton).performClick();
        return next(modes, GameActivity.class);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the countdown's thread post a tick, and runs it. */
    static void tick() throws InterruptedException {
        Thread.sleep(250);
        idle(0);
    }

    /** The cards of the board, index pairs of one logo. */
    static int[][] pairs() {
        Game.Card[] board = Game.getInstance().getBoard();
        int[][] pairs = new int[board.length / 2][];
        int n = 0;
        for (int i = 0; i < board.length; i++)
            for (int j = i + 1; j < board.length; j++)
                if (board[i].getImageID() == board[j].getImageID()) pairs[n++] = new int[] {i, j};
        return pairs;
    }

    static void touch(int... cards) {
        for (int card : cards) Game.getInstance().getBoard()[card].view.performClick();
    }

    /** Marks item owned or unpaid in the billing stand-in, which itself sells nothing. */
    @SuppressWarnings("unchecked")
    static void owned(String item, boolean isOwned) throws Exception {
        java.util.Set<String> owned = (java.util.Set<String>) field(Store.class, "owned").get(null);
        if (isOwned) owned.add(item);
        else owned.remove(item);
    }

    static Object get(Object target, String name) throws Exception {
        Field field = field(target.getClass(), name);
        return field.get(target);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        field(type, name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
