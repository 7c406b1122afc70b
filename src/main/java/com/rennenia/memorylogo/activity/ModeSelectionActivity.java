/*
 * Lets the player pick a game mode and then a board size before GameActivity starts. A ViewFlipper
 * holds the mode list as child 0 and the level grid as child 1. The single and multi buttons
 * record the mode on the shared Game instance and flip to the grid, while challenge starts at
 * once. Stored high scores fill the score labels, and a 10x10 button appears only on large or
 * extra-large screens. Back either flips to the list or returns to MainActivity.
 */
package com.rennenia.memorylogo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.R;
import com.rennenia.memorylogo.db.Scores;
import com.rennenia.memorylogo.logic.Game;
import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Field;
import java.util.Calendar;

public class ModeSelectionActivity extends ParentActivity implements IBackgroundSoundActivity {

	ViewFlipper flipper;
	private TextView[] hi_scores;
	private Typeface font;
	/**
	 * Slot 0 feeds textScore, grid position p reads slot p+1, and the 10x10 entry (position 9)
	 * reads slot 10.
	 */
	private int[] scores;
	private Game game_handler;
	private String[] levels;
	boolean ru;
	/**
	 * The mode last picked here: 0 makes grid cells show high scores, and 1 leaves their score
	 * labels untouched.
	 */
	private byte mode = 0;
	private SharedPreferences prefs;

	private static String WINTER = "WINTER_IS_COMMING";
	private String MELODY = "MELODY_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_selection);
		scores = Scores.getInstance(getApplicationContext()).getScores();
		game_handler = Game.getInstance();
		levels = game_handler.getLevels();
		// Game state is cleared after the level names are read and before any button sets a mode
		// or size.
		game_handler.clear();
		initViews();
	}

	@Override
	protected boolean hideBannerOffline()
	{
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// From the level grid, back only flips to the mode list; from the list it reopens
		// MainActivity, which finished itself when this screen opened.
		if ( flipper.getDisplayedChild() == 1 )
		{
			flipper.showPrevious();
		}
		else
		{
			stop_sound = false;
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		}
	}

	private void initViews() {

		ru = getResources().getConfiguration().locale.toString().contains("ru");
		font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");

		flipper = (ViewFlipper) findViewById(R.id.mode_selection_flipper);

		Button current = (Button) findViewById(R.id.layout_mode_list_singleButton);
		current.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				game_handler.setGameMode((byte) 0);
				mode = 0;
				// Single mode shows the large-level score label and multi hides it, so the label
				// tracks whether scores apply.
				findViewById(R.id.large_level_text).setVisibility(View.VISIBLE);
				flipper.showNext();
			}
		});

		if (!ru)
			current.setTypeface(font);

		TextView tw = (TextView) findViewById(R.id.textScore);
		if (!ru)
			tw.setTypeface(font);
		tw.setText("HI: " + scores[0] + " ");

		hi_scores = new TextView[levels.length];

		Button tmp = (Button) findViewById(R.id.button_help);
		tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), HelpActivity.class));
				stop_sound = false;
				finish();
			}
		});
		if (!ru)
			tmp.setTypeface(font);

		current = (Button) findViewById(R.id.layout_mode_list_multiButton);
		current.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				game_handler.setGameMode((byte) 1);
				mode = 1;
				findViewById(R.id.large_level_text).setVisibility(View.INVISIBLE);
				flipper.showNext();
			}
		});
		if (!ru)
			current.setTypeface(font);

		current = (Button) findViewById(R.id.layout_mode_list_challengeButton);
		current.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				game_handler.setGameMode((byte) 2);
				// Challenge skips the grid and always starts at size position 0.
				startGame(0);
			}
		});
		if (!ru)
			current.setTypeface(font);

		GridView gw = (GridView) findViewById(R.id.level_select_grid);
		// The adapter builds cells lazily, so each cell reads mode at the moment the grid draws it
		// after a flip.
		gw.setAdapter(new GridViewAdapter());

		if (largeScreen()) {
			tmp = (Button) findViewById(R.id.large_level_button);
			if (!ru)
				tmp.setTypeface(font);
			tmp.setText("10x10");
			tmp.setVisibility(View.VISIBLE);
			tmp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startGame(9);
				}
			});

			// mode still holds its initial 0 during setup, so the large-level label is filled with
			// scores[10].
			if (mode == 0) {
				tw = (TextView) findViewById(R.id.large_level_text);
				if (!ru)
					tw.setTypeface(font);
				tw.setText("HI:" + scores[10] + " ");
			}
		}
		
		checkChristmas();
	}

	private void startGame(int position) {
		// commit writes synchronously, so the false flag is stored before GameActivity is started.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("saved_state", false).commit();
		
		startActivity(new Intent(getApplicationContext(), GameActivity.class));
		stop_sound = false;
		// Size index: grid position p, 9 for the 10x10 button, 0 for challenge.
		game_handler.setGameSize(position);
		finish();
	}

	class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return levels.length;
		}

		@Override
		public Object getItem(int position) {
			return levels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View gridView;

			// convertView is ignored and a fresh cell is inflated on each call; hi_scores keeps
			// the latest label for each position.
			gridView = getLayoutInflater().inflate(R.layout.layout_element_level, null);

			Button b = (Button) gridView.findViewById(R.id.levelButton);
			b.setText(levels[position]);
			if (!ru)
				b.setTypeface(font);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startGame(position);
				}
			});
			if (mode == 0) {
				hi_scores[position] = (TextView) gridView.findViewById(R.id.textSCORE);
				if (!ru)
					hi_scores[position].setTypeface(font);
				// e.g. the cell at position 2 shows scores[3].
				hi_scores[position].setText("HI:" + scores[position + 1] + " ");
			}

			return gridView;
		}

	}

	private boolean largeScreen() 
	{
			Configuration conf = getResources().getConfiguration();
			try {
				// Screen size is read via reflection, and any exception counts as not large. Both
				// large and extra-large qualify.
				Field f = conf.getClass().getDeclaredField("screenLayout");
				int size = f.getInt(conf) & Configuration.SCREENLAYOUT_SIZE_MASK;
				if (size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					return true;
				else
					return false;
			}catch (Exception e) {}
		return false;
	}
	
	private int getMelodyId()
	{
		if ( prefs == null )
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		return prefs.getInt(MELODY, 0);
	}
	
	@Override
	public int getBackgroundSoundID() {
		
		int id = getMelodyId();
		
		int soundID[] = { R.raw.gameloop1, R.raw.gameloop2, R.raw.gameloop3 };
		return soundID[id];
	}
	
	private void checkChristmas()
	{
		if( isWinterComming() )
		{
			((ImageView)findViewById(R.id.layout_main_logo)).setImageResource( R.drawable.logo_christmas );
			// With no else branch, the layout's default logo and snow state stay outside December.
			findViewById( R.id.image_snow).setVisibility( View.VISIBLE );
		}
	}
	
	private boolean isWinterComming()
	{
		if( Calendar.getInstance().get( Calendar.MONTH ) != Calendar.DECEMBER ) return false;
		if ( prefs == null )
			prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		// Outside December this is never reached; inside December a missing preference means true.
		return prefs.getBoolean( WINTER, true );
	}

	
	@Override
	protected void onPostSetContentView() {
	   	View bannerLayout = this.findViewById(R.id.layout_advert);
	   	if( bannerLayout != null && !Settings.isAdBlocked( this ) )
	   	{
	   		// The height is set only when the container exists and ads are not blocked, and before
	   		// the parent's post-layout step.
	   		bannerLayout.getLayoutParams().height = getBannerHeight();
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
	
	private int getBannerHeight()
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// e.g. 2560 px at density 2.0 gives 1280 dp, above 720, so 90 dp, which is 180 px.
		int height = Math.round( displayMetrics.heightPixels / displayMetrics.density );
		float heightInDP = 50;
		if( height > 720 )
		{
			heightInDP = 90;
		}
		else if( height < 400 )
		{
			heightInDP = 32;
		}
		return Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDP, displayMetrics) ); 
	}
}
