/*
 * Builds the settings screen: checkboxes for music, sound effects, analytics and popups, a spinner
 * for choosing one of three background loops, a confirmation panel for clearing scores, and a
 * winter toggle that appears only in December. Music, effects and analytics are stored through the
 * shared Settings helper. Melody, popup and winter values live in the default SharedPreferences
 * under this class's own keys, read through the lazily created prefs field. A touch sequence
 * tracked in the gesture field turns on a cheat trigger. onResume re-applies the seasonal logo
 * each time the screen returns.
 */
package com.rennenia.memorylogo.activity;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.R;
import com.rennenia.memorylogo.db.Scores;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingsActivity extends ParentActivity implements IBackgroundSoundActivity {
	/**
	 * Set from the locale string, e.g. "ru_RU" makes ru true. When ru is true, every text here
	 * keeps its default font. When es is true, only the reset button keeps its default font.
	 */
	private boolean es;
	private boolean ru;
	private Typeface font;
	private View ask_layout;
	CheckBox checkMusic;
	CheckBox checkSoundFX;
	CheckBox checkAnalytics;
	private Spinner spinnerMelody;
	/**
	 * Preference key for the selected spinner position, which getBackgroundSoundID maps to a raw
	 * loop.
	 */
	private String MELODY="MELODY_ID";
	private CheckBox checkPopup;
	/**
	 * Preference key for the popup toggle; when the key is unset the toggle reads as enabled.
	 */
	private static String POPUP_ENABLED="popup_enabled";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		initViews();
		initGestures();
	}

	@Override
	protected boolean hideBannerOffline() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the logo always follows the current month and the stored winter
		// flag.
		checkChristmas();
	}
	
	private void initViews() {
		ru = this.getResources().getConfiguration().locale.toString()
				.contains("ru");
		es = this.getResources().getConfiguration().locale.toString()
				.contains("es");
		font = Typeface.createFromAsset(this.getAssets(), "kabelu.TTF");

        ask_layout = findViewById(R.id.help_toast);
		if (!ru) {
			TextView temp = (TextView) ask_layout
					.findViewById(R.id.toast_title);
			temp.setTypeface(font);
		}
		TextView temp = (TextView) ask_layout.findViewById(R.id.toast_ask);
		if (!ru) {
			temp.setTypeface(font);
		}
		temp.setText(R.string.toast_clear_scores);
		
		spinnerMelody = (Spinner) findViewById(R.id.spinnerMelody);
		String[] arr=getResources().getStringArray(R.array.melody_names);
		ArrayList<String> list = new ArrayList<String>();
		// Only the first three names are added because positions 0 to 2 index the three-entry ids
		// array in getBackgroundSoundID, so the two lists must stay the same length.
		list.add(arr[0]);
		list.add(arr[1]);
		list.add(arr[2]);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMelody.setAdapter(dataAdapter);
		// Restores the saved position, which is 0 when nothing has been stored yet.
		spinnerMelody.setSelection(getMelodyId());
		spinnerMelody.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Saved first so getBackgroundSoundID below reads the new position.
				setMelodyId(position);
				//update BG, if needed
				if(Settings.isSoundBGOn(SettingsActivity.this)){
					Settings.stopSoundBG();
					Settings.startSoundBGIfIsON(SettingsActivity.this,SettingsActivity.this.getBackgroundSoundID());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		Button tmp = (Button) ask_layout.findViewById(R.id.toastYes);

		if (!ru) {
			tmp.setTypeface(font);
		}
		tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Yes clears all scores and then hides the panel, while No below only hides it.
				Scores.getInstance(getApplicationContext()).clearScores();
				ask_layout.setVisibility(View.INVISIBLE);
			}
		});

		tmp = (Button) ask_layout.findViewById(R.id.toastNo);

		if (!ru) {
			tmp.setTypeface(font);
		}
		tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ask_layout.setVisibility(View.INVISIBLE);
			}
		});
		checkMusic = (CheckBox) findViewById(R.id.checkBoxMusic);
		checkMusic.setChecked(Settings.isSoundBGOn(getApplicationContext()));
		checkMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Passes the current loop id so that turning music on plays the chosen melody.
				Settings.setSoundBGOn(getApplicationContext(),isChecked,getBackgroundSoundID());
			}
		});

		checkSoundFX = (CheckBox) findViewById(R.id.checkBoxSound);
		checkSoundFX.setChecked(Settings.isSoundFXOn(getApplicationContext()));
		checkSoundFX.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Settings.setSoundFXOn(getApplicationContext(), isChecked);
			}
		});
		
		checkAnalytics = (CheckBox) findViewById(R.id.analytics_toggle);
		// Analytics count as on when nothing is stored yet.
		checkAnalytics.setChecked(Settings.isAnalyticsOn(getApplicationContext(), true));
		checkAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.setAnalyticsOn(getApplicationContext(), isChecked);
				
			}
		});
		
		checkPopup = (CheckBox) findViewById(R.id.popup_toggle);
		checkPopup.setChecked(isPopupEnabled());
		checkPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPopupEnabled(isChecked);
			}
		});

		tmp = (Button) findViewById(R.id.buttonReset);
		tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset only shows the confirmation panel; nothing is deleted until Yes is
				// pressed.
				ask_layout.setVisibility(View.VISIBLE);
			}
		});
		if (!ru && !es) {
			tmp.setTypeface(font);
		}
	}

	private GestureDetector gestureScanner;
	/**
	 * Progress through the cheat sequence: 0 idle, 1 after a long press, 2 after a rightward
	 * scroll, 3 after a tap, 4 after a leftward scroll.
	 */
	protected int gesture;

	private void initGestures() {
		gestureScanner = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// Only a tap in state 2 advances the sequence; taps in other states leave
						// it unchanged.
						if (gesture == 2)
							gesture = 3;
						return true;
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// distanceX is the previous X minus the current X, so a negative value
						// means the finger moved right. For example, moving from x=100 to x=115
						// gives -15, which takes state 1 to 2. Steps of 10 pixels or less do
						// nothing.
						if (gesture == 1 && distanceX < -10)
							gesture = 2;
						else if (gesture == 3 && distanceX > 10)
							gesture = 4;
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						// A long press in state 4 sets the trigger, shows a toast and returns to
						// 0. Any other long press restarts the sequence at 1, so the full order is
						// long press, swipe right, tap, swipe left, long press.
						if (gesture == 4) {
							Settings.setCountingTriggerOn(
									getApplicationContext(),
									GameActivity.CHEAT_MODE_TRIGGER, true);
							Toast.makeText(getApplicationContext(),
									"Cheat Mode", Toast.LENGTH_LONG).show();
							gesture = 0;
						} else
							gesture = 1;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
				});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// After the parent handles the item, both checkboxes are re-read so they match the stored
		// values. setChecked fires the listeners above when a value changes, which writes the same
		// value back.
		boolean handled = super.onMenuItemSelected(featureId, item);
		checkMusic.setChecked(Settings.isSoundBGOn(getApplicationContext()));
		checkSoundFX.setChecked(Settings.isSoundFXOn(getApplicationContext()));

		
		return handled;
	}

	@Override
	public void onBackPressed() {
		stop_sound=false;
		super.onBackPressed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Every touch that reaches the activity goes only to the gesture detector.
		return gestureScanner.onTouchEvent(me);
	}
	
	@Override
	public int getBackgroundSoundID() {
		int id=getMelodyId();
		int[] ids={R.raw.gameloop1,R.raw.gameloop2,R.raw.gameloop3};
		
		// ids has three entries, so the stored melody position must be 0, 1 or 2.
		return ids[id];
	}
	
	private SharedPreferences prefs;
	
	private static String WINTER="WINTER_IS_COMMING";
	private CheckBox winterCheck;

	// In December, shows the winter toggle and applies the Christmas theme
	private void checkChristmas() {
		// Calendar.MONTH is zero-based, so it is compared with the Calendar.DECEMBER constant
		// rather than the number 12.
		if (Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER) {
			findViewById(R.id.winter_settings).setVisibility(View.VISIBLE);
			winterCheck = (CheckBox) findViewById(R.id.christmas_toggle);
			winterCheck.setChecked(isWinterComming());
			winterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setWinterComming(isChecked);
					updateChristmasTheme();
				}
			});
		}
		// Runs in every month, so outside December the plain logo and hidden snow are restored
		// even when the winter flag is stored as true.
		updateChristmasTheme();
	}

	private void updateChristmasTheme() {
		if (Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER && isWinterComming()) {
			((ImageView) findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.logo_christmas);
			findViewById(R.id.image_snow).setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.logo);
			findViewById(R.id.image_snow).setVisibility(View.INVISIBLE);
		}
	}

	private boolean isWinterComming() {
		if(prefs==null){
			prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// Defaults to true, so in December the theme shows until the user unchecks it.
		return prefs.getBoolean(WINTER, true);
	}


	private void setWinterComming(boolean winter) {
		if(prefs==null){
			prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		SharedPreferences.Editor editor=prefs.edit();	
		editor.putBoolean(WINTER, winter);
		// commit writes synchronously; the melody and popup setters save their values the same
		// way.
		editor.commit();
	}
	
	private int getMelodyId() {
		if(prefs==null){
			prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return prefs.getInt(MELODY, 0);
	}


	private void setMelodyId(int melody) {
		if(prefs==null){
			prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		SharedPreferences.Editor editor=prefs.edit();	
		editor.putInt(MELODY, melody);
		editor.commit();
	}

	private boolean isPopupEnabled() {
		if(prefs==null){
			prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return prefs.getBoolean(POPUP_ENABLED, true);
	}


	private void setPopupEnabled(boolean enabled) {
		if(prefs==null){
			prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		SharedPreferences.Editor editor=prefs.edit();	
		editor.putBoolean(POPUP_ENABLED, enabled);
		editor.commit();
	}

	
	@Override
	protected void onPostSetContentView() {
		View banner = findViewById(R.id.layout_advert);
		// The banner is sized only when the layout has the advert container and ads are not
		// blocked, and this happens before the parent's handling runs.
		if (banner != null && !Settings.isAdBlocked(this)) {
			banner.getLayoutParams().height = this.getBannerHeight();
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
		// Converts the screen height to dp. For example, 1920 pixels at density 3 gives 640 dp,
		// which keeps 50 dp, or 150 pixels. A screen of 2560 pixels at density 2 gives 1280 dp,
		// which is over 720, so it uses 90 dp, or 180 pixels.
		int screenHeight = Math.round(displayMetrics.heightPixels
				/ displayMetrics.density);
		int heightInDP = 50;
		if (screenHeight > 720) {
			heightInDP = 90;
		} else if (screenHeight < 400) {
			heightInDP = 32;
		}
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, heightInDP, displayMetrics));
	}
}
