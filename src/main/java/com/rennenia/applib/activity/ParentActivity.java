package com.rennenia.applib.activity;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Base of every screen. It keeps the background music going across the app's own screens and
 * stops it when the app leaves, puts the banner into layout_advert, asks for interstitials and
 * offers the sound options menu.
 */
public class ParentActivity extends Activity {

	private static final int MENU_MUSIC = 1;
	private static final int MENU_SOUND_FX = 2;
	private static int interstitialCalls;

	/** A screen sets this false just before it opens another of the app's screens, so the music goes on. */
	protected boolean stop_sound = true;

	@Override
	protected void onResume() {
		super.onResume();
		stop_sound = true;
		if ( this instanceof IBackgroundSoundActivity )
			Settings.startSoundBGIfIsON( this, getBackgroundSound() );
	}

	@Override
	protected void onPause() {
		if ( stop_sound )
			Settings.stopSoundBG();
		super.onPause();
	}

	private int getBackgroundSound() {
		return ((IBackgroundSoundActivity) this).getBackgroundSoundID();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onPostSetContentView();
	}

	/**
	 * Fills layout_advert with a banner, or hides it when ads are blocked or, on a screen that asks
	 * for it, when the device is offline.
	 */
	protected void onPostSetContentView() {
		ViewGroup bannerLayout = (ViewGroup) findViewById( R.id.layout_advert );
		if ( bannerLayout == null )
			return;
		if ( Settings.isAdBlocked( this ) || ( hideBannerOffline() && !isOnline() ) )
		{
			bannerLayout.setVisibility( View.GONE );
		}
		else
		{
			AdView banner = new AdView( this );
			bannerLayout.addView( banner );
			banner.loadAd( createAdMobBannerRequest() );
		}
	}

	protected boolean hideBannerOffline() {
		return false;
	}

	private boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE )).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	protected AdRequest createAdMobBannerRequest() {
		return new AdRequest.Builder().build();
	}

	protected AdRequest createAdMobInterstitialRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * Asks for an interstitial on every everyNth call, and shows it once it has loaded.
	 *
	 * @param withLoader shows the loader while the ad loads; false leaves that to the caller
	 * @return true when the listener will hear the outcome; false when ads are blocked or this
	 *         call is not one that asks
	 */
	protected boolean interstitial(int everyNth, final boolean withLoader, final AdListener listener) {
		if ( Settings.isAdBlocked( this ) || ++interstitialCalls % everyNth != 0 )
			return false;
		final InterstitialAd ad = new InterstitialAd( this );
		ad.setAdListener( new AdListener() {
			@Override
			public void onAdLoaded() {
				ad.show();
			}

			@Override
			public void onAdClosed() {
				done().onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				done().onAdFailedToLoad( errorCode );
			}

			@Override
			public void onAdLeftApplication() {
				done().onAdLeftApplication();
			}

			private AdListener done() {
				if ( withLoader )
					hideLoader();
				return listener;
			}
		} );
		if ( withLoader )
			showLoader();
		ad.loadAd( createAdMobInterstitialRequest() );
		return true;
	}

	protected void showLoader() {
	}

	protected void hideLoader() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add( 0, MENU_MUSIC, 0, R.string.music ).setCheckable( true );
		menu.add( 0, MENU_SOUND_FX, 0, R.string.sound_fx ).setCheckable( true );
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem( MENU_MUSIC ).setChecked( Settings.isSoundBGOn( this ) );
		menu.findItem( MENU_SOUND_FX ).setChecked( Settings.isSoundFXOn( this ) );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( item.getItemId() == MENU_MUSIC )
			Settings.setSoundBGOn( this, !Settings.isSoundBGOn( this ), getBackgroundSound() );
		else if ( item.getItemId() == MENU_SOUND_FX )
			Settings.setSoundFXOn( this, !Settings.isSoundFXOn( this ) );
		else
			return super.onOptionsItemSelected( item );
		return true;
	}
}
