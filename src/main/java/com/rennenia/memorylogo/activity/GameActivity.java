/*
 * Runs one level of a card-matching memory game on an Android screen. It builds a grid of
 * ImageViews from the Game object's card array, forwards taps to Game, and redraws cards, scores
 * and the clock when Game calls back through GameListener. A MyTimer and a TimerTask that ticks
 * every 100 ms drive the countdown in modes 0 and 2, while mode 1 is a two-player game with no
 * clock. When a level ends it records best scores in Scores, shows an interstitial if one is
 * available, and then shows the result panel. On pause the whole game is packed into
 * SharedPreferences and onCreate rebuilds it, so restoreGameState must run before initViews, which
 * needs board and game_handler.
 */
package com.rennenia.memorylogo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.R;
import com.rennenia.memorylogo.db.Scores;
import com.rennenia.memorylogo.logic.Game;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Game calls back into this activity through GameListener, and IBackgroundSoundActivity is served
 * by getBackgroundSoundID.
 */
public class GameActivity extends ParentActivity implements IBackgroundSoundActivity, Game.GameListener{

    private Handler ui_handler;
    private Scores scores_repo;

    /**
     * Default shared preferences, which hold both the SAVE_STATE flag and the packed game written
     * by saveGameState.
     */
    private SharedPreferences save_state = null;
    /**
     * Flag key. True means a saved game is waiting; onCreate and onResume reset it to false, and
     * onDestroy does too when the activity is finishing.
     */
    private static final String SAVE_STATE = "saved_state";
    private static final String SAVE_STATE_TIME = "save_state_time";
    private static final String SAVE_STATE_GAME = "save_state_game";
    private static final String SAVE_STATE_P1 = "save_state_player1";
    private static final String SAVE_STATE_P2 = "save_state_player2";
    private static final String SAVE_STATE_BOARD = "save_state_board";
    /**
     * Second bitmask of live cards, written and read only for levels above 8, where cards from
     * index 63 on need their own bits.
     */
    private static final String SAVE_STATE_BOARD_part2 = "save_state_board_part2";
    /**
     * Prefix for the per-card keys. The card index is appended, as in save_state_idCard_12, and
     * each key holds the image id of a card that was not yet removed.
     */
    private static final String SAVE_STATE_C_ID = "save_state_idCard_";

    private TextView time, text_right, val_right, text_left, val_left;

    private MyTimer timer;

    /**
     * Threshold in milliseconds under which a tick treats the clock as run out. Mode 2 then ends
     * the level, and mode 0 starts charging overtime penalties.
     */
    private static final int OPEN_TIME = 300;//300=0,3s

    /**
     * Game mode as this class uses it: 0 is a timed single game with a best score per level, 1 is
     * two players with no clock, and 2 is timed, gains time from bonuses and keeps its best total
     * in score slot 0.
     */
    private byte mode;
    private boolean win=false;

    /**
     * Overtime second that last cost a point. It starts at 1, so it never equals a negative
     * second, and it is saved so a restored game does not charge the same second twice.
     */
    private int last_minus_point = 1;
    /**
     * Cache for the popup preference; popup_checked turns true after the first read.
     */
    private boolean popup_checked, popup_enabled;
    private static String POPUP_ENABLED = "popup_enabled";
    private SharedPreferences prefs;
    /**
     * Turned off on every path that finishes this activity on purpose (exit, retry, next level),
     * so that onPause does not write a game the next screen would wrongly restore.
     */
    private boolean save_the_state;

    /**
     * Cards in row-major order, index = row * columns + column. A card's index is also the id of
     * its view.
     */
    private Game.Card[] board;
    private Game game_handler;

    private View pause_layout;
    private View result_layout;
    private View ask_layout;
    private ImageView combo;
    private AlphaAnimation combo_animation;

    private int width,height;
    /**
     * Set once the level has ended. It is saved and restored, so a reopened screen goes straight
     * back to the result panel.
     */
    private boolean level_finished;

    private Dialog pdialog;
    /**
     * Static, so its value outlives any one instance. It is true from the end of a level until the
     * ad or result flow is done, and while it is true back presses and new toasts are ignored.
     */
    private static boolean interstitial_started = false;
    /**
     * Locale flags. Russian text keeps the system font everywhere, and Spanish keeps it on a few
     * longer labels.
     */
    boolean ru, es;
    private int attentionID, cardOpenID;
    private String[] textsValues;

    private String MELODY = "MELODY_ID";

    private Typeface font;
    /**
     * Settings counting-trigger key checked in onResume; when it reports true, every card is
     * opened.
     */
    public static final String CHEAT_MODE_TRIGGER = "cheatModeTriggerr";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        save_the_state = true;
        mode = 0;


        scores_repo = Scores.getInstance(getApplicationContext());
        ui_handler = new Handler();
        timer = new MyTimer();

        save_state = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A saved game is waiting, so it is rebuilt instead of the Game singleton being used as it
        // stands.
        if(save_state.getBoolean(SAVE_STATE, false)) {
            try {
                restoreGameState();
            } catch (Exception e) {
                // The restore may fail before it has set the handler.
                game_handler = Game.getInstance();
                exitGame();
            }
            // The flag is cleared whether or not the restore worked, so a save that cannot be read
            // is not tried again on the next launch.
            save_state.edit().putBoolean(SAVE_STATE, false).commit();
            // After a failed restore, exitGame has already called finish, so no views are built.
            if(isFinishing())
                return;
            initViews();

                // Card views exist only after initViews, so remove() is applied here to every card
                // the saved mask marked as removed.
                for(Game.Card c: board)
                    if(c.isRemoved()) c.remove();

            // Rebuilds the end of a level. onLevelFinish sets win to cards left == 0, so setting 0
            // or 1 cards left reproduces the saved win or loss.
            if(level_finished) {
                timer.stop();
                if(win) {
                    game_handler.setCardsLeft(0);
                } else {
                    game_handler.setCardsLeft(1);
                }
                onLevelFinish();
            } else {
                // A game cut off mid-level comes back behind the pause panel; restoreGameState has
                // already frozen its timer.
                pauseGame();
            }

        } else {
            Log.i("SAVE_STATE", "No_State_to_read");
            game_handler = Game.getInstance();
            game_handler.setGameListener(this);
            board = game_handler.getBoard();
            mode = game_handler.getGameMode();
            initViews();
            // Mode 1 has no clock, so its timer is never started.
            if(mode!=1)
                timer.start(game_handler.getLevelTime());
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //initiate pool for sound effects
        attentionPool = new SoundPool( 3, AudioManager.STREAM_MUSIC , 0 );
        attentionPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                attentionPoolLoaded = true;
            }
        });
        attentionID = attentionPool.load(this, R.raw.thecorrectanswer, 1);
        cardOpenID = attentionPool.load(this, R.raw.click, 1);


        // Names shown in popups; onShowToast indexes this array with the textID that Game passes.
        textsValues = getResources().getStringArray(R.array.logo_names);

    }


    @Override
    protected boolean hideBannerOffline(){
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Resume", "MSG");
        // A screen that is showing again saves on its next pause.
        save_the_state = true;
        if(Settings.countingTrigger(getApplicationContext(),CHEAT_MODE_TRIGGER,0)) {
            Log.i("Cheat MODE", "MSG");
            Settings.setCountingTriggerOn(getApplicationContext(),CHEAT_MODE_TRIGGER,false);
            openAll();
        }
        // While the screen is showing, the game lives in memory, so a flag left by an earlier
        // pause is dropped; the next onPause writes a new one.
        save_state.edit().putBoolean(SAVE_STATE, false).commit();
        Log.i("SAVE_STATE", "State_clear_on_resume");
    }

    @Override
    protected void onPause() {
        Log.i("SAVE_STATE", "save_State_on_pause");
        if(save_the_state)
            saveGameState();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed only to be made anew keeps its saved game for the new one.
        if(isFinishing() && save_state.getBoolean(SAVE_STATE, false)) {
            save_state.edit().putBoolean(SAVE_STATE, false).commit();
            Log.i("SAVE_STATE", "State_clear_on_destroy");
        } else {
            Log.i("SAVE_STATE", "no_State_to_clear_on_destroy");
        }
        // Cancels the java.util.Timer thread so that no tick touches views after the activity is
        // gone.
        timer.stop();
        if(attentionPool != null)
            attentionPool.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the level-end flow runs. A timer that is not stopped, running or
        // paused, brings up the pause panel. After the timer stops, a won mode 2 level with a next
        // level asks before leaving, and a finished level exits.
        if(!interstitial_started) {
            if(!timer.isStopped()) {
                pauseGame();
            } else if(mode == 2 && win && game_handler.hasNext()) {
                ask_layout.setVisibility(View.VISIBLE);
                ask_layout.bringToFront();
            } else {
                if (level_finished)
                    exitGame();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing window focus pauses a clock that is running.
        if(!hasFocus && !timer.isStopped()) {
            pauseGame();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPostSetContentView() {
        View banner = findViewById(R.id.layout_advert);
        if(banner != null && !Settings.isAdBlocked(this)) {
            banner.getLayoutParams().height = getBannerHeight();
        }
        super.onPostSetContentView();
    }

    @Override
    protected AdRequest createAdMobBannerRequest() {
        return super.createAdMobBannerRequest();
    }

    @Override
    protected AdRequest createAdMobInterstitialRequest() {
        return super.createAdMobInterstitialRequest();
    }

    private int getBannerHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Screen height in dp picks the banner height. For example, 1920 px at density 3 is 640
        // dp, which gives 50 dp, or 150 px.
        int screenHeight = Math.round(displayMetrics.heightPixels / displayMetrics.density);
        int heightInDP;
        if(screenHeight > 720) {
            heightInDP = 90;
        } else if(screenHeight < 400) {
            heightInDP = 32;
        } else {
            heightInDP = 50;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDP, displayMetrics));
    }

    private void initViews() {
        font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
        
        // Substring matches on the locale string, such as ru_RU.
        ru = getResources().getConfiguration().locale.toString().contains("ru");
        es = getResources().getConfiguration().locale.toString().contains("es");
        time = (TextView)findViewById(R.id.text3_1);
        if(!ru)
            time.setTypeface(font);
        // INVISIBLE rather than GONE, so the clock keeps its space in the layout in mode 1.
        time.setVisibility(mode != 1? View.VISIBLE : View.INVISIBLE);
        text_left = (TextView)findViewById(R.id.text1_1);
        text_right = (TextView)findViewById(R.id.text1_2);
        val_left = (TextView)findViewById(R.id.text2_1);
        val_right = (TextView)findViewById(R.id.text2_2);
        if(!ru) {
            text_left.setTypeface(font);
            text_right.setTypeface(font);
            val_left.setTypeface(font);
            val_right.setTypeface(font);
            ((TextView)findViewById(R.id.text_game_paused)).setTypeface(font);
        }

        pause_layout = findViewById(R.id.game_board_pause_toast);
        result_layout = findViewById(R.id.game_result_toast);
        ask_layout = findViewById(R.id.game_ask_toast);
        
        if(!ru && !es) {
        	((TextView)ask_layout.findViewById(R.id.toast_title)).setTypeface(font);
        }
        if(!ru && !es) {
        	((TextView)ask_layout.findViewById(R.id.toast_ask)).setTypeface(font);
        }
        Button temp;
        temp = (Button)ask_layout.findViewById(R.id.toastYes);
        if(!ru)
        	temp.setTypeface(font);
        temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving a mode 2 game early still stores player 1's points in slot 0 if they
                // beat the stored best. A finished level has already stored them in finishGame.
                if(!level_finished && mode == 2) {
                    int pts = game_handler.getPlayer1Points();
                    int top = scores_repo.getScore(0);
                    if (top < pts)
                        scores_repo.updateScore(0, pts);
                }
                pause_layout.setVisibility(View.INVISIBLE);
                exitGame();
                ask_layout.setVisibility(View.INVISIBLE);
            }
        });
        temp = (Button)ask_layout.findViewById(R.id.toastNo);
		if(!ru)
			temp.setTypeface(font);
        temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask_layout.setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.button_result_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit from the result panel asks first only when a won mode 2 level has a next
                // level to go to.
                if(mode == 2 && win && game_handler.hasNext()) {
                    ask_layout.setVisibility(View.VISIBLE);
                    ask_layout.bringToFront();
                } else {
                    exitGame();
                }
            }
        });
        temp = (Button)findViewById(R.id.button_result_reverse);
        temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button is hidden in mode 2 further down; in that mode a won level
                // would ask instead of restarting.
                if(mode == 2 && win) {
                    ask_layout.setVisibility(View.VISIBLE);
                    ask_layout.bringToFront();
                } else {
                    // Game is reset, then a new GameActivity starts and this one finishes with
                    // saving off, so the new screen starts from Game and not from an old save.
                    game_handler.restartLevel();
                    save_the_state = false;
                    startActivity(new Intent(getApplicationContext(), GameActivity.class));
                    stop_sound = false;
                    finish();
                }
            }
        });
        temp.setVisibility(mode == 2? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.button_result_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new activity reads the next level from the Game singleton. Saving is turned
                // off because this activity's onPause runs before the new onCreate, which would
                // otherwise restore this finished level.
                game_handler.nextLevel(mode != 2);
                save_the_state = false;
                startActivity(new Intent(getApplicationContext(), GameActivity.class));
                stop_sound = false;
                finish();
            }
        });
        temp = (Button)findViewById(R.id.toastResume);
        temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeGame();
            }
        });
        if(!ru) {
            temp.setTypeface(font);
        }
        temp = (Button)findViewById(R.id.toastExit);
        temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit from the pause panel. Mode 2 asks first. Mode 0 keeps an unfinished level's
                // points as that level's best if they are higher. Mode 1 leaves at once.
                if(mode == 2) {
                    ask_layout.setVisibility(View.VISIBLE);
                } else {
                    if(mode == 0 && !level_finished) {
                        int pts = game_handler.getPlayer1Points();
                        int lvl = game_handler.getCurrentLevel();
                        int top = scores_repo.getScore(lvl);
                        if (top < pts)
                            scores_repo.updateScore(lvl, pts);
                    }
                    exitGame();
                }
            }
        });
        if(!ru)
        	temp.setTypeface(font);
        Resources res = getResources();
        // Alpha stays at 1, so the animation only serves as a 500 ms timer: the listener shows
        // combo at the start and hides it at the end. combo is looked up below; the listener only
        // runs when onBonus starts the animation.
        combo_animation = new AlphaAnimation(1f, 1f);
        combo_animation.setDuration(500);
        combo_animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                combo.setVisibility(View.VISIBLE);
                combo.invalidate();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                combo.setVisibility(View.INVISIBLE);
                combo.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        combo = (ImageView)findViewById(R.id.combo_image);
        // Column use depends on mode. Mode 0 shows points on the left and cards left on the right,
        // mode 1 shows both players' points with player 1 in red, and mode 2 swaps mode 0's order.
        if (mode == 0 ) {
            text_left.setText(res.getString(R.string.text_points) + " ");
            text_right.setText(res.getString(R.string.text_cards_left) + " ");
            val_left.setText(game_handler.getPlayer1Points() + " ");
            val_right.setText(game_handler.getCardsLeft() + " ");
            combo.setImageResource(R.drawable.combo);
            time.setText(timer.getTimeLeft());
            time.invalidate();
        } else if (mode == 1) {
            text_left.setText(res.getString(R.string.text_player1) + " ");
            text_right.setText(res.getString(R.string.text_player2) + " ");
            val_left.setText(game_handler.getPlayer1Points() + " ");
            val_right.setText(game_handler.getPlayer2Points() + " ");
            text_left.setTextColor(Color.RED);
            val_left.setTextColor(Color.RED);
            combo.setImageResource(R.drawable.combo);
        } else {
            text_left.setText(res.getString(R.string.text_cards_left) + " ");
            text_right.setText(res.getString(R.string.text_points) + " ");
            val_left.setText(game_handler.getCardsLeft() + " ");
            val_right.setText(game_handler.getPlayer1Points() + " ");
            combo.setImageResource(R.drawable.combo_2);
            time.setText(timer.getTimeLeft());
            time.invalidate();
        }
        // The grid is built last, from game_handler's size and the board array.
        createBoard();
    }

    /**
     * Reads the preference once per activity and caches it; the default is on.
     */
    private boolean isPopupEnabled() {
        if(popup_checked) {
            return popup_enabled;
        } else {
            if(prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            popup_checked = true;
            this.popup_enabled = prefs.getBoolean(POPUP_ENABLED, true);
            return this.popup_enabled;
        }
    }

    /**
     * Runs on the Timer thread every 100 ms and hands all of its work to the UI thread, because it
     * touches views and game_handler.
     */
    private class Task extends TimerTask {
        @Override
        public void run() {
            GameActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ticks that land after a pause or stop do nothing.
                    if(timer.isRunning()) {
                        time.setText(timer.getTimeLeft());
                        time.invalidate();
                        int t_m = timer.getTimeLeftVal();
                        if(t_m < OPEN_TIME) {
                            if(mode == 2) {
                                // onLevelFinish stops the timer, so the next tick sees isRunning
                                // false and the level does not finish twice.
                                onLevelFinish();
                            } else if(mode == 0) {
                                // Mode 0 keeps counting into negative time. Integer division
                                // rounds toward zero, so -9,999 ms is second -9. A point is lost
                                // at seconds -10, -20, -30 and so on, once each, because
                                // last_minus_point then holds that second.
                                t_m /= 1000;
                                if((t_m < 0)&&(last_minus_point!=t_m)&&(t_m%10==0)) {
                                    game_handler.addPlayer1Points(-1);
                                    last_minus_point = t_m;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Countdown kept as an absolute end time; while paused or stopped, the remaining time is
     * frozen in time_left. Once stopped, the cancelled java.util.Timer cannot run again, so a new
     * MyTimer is needed.
     */
    class MyTimer {
        private Timer inside_timer;
        private long end_time, time_left;
        private boolean started, paused, stopped;

        public MyTimer() {
            this.end_time = 0;
            this.inside_timer = new Timer();
            started = paused = stopped = false;
        }

        /**
         * Only the first call counts. Later calls do nothing, even after stop.
         */
        private void start(int time_amount_millis) {
            if(!started) {
                started = true;
                paused = false;
                end_time = System.currentTimeMillis()+time_amount_millis;
                // Ticks begin at once and repeat every 100 ms.
                inside_timer.scheduleAtFixedRate(new Task(), 0, 100);
            }
        }

        /**
         * Has no effect before start, so the timer that mode 1 never starts is left as it was.
         */
        private void pause() {
            if(isStarted() && !paused) {
                time_left = getTimeLeftVal();
                paused = true;
                Log.i("TIMER_", "pause_time_left: "+this.time_left);
            }
        }

        /**
         * Stores the remaining time before setting stopped, so later reads return this frozen
         * value.
         */
        private void stop() {
            time_left = getTimeLeftVal();
            stopped = true;
            inside_timer.cancel();
            inside_timer.purge();
        }

        private void resume() {
            if(paused) {
                // Moves the end time so the paused span is not counted. With 20,000 ms left at
                // resume, the end becomes now + 20,000.
                end_time  = System.currentTimeMillis()+time_left;
                paused = false;
            }
        }

        private void changeTimeMillis(int time_delta) {
            // Shifts the deadline that a running timer reads, so a positive delta adds time.
            end_time += time_delta;
        }

        /**
         * Formats the time as mm:ss, with a leading minus once the time is negative. 65,000 ms
         * gives 01:05. -5,000 ms gives seconds -5 and minutes 0, so -00:05. -75,000 ms gives
         * seconds -15 after the remainder and minutes -1, so -01:15.
         */
        public String getTimeLeft() {
            long time;
            if(paused || stopped)
                time = time_left;
            else
                time = end_time-System.currentTimeMillis();
            int seconds = (int)(time/1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            String sec;
            if(seconds > 9) {
                sec = ""+seconds;
            } else if(seconds >= 0) {
                sec = "0"+seconds;
            } else if(seconds > -10) {
                sec = "0"+(seconds * -1);
            } else {
                sec = ""+(seconds * -1);
            }
            String minut;
            if(minutes > 9) {
                minut = ""+minutes;
            } else if(minutes > 0) {
                minut = "0"+minutes;
            } else if(minutes == 0 && seconds >= 0) {
                minut = "0"+minutes;
            } else if(minutes > -10) {
                minut = "-0"+(minutes * -1);
            } else {
                minut = ""+minutes;
            }
            return minut+":"+sec;
        }

        /**
         * Uses the same frozen-or-live rule as getTimeLeft, in raw milliseconds; the result is
         * negative in overtime.
         */
        public int getTimeLeftVal() {
            if(paused || stopped)
                return (int)time_left;
            else
                return (int)(end_time - System.currentTimeMillis());
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isStopped() {
            return stopped;
        }

        /**
         * Does not check started, so a timer that was never started (mode 1) counts as running and
         * card taps are accepted.
         */
        public boolean isRunning() {
            return !stopped && !paused;
        }
    }

    private void pauseGame() {
        if(timer.isRunning())
            timer.pause();
        // The panel is shown even when the timer had nothing to pause, as in mode 1.
        pause_layout.setVisibility(View.VISIBLE);
    }

    private void resumeGame() {
        if(timer.isPaused())
            timer.resume();
        pause_layout.setVisibility(View.INVISIBLE);
    }

    private void stopGame() {
        // Only a running timer is stopped; a paused one keeps its frozen time and stopped stays
        // false.
        if(timer.isRunning())
            timer.stop();
    }

    private void exitGame() {
        // Leaves for mode selection. Game is cleared and saving is turned off, so onPause writes
        // nothing for a game that is over.
        timer.stop();
        game_handler.clear();
        save_the_state = false;
        startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
        stop_sound = false;
        finish();
    }

    private void createBoard() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int rows = game_handler.getRows();
        int cols = game_handler.getColumns();
        if((rows > 0) && (cols > 0)) {
            // Width leaves a 20 px margin, and height is shared out of 68% of the screen height.
            width = (displaymetrics.widthPixels - 20) / cols;
            height = ((int) (displaymetrics.heightPixels * 0.68f)) / rows;
            // Boards under 35 cards get a 10:13 card shape by shrinking whichever side is too
            // large. At 1080x1920 with a 4x4 grid, width is 265 and height is 326; 265*65 >
            // 326*50, so width becomes 326/1.3 = 250.
            if (rows*cols < 35  ) {
                if (width*65>height*50)
                    width = (int)(0.7692308f*height);
                else
                    height = (int)(1.3f*width);
            }
            TableLayout tl = (TableLayout) findViewById(R.id.game_board_grid);
            for (int i = 0; i < rows; i++)
                tl.addView(createRow(i, rows, cols));
        }
    }

    private TableRow createRow(int y, int rows, int cols) {
        TableRow row = new TableRow(this);
        row.setHorizontalGravity(Gravity.CENTER);
        for(int x=0;x<cols;x++) {
            // Row-major index, so row 2 of a 5-column grid starts at card 10.
            View temp = createCard(y * cols + x);
            // An empty board slot gives no view, which leaves that row shorter and centred.
            if (temp != null) {
                row.addView(temp);
                temp.getLayoutParams().height = height;
                temp.getLayoutParams().width = width;
            }
        }
        return row;
    }

    private View createCard(int id) {
        ImageView view = null;
        if(board != null) {
            if (board[id] != null) {
                board[id].view = new ImageView(this);
                board[id].view.setBackgroundResource(R.drawable.card);
                // The view id is the card index that touchedCard receives.
                board[id].view.setId(id);
                board[id].view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while paused or after the level has stopped.
                        if (timer.isRunning())
                            game_handler.touchedCard(v.getId());
                    }
                });
                view = board[id].view;
            }
        }
        return view;
    }

    @Override
    public void onCardOpen(int card_id) {
        board[card_id].open();
        // The click plays only once the samples are loaded and sound effects are on in Settings.
        if(attentionPoolLoaded && Settings.isSoundFXOn(getApplicationContext())){
            attentionPool.play(cardOpenID, 1f, 1f, 1, 0, 1f);}
    }

    @Override
    public void onCardClose(int card_id, boolean immediately) {
        board[card_id].close(immediately);
    }

    @Override
    public void onPairCorrect(final int first_card_id, final int second_card_id) {
        // The second card is opened here so the pair is seen; removal of both waits 300 ms.
        onCardOpen(second_card_id);
        if(attentionPoolLoaded && Settings.isSoundFXOn(getApplicationContext())){
            attentionPool.play(attentionID, 1f, 1f, 1, 0, 1f);}
        ui_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                board[first_card_id].remove();
                board[second_card_id].remove();
            }
        }, 300);
    }

    private SoundPool attentionPool;
    protected boolean attentionPoolLoaded;
    @Override
    public void onBonus(int bonus_delta) {
        // Only mode 2 turns a bonus into extra time; the combo image flashes in every mode.
        if(mode==2){
            timer.changeTimeMillis(bonus_delta);
            time.setText(timer.getTimeLeft());
            time.invalidate();
        }
        combo.startAnimation(combo_animation);
    }

    @Override
    public void onPointsChange(int player1_pts, int player2_pts, boolean turn, int cards_left) {
        if(mode == 1) {
            // A turn of false highlights player 1 in red, and true highlights player 2.
            if(!turn) {
                text_left.setTextColor(Color.RED);
                val_left.setTextColor(Color.RED);
                text_right.setTextColor(Color.BLACK);
                val_right.setTextColor(Color.BLACK);
            } else {
                text_left.setTextColor(Color.BLACK);
                val_left.setTextColor(Color.BLACK);
                text_right.setTextColor(Color.RED);
                val_right.setTextColor(Color.RED);
            }
            val_left.setText(player1_pts+" ");
            val_right.setText(player2_pts+" ");
        } else if(mode == 0) {
            val_left.setText(player1_pts+" ");
            val_right.setText(cards_left+" ");
        } else {
            val_right.setText(player1_pts+" ");
            val_left.setText(cards_left+" ");
        }
    }

    @Override
    public void onLevelFinish() {
        // Marks the level over and stops the clock at once so that no more ticks or taps take
        // effect.
        level_finished = true;
        stopGame();
        win = (game_handler.getCardsLeft() == 0);
        // Blocks back presses and new toasts until the result panel is up.
        interstitial_started = true;
        MyToast.cancel();
        // After 500 ms the result panel is filled in and an interstitial is requested. Closing the
        // ad or leaving the app through it goes through the failure handler, so each of these
        // three callbacks ends by hiding the loader, showing the result panel and clearing
        // interstitial_started. If interstitial returns false, the panel is shown at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishGame();
                if(interstitial(1, false, new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        onAdFailedToLoad(-101);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        hideLoader();
                        showResultDialog();
                        interstitial_started = false;
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        onAdFailedToLoad(-101);
                    }
                })) {
                    showLoader();
                } else {
                    showResultDialog();
                    interstitial_started = false;
                }
            }
        }, 500);
    }

    @Override
    protected void showLoader() {
        // At most one loader is on screen, and the user cannot cancel it, so only hideLoader
        // dismisses it.
        if (pdialog == null || !pdialog.isShowing()) {
            pdialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            pdialog.setCancelable(false);
            pdialog.setContentView(R.layout.loader);
            pdialog.show();
        }
    }

    @Override
    protected void hideLoader() {
        // Dismissal is skipped while the activity is finishing.
        if (pdialog != null && pdialog.isShowing() && !isFinishing()) {
            pdialog.dismiss();
        }
    }

    void showResultDialog() {
        result_layout.bringToFront();
        result_layout.setVisibility(View.VISIBLE);
        result_layout.bringToFront();
    }

    /**
     * Fills the result panel from the final state and records best scores. It runs after the timer
     * has stopped, so the time values read here are frozen.
     */
    private void finishGame() {
        findViewById(R.id.layout_result_back).setBackgroundResource(win?R.drawable.level_complete:R.drawable.level_failed);
        Resources res = getResources();
        int pts;
        int bonus;
        TextView temp;

        boolean has_next = game_handler.hasNext();
        if(!has_next) {
            findViewById(R.id.button_result_next).setVisibility(View.INVISIBLE);
        }
        if(mode == 0) {
            int top;
            // The bonus is the remaining whole seconds, with overtime counting as 0, so 42,300 ms
            // left gives 42 points.
            bonus = timer.getTimeLeftVal()/1000;
            if(bonus<0)bonus=0;
            pts = game_handler.getPlayer1Points() + bonus ;// timer end score bonus
            temp = ((TextView) findViewById(R.id.result_text1));
            temp.setText(res.getString(R.string.text_points) + " " + pts + " ");
            if(!ru) {
                temp.setTypeface(font);
            }
            temp =  ((TextView)findViewById(R.id.result_text3));
            temp.setText(res.getString(R.string.text_time) + " " + timer.getTimeLeft() + " ");

             if(!ru) {
                temp.setTypeface(font);
            }
            int lvl = game_handler.getCurrentLevel();
            top = scores_repo.getScore(lvl);
            // The best score is kept per level number.
            if (top < pts)
                scores_repo.updateScore(lvl, pts);
        } else if(mode == 1) {
            int p1, p2;
            p1 = game_handler.getPlayer1Points();
            p2 = game_handler.getPlayer2Points();

            temp = ((TextView)findViewById(R.id.result_text1));
            temp.setText(res.getString(R.string.text_player1) + " " + p1 + " ");
            if(!ru) {
                temp.setTypeface(font);
            }
            temp =((TextView)findViewById(R.id.result_text2));
            temp.setText(res.getString(R.string.text_player2) + " " + p2 + " ");
            if(!ru) {
                temp.setTypeface(font);
            }
            String s = "";
            // Equal points give the draw text; otherwise the player with more points is named as
            // the winner.
            if (p1 == p2) s = res.getString(R.string.text_draw);
            else
                s = (p1>p2?res.getString(R.string.text_player1)+" ":res.getString(R.string.text_player2)+" ")+res.getString(R.string.text_win)+" ";
           temp =  ((TextView) findViewById(R.id.result_text4));
            temp.setText(s+" ");
            if(!ru && !es)
                temp.setTypeface(font);
            temp.setGravity(Gravity.CENTER_HORIZONTAL);
                
        } else {
            int top;
            pts = game_handler.getPlayer1Points();
            top = scores_repo.getScore(0);
            // In mode 2, Next is offered only after a win with a level left.
            if(!win || !has_next)
                findViewById(R.id.button_result_next).setVisibility(View.INVISIBLE);
            temp = ((TextView) findViewById(R.id.result_text1));
            temp.setText(res.getString(R.string.text_level) + " " + game_handler.getCurrentLevel() + " ");
            if(!ru)
                temp.setTypeface(font);
            temp = ((TextView) findViewById(R.id.result_text2));
            temp.setText(res.getString(R.string.text_time) + " " + timer.getTimeLeft() + " ");
            if(!ru)
                temp.setTypeface(font);
             temp = ((TextView) findViewById(R.id.result_text3));
            temp.setText(res.getString(R.string.text_total) + " " + pts + " ");
            if(!ru)
                temp.setTypeface(font);
            temp = ((TextView) findViewById(R.id.result_text4));
            temp.setText(win&&has_next ? res.getString(R.string.text_go)+" "+(game_handler.getCurrentLevel() + 1) : "");
           if(!ru)
                temp.setTypeface(font);
            // The remaining milliseconds are passed back to Game before the total is checked
            // against slot 0.
            game_handler.setTimeLeft(timer.getTimeLeftVal());
            if (top < pts)
                scores_repo.updateScore(0, pts);
        }
    }

    private void openAll() {
        // Opens every card in the board array.
        for(Game.Card c: board) {
            c.open();
        }
    }

    /**
     * Packs mode, flags and counters into one int, and the board into one or two bitmasks plus one
     * image-id key per live card, then commits. A null board returns before the commit, so nothing
     * from this call is written.
     */
    private void saveGameState() {
        if (game_handler != null) {
            SharedPreferences.Editor edit = save_state.edit();

            /*
            * Dane dotyczące stanu gry i mechanizmów oraz gracza:
            *
            * 0 - bit - czy wygrana
            * 1 - bit - czy poziom jest ukonczony i wyswietla sie okienko
            * 2 - bit - tura w multi
            * 3-4 - 2 bity - tryb
            * 5-8 - 4 bity - aktualny poziom
            * 9-16 - 8 bitów - sprawdzone karty
            * od 17 - ostatnia sekunda z odjetym punktem
            *
            * */

            edit.putBoolean(SAVE_STATE, true);

            // Bits are filled from the bottom up. For example, a win with the level finished, turn
            // false, mode 0, level 3, 5 correct pairs and last_minus_point 1 gives 1 + 2 + 96 +
            // 2560 + 131072 = 133731.
            int game_state = 0;
            byte b_steps = 0;
            game_state = game_state | (win ? 0b1 << b_steps : 0b0);
            b_steps++;
            game_state = game_state | ((level_finished ? 0b1 << b_steps : 0b0));
            b_steps++;
            game_state = game_state | (game_handler.getTurn() ? 0b1 << b_steps : 0b0);
            b_steps++;
            // Mode gets 2 bits, the level 4 bits and the correct-pair count 8 bits.
            game_state = game_state | (mode << b_steps);
            b_steps += 2;
            game_state = game_state | (game_handler.getCurrentLevel() << b_steps);
            b_steps += 4;
            game_state = game_state | (game_handler.getCorrectCnt() << b_steps);
            b_steps += 8;

            // last_minus_point fills every bit from 17 upward.
            game_state = game_state | (last_minus_point << b_steps);

            edit.putInt(SAVE_STATE_GAME, game_state);

            edit.putInt(SAVE_STATE_P1, game_handler.getPlayer1Points());
            edit.putInt(SAVE_STATE_P2, game_handler.getPlayer2Points());
            edit.putInt(SAVE_STATE_TIME, timer.getTimeLeftVal());

            Log.i("SAVE_STATE", "saving_time:"+timer.getTimeLeftVal());

            //zapisywanie planu planszy
            if(game_handler.getCurrentLevel()>8){
                if(board==null){
                    return;
                }

                long board_state_1 = 0;
                long board_state_2 = 0;
                long mask = 1;
                for(int i = 0, j=63; i < 63; i++, mask = mask << 1, j++) {
                    if(!board[i].isRemoved()) {
                        board_state_1 |= mask;
                        edit.putInt(SAVE_STATE_C_ID +i, board[i].getImageID());
                    }
                    if(j < board.length) {
                        if(!board[j].isRemoved()) {
                            board_state_2 |= mask;
                            edit.putInt(SAVE_STATE_C_ID +j, board[j].getImageID());
                        }
                    }
                }

                edit.putLong(SAVE_STATE_BOARD, board_state_1);
                edit.putLong(SAVE_STATE_BOARD_part2, board_state_2);
            }
            else {
                if (board == null) {
                    return;
                }

                // One bit per card: bit i set means card i is still on the board.
                long board_state = 0;
                long mask = 1;
                for (int i = 0; i < board.length; i++, mask = mask << 1) {
                    if (!board[i].isRemoved()) {
                        board_state |= mask;
                        edit.putInt(SAVE_STATE_C_ID + i, board[i].getImageID());
                    }
                }

                edit.putLong(SAVE_STATE_BOARD, board_state);
            }

            edit.commit();
        }
    }

    private void restoreGameState() {
        // The fields are peeled off from the top down: a right shift reads each field, and
        // subtracting it back out leaves only the lower bits for the next shift. From 133731 this
        // yields last second 1, 5 correct pairs, level 3, mode 0, turn false, level finished and
        // won.
        int game_state = save_state.getInt(SAVE_STATE_GAME, -1);

        int p1_points = save_state.getInt(SAVE_STATE_P1, -1);
        int p2_points = save_state.getInt(SAVE_STATE_P2, -1);
        int time = save_state.getInt(SAVE_STATE_TIME, 0);
        // odczytywanie game state

        last_minus_point = game_state >> 17;
        game_state -= last_minus_point<<17;
        int correct_cnt= game_state>>9;
        game_state-=correct_cnt<<9;
        int curr_lvl = (game_state>>5);
        game_state -= curr_lvl<<5;
        mode=(byte)(game_state>>3);
        game_state-=mode<<3;
        boolean turn = (game_state>>2)==1;
        game_state-=turn?(1<<2):0;
        level_finished=( (game_state>>1)==1);
        game_state-=level_finished?(1<<1):0;
        win = game_state == 1;

                boolean large_screen = largeScreen();
                // The Game singleton is rebuilt for the saved level, correct-pair count, turn and
                // points, together with the screen-size check.
                game_handler = Game.getInstance(curr_lvl, correct_cnt, turn, large_screen, p1_points, p2_points);
                game_handler.setGameListener(GameActivity.this);
                game_handler.setGameMode(mode);

        // The old timer's java.util.Timer is cancelled and cannot be reused, so a new MyTimer is
        // created.
        timer.stop();
        timer = new MyTimer();
        // Starting and then pausing at once freezes the saved remaining time until resumeGame; the
        // ticks that start meanwhile do nothing while paused.
        if(mode!=1) {
            timer.start(time);
            timer.pause();
        }

        //odczytywanie zapisanej planszy
        Log.i("SAVE_STATE", "restoring_time:"+time);
        int rows = game_handler.getRows();
        int cols = game_handler.getColumns();
        // Removed cards are rebuilt with image id 0, and cards_left_cnt counts only the live ones.
        board = new Game.Card[rows*cols];
        boolean not_removed;
        int im_id=0;
        int cards_left_cnt = 0;
        if(curr_lvl>8) {
            long board_state_1 = save_state.getLong(SAVE_STATE_BOARD, 0);
            long board_state_2 = save_state.getLong(SAVE_STATE_BOARD_part2, 0);
            long mask = 1;
            for (int i = 0, j = 63; i < 63; i++, mask = mask << 1, j++) {
                // The > 0 test holds because masks stop at bit 62 and so stay positive.
                not_removed = ((board_state_1 & mask) > 0);
                if (not_removed) {
                    cards_left_cnt++;
                    im_id = save_state.getInt(SAVE_STATE_C_ID + i, 0);
                } else
                    im_id = 0;
                board[i] = game_handler.new Card(im_id, not_removed);
                if (j < board.length) {
                    not_removed = ((board_state_2 & mask) > 0);
                    if (not_removed) {
                        cards_left_cnt++;
                        im_id = save_state.getInt(SAVE_STATE_C_ID + j, 0);
                    } else
                        im_id = 0;
                    board[j] = game_handler.new Card(im_id, not_removed);
                }
            }
        }
        else {
            long board_state = save_state.getLong(SAVE_STATE_BOARD, 0);
            long mask = 1;
            for (int i = 0; i < rows * cols; i++, mask = mask << 1) {
                not_removed = ((board_state & mask) != 0);
                if (not_removed) {
                    cards_left_cnt++;
                    im_id = save_state.getInt(SAVE_STATE_C_ID + i, 0);
                } else
                    im_id = 0;

                board[i] = game_handler.new Card(im_id, not_removed);
            }
        }

        // Game receives the rebuilt cards and the number still in play.
        game_handler.setBoardState(board, cards_left_cnt);
    }

    private boolean largeScreen() {
        Configuration conf = getResources().getConfiguration();
        try {
            Field screen_layout = conf.getClass().getDeclaredField("screenLayout");
            int layout = screen_layout.getInt(conf);
            // The low four bits of screenLayout are the size class, large and xlarge count. Any
            // reflection failure counts as not large.
            layout &= Configuration.SCREENLAYOUT_SIZE_MASK;
            return (layout == Configuration.SCREENLAYOUT_SIZE_LARGE || layout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        } catch(Exception e) {
            return false;
        }
    }

    private int getMelodyId(){
        if(prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Stored melody index, 0 when none is saved.
        return  prefs.getInt(MELODY,0);

    }
    @Override
    public int getBackgroundSoundID() {
        int id =getMelodyId();
        // Index 0 to 2 picks one of three game loops.
        int[] mus= {R.raw.gameloop1, R.raw.gameloop2, R.raw.gameloop3};
        return mus[id];
    }

    @Override
    public void onShowToast(int imageID, int textID){
        if(isPopupEnabled()) {
            // textID indexes the logo_names array loaded in onCreate.
            MyToast.show(this, imageID, textsValues[textID], false);
        }
    }

    /**
     * Keeps one toast in a static field, so a new popup or the end of a level cancels the one on
     * screen.
     */
    public static class MyToast {

        private static Toast toast;

        public static void show(Context context, int imageID, String text, boolean isLong) {
            cancel();
            // Nothing new is shown while the level-end flow runs.
            if(!interstitial_started) {
                View layout = LayoutInflater.from(context).inflate(R.layout.layout_country_toast, null);
                ImageView image = (ImageView) layout.findViewById(R.id.toastFlag);
                image.setImageResource(imageID);
                TextView textV = (TextView) layout.findViewById(R.id.toastCountry);
                textV.setText(text);
                toast = new Toast(context);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 15);
                toast.setView(layout);
                toast.show();
                // Each toast is cut to about one second. The local copy makes the delayed cancel
                // hit this toast and not a later one stored in the field.
                final Toast shown = toast;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shown.cancel();
                    }
                }, 1000);
            }
        }

        public static void cancel() {
            if(toast != null) {
                toast.cancel();
            }
        }

    }

}
