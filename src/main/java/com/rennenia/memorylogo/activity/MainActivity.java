/*
 * Runs the start screen: each launch raises a counter, and the first launch records its time in
 * preferences. It then may show a one-time rate prompt, and it wires buttons to the mode list,
 * settings, an about dialog and a sound toggle. onResume re-applies the December logo and snow
 * state and refreshes the sound icon, so changes made while the screen was hidden appear on
 * return. The melody index, banner height and about-dialog version text come from preferences,
 * display metrics and package info.
 */
package com.rennenia.memorylogo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.activity.EasyMainActivity;
import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.R;
import com.google.android.gms.ads.AdRequest;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MainActivity extends EasyMainActivity implements IBackgroundSoundActivity {

	private String MELODY = "MELODY_ID";
	/**
	 * Boolean preference read only in December; a missing value counts as true, so the seasonal
	 * look is on unless set to false.
	 */
	private static String WINTER = "WINTER_IS_COMMING";
	
	private View music_button;
	private Typeface font;
	/**
	 * Filled lazily by whichever of getMelodyId or isWinterComming runs first.
	 */
	private SharedPreferences prefs;
	
    /**
     * Epoch milliseconds of the first launch; 0 means not yet recorded.
     */
    public static final String APP_FIRST_ENTER_TIME = "APP_FIRST_ENTER_TIME";
    /**
     * Launch counter, raised by one in every onCreate.
     */
    public static final String APP_OPEN_TIME = "APP_OPEN_TIME";
    /**
     * Once true, the rate prompt is never shown again.
     */
    public static final String RATE_US_SHOWN = "RATE_US_SHOWN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 885, 0, 0);
		setContentView(R.layout.activity_main);
		initViews();
		
		// The counter and first-launch time are written before showRateUs. On the very first
		// launch the elapsed time is therefore about zero and no prompt appears.
		Settings.getPrefs( this ).edit().putInt( APP_OPEN_TIME, Settings.getPrefs( this ).getInt( APP_OPEN_TIME, 0 ) + 1 ).apply();
		if( Settings.getPrefs( this ).getLong( APP_FIRST_ENTER_TIME, 0 ) == 0 )
		{
			Settings.getPrefs( this ).edit().putLong( APP_FIRST_ENTER_TIME, System.currentTimeMillis() ).apply();
		}
		
		showRateUs();
	}
	
	private void showRateUs()
	{
		// shown once, at least 20 hours after the first start
		if( !Settings.isPremiumVersion( this ) )
		{
			// Example: the first launch is stored as T and a later launch comes at T plus 21
			// hours; 21 exceeds 20, so the inner checks run.
			if( Settings.getPrefs( this ).getLong( APP_FIRST_ENTER_TIME, 0 ) != 0 && System.currentTimeMillis() - Settings.getPrefs( this ).getLong( APP_FIRST_ENTER_TIME, 0 ) > TimeUnit.HOURS.toMillis( 20 ) )
			{
				if( Settings.getPrefs( this ).getInt( APP_OPEN_TIME, 0 ) > 0 )
				{
					if( isRateUsAlertEnabled() )
					{
						if( !Settings.getPrefs( this ).getBoolean( RATE_US_SHOWN , false ) )
						{
							rateUs();
							// The flag is written right after rateUs returns, whatever the user
							// does with the prompt.
							Settings.getPrefs( this ).edit().putBoolean( RATE_US_SHOWN, true ).apply();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both run on every resume, not only at creation, so state changed on another screen is
		// shown when the user returns.
		checkChristmas();
		refreshMusicButton();
	}

	@Override
	protected int getShopButtonID() {
		return R.id.main_shop_button;
	}
	
	@Override
	protected int getShareButtonID() {
		return R.id.button_share;
	}

	@Override
	protected int getFacebookLikeButtonID() {
		return R.id.button_facebook;
	}

	@Override
	protected int getOtherAppsButtonID() {
		return R.id.button_ourapps;
	}	
	
	private int getMelodyId()
	{
		if ( prefs == null )
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Default 0 maps to gameloop1.
		return prefs.getInt(MELODY, 0);
	}
	
	@Override
	public int getBackgroundSoundID() {
		
		int id = getMelodyId();
		
		int soundID[] = { R.raw.gameloop1, R.raw.gameloop2, R.raw.gameloop3 };
		// 0 selects gameloop1, 1 selects gameloop2 and 2 selects gameloop3.
		return soundID[id];
	}
	
	private void initViews() {
		
		font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
		// Custom fonts are applied only when the locale string lacks "ru".
		boolean ru = getResources().getConfiguration().locale.toString().contains("ru");

		Button tmp = (Button) findViewById(R.id.button_start);
		tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
				stop_sound = false;
				// This screen finishes here, so ModeSelectionActivity's back handler starts it
				// again explicitly.
				finish();
			}
		});
		if ( !ru )
		{
			tmp.setTypeface(font);
		}
		
		if ( !ru )
		{
			tmp = (Button) findViewById(R.id.button_share);
			tmp.setTypeface(font);
		}
		
		tmp = (Button) findViewById(R.id.button_config);
		tmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
				// Settings opens without finishing, so this screen stays underneath.
				stop_sound = false;
			}
		});
		if ( !ru )
		{
			tmp.setTypeface(font);
		}
		
		
		tmp = (Button) findViewById(R.id.button_about);
		tmp.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAboutUs();
			}
		} );
		if ( !ru )
		{
			tmp.setTypeface(font);
		}
		
		if ( !ru )
		{
			tmp = (Button) findViewById(R.id.button_ourapps);
			tmp.setTypeface(font);
		}
		
		music_button = findViewById(R.id.button_main_sound);
		music_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sound counts as on if either channel is on, and the click sets both channels to
				// the opposite. Example: background on and effects off reads as on, so both end
				// off; a second click turns both on.
				boolean isSoundOn = Settings.isSoundBGOn(getApplicationContext())
						|| Settings.isSoundFXOn(getApplicationContext());
				
				// The current melody id from preferences goes along with the background switch.
				Settings.setSoundBGOn(getApplicationContext(), !isSoundOn, getBackgroundSoundID() );
				Settings.setSoundFXOn(getApplicationContext(), !isSoundOn);
				
				refreshMusicButton();
			}
		});
		
		refreshMusicButton();
	}
	
	private void refreshMusicButton()
	{
		// The icon uses the same either-channel rule as the toggle, so it always matches what a
		// click would switch off.
		boolean isSoundOn = Settings.isSoundBGOn(getApplicationContext())
				|| Settings.isSoundFXOn(getApplicationContext());
		
		if ( isSoundOn )
		{
			music_button.setBackgroundResource( R.drawable.button_music_on_selector );
		}
		else
		{
			music_button.setBackgroundResource( R.drawable.button_music_off_selector );
		}
	}

	@Override
	protected boolean hideBannerOffline()
	{
		return true;
	}

	@Override
	protected void adBlockBought()
	{
		super.adBlockBought();
		// After the ad-block purchase, the shop button is removed from the layout.
		findViewById( R.id.main_shop_button ).setVisibility( View.GONE );
	}

	@Override
	protected boolean showBackPressAgainMessage()
	{
		return true;
	}

	protected void showAboutUs() {
		Dialog dialog = new Dialog( this, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
		// A transparent window, so only the alert layout's own drawing shows over the fullscreen
		// theme.
		dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		   dialog.setContentView(R.layout.alert_aboutus);

		   // apply details
		   try {
		       PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		       // Joins the label string, versionName and the applib_version integer; e.g.
		       // versionName 1.4 and integer 7 give "label 1.4.7". If the package lookup fails,
		       // the text view keeps its layout text.
		       String version = getString( R.string.applib_version_nr ) + " " + pInfo.versionName + "." + getResources().getInteger( R.integer.applib_version );
		       TextView vTv = (TextView)dialog.findViewById(R.id.about_version);
		       vTv.setText(version);
		   }
		   catch (PackageManager.NameNotFoundException e) { e.printStackTrace();}

		   TextView close = (TextView) dialog.findViewById(R.id.about_us_close);
		   close.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		     dialog.dismiss();
		    }
		   });
		   
		   // The contact action prefills a send intent. The body has two blank lines and a dashed
		   // rule, then the app name with version, the OS release and the device model, each on
		   // its own line.
		   dialog.findViewById(R.id.about_email_exa).setOnClickListener(new View.OnClickListener() {
		   
					@Override
					public void onClick(View v) {
						String dash="--------------------------------------------------";
						String app="";
						String v1 = "Version: " + android.os.Build.VERSION.RELEASE;
						String v2 = "Model: "+android.os.Build.MODEL;
				    
				    	app = "App: " + getString( R.string.app_name );
				    	try {
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							app += " v." + pInfo.versionName;
				    	}catch( Exception ep ) { }
				    
				    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
				    	sendIntent.setType("text/html");
				    	sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString( R.string.mail_addr )});
				    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString( R.string.app_name ));
				    	sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n"+dash+"\n"+app+"\n"+v1+"\n"+v2);
				    	// A chooser with an empty title lets the user pick the sending app.
				    	MainActivity.this.startActivity(Intent.createChooser(sendIntent, ""));
				    	return;
					}
				});
		   dialog.show();
	}
	
	private void checkChristmas()
	{
		// Both branches set the logo and the snow visibility, so after December the normal logo
		// returns on the next resume.
		if( isWinterComming() )
		{
			((ImageView)findViewById(R.id.layout_main_logo)).setImageResource( R.drawable.logo_christmas );
			findViewById( R.id.image_snow).setVisibility( View.VISIBLE );
		}
		else
		{
			((ImageView)findViewById(R.id.layout_main_logo)).setImageResource( R.drawable.logo );
			findViewById( R.id.image_snow).setVisibility( View.INVISIBLE );
		}
	}
	
	private boolean isWinterComming()
	{
		// Compared against Calendar.DECEMBER, so the zero-based month numbering needs no offset.
		if( Calendar.getInstance().get( Calendar.MONTH ) != Calendar.DECEMBER ) return false;
		if ( prefs == null )
			prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		return prefs.getBoolean( WINTER, true );
	}
	
	@Override
	protected void onPostSetContentView() {
	   	View bannerLayout = this.findViewById(R.id.layout_advert);
	   	if( bannerLayout != null && !Settings.isAdBlocked( this ) )
	   	{
	   		// The height changes only when the container exists and ads are not blocked, and
	   		// before the parent's step.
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
		// Converts to dp, then picks 90, 50 or 32 dp by the 720/400 bands; e.g. 480 px at density
		// 1.5 gives 320 dp, so 32 dp, which is 48 px.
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
