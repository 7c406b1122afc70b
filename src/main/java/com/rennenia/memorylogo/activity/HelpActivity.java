/*
 * Shows the help screen and sets asset fonts on its text views and three mode buttons, but only
 * when the locale string does not contain "ru". Back always reopens ModeSelectionActivity and
 * finishes this screen. The background loop is chosen from a stored preference index. The ad
 * banner height is set from the screen height before the parent's post-layout step runs.
 */
package com.rennenia.memorylogo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.R;
import com.google.android.gms.ads.AdRequest;

public class HelpActivity extends ParentActivity implements IBackgroundSoundActivity {

	/**
	 * Preference key shared with the other screens; the stored int indexes the three game loops in
	 * getBackgroundSoundID.
	 */
	private String MELODY = "MELODY_ID";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		initViews();
	}

	private void initViews() {
		// Fonts are replaced only when the locale's string form lacks "ru"; otherwise the layout's
		// typefaces stay.
		boolean ru = getResources().getConfiguration().locale.toString().contains("ru");
		
		if ( !ru )
		{
			Typeface font = Typeface.createFromAsset(getAssets(), "kabeln.TTF");
			
			((TextView) findViewById(R.id.textView1)).setTypeface(font);
			((TextView) findViewById(R.id.textView2)).setTypeface(font);
			((TextView) findViewById(R.id.textView3)).setTypeface(font);
			((TextView) findViewById(R.id.textView4)).setTypeface(font);
			
			font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
		
			((Button) findViewById(R.id.layout_help_list_singleButton)).setTypeface(font);
			((Button) findViewById(R.id.layout_help_list_multiButton)).setTypeface(font);
			((Button) findViewById(R.id.layout_help_list_challengeButton)).setTypeface(font);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to the mode list rather than to the previous stack entry, and the inherited
		// stop_sound flag is cleared before finishing.
		startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
		stop_sound = false;
		finish();
	}

	@Override
	protected boolean hideBannerOffline()
	{
		return true;
	}
	
	private int getMelodyId()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to 0 when nothing is stored, which selects gameloop1.
		return prefs.getInt(MELODY, 0);
	}
	
	@Override
	public int getBackgroundSoundID() {
		
		int id = getMelodyId();
		
		int soundID[] = { R.raw.gameloop1, R.raw.gameloop2, R.raw.gameloop3 };
		return soundID[id];
	}
	
	@Override
	protected void onPostSetContentView() {
	   	View bannerLayout = this.findViewById(R.id.layout_advert);
	   	if( bannerLayout != null && !Settings.isAdBlocked( this ) )
	   	{
	   		// Only the height changes, and only when the container exists and ads are not blocked.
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
		// Height in dp, e.g. 1920 px at density 3.0 gives 640 dp.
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
		// Above 720 dp the banner gets 90 dp, below 400 dp it gets 32 dp, otherwise 50 dp; the 640
		// dp example stays at 50 dp, which is 150 px at density 3.0.
		return Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDP, displayMetrics) ); 
	}
}
