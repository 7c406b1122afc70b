package com.rennenia.applib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.rennenia.applib.R;
import com.rennenia.applib.billing.Store;
import com.rennenia.applib.logic.Settings;

/**
 * Base of the start screen. It wires the shop, share, like and other-apps buttons whose ids the
 * screen names, offers the rate-us dialog and, where the screen asks, wants back pressed twice
 * before the app leaves.
 */
public abstract class EasyMainActivity extends ParentActivity implements View.OnClickListener {

	private static final long BACK_PRESS_AGAIN_MILLIS = 2000;
	/** Until when a back press leaves the app. */
	private long leaveDeadline;

	/**
	 * @param appId the app's number in the maker's list; it and the two options after it, which
	 *        this app leaves at 0, are read by nothing here
	 */
	protected void onCreate(Bundle savedInstanceState, int appId, int option1, int option2) {
		super.onCreate( savedInstanceState );
	}

	protected abstract int getShopButtonID();

	protected abstract int getShareButtonID();

	protected abstract int getFacebookLikeButtonID();

	protected abstract int getOtherAppsButtonID();

	@Override
	protected void onPostSetContentView() {
		super.onPostSetContentView();
		findViewById( getShopButtonID() ).setOnClickListener( this );
		findViewById( getShareButtonID() ).setOnClickListener( this );
		findViewById( getFacebookLikeButtonID() ).setOnClickListener( this );
		findViewById( getOtherAppsButtonID() ).setOnClickListener( this );
		if ( Settings.isAdBlocked( this ) )
			adBlockBought();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if ( id == getShopButtonID() )
		{
			if ( Store.buy( Settings.AD_FREE ) )
				adBlockBought();
		}
		else if ( id == getShareButtonID() )
		{
			Intent share = new Intent( Intent.ACTION_SEND ).setType( "text/plain" ).putExtra( Intent.EXTRA_TEXT, getString( R.string.share_text ) );
			startActivity( Intent.createChooser( share, "" ) );
		}
		else
		{
			openPage( id == getFacebookLikeButtonID() ? R.string.like_page : R.string.other_apps_page );
		}
	}

	private void openPage(int addressId) {
		startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( getString( addressId ) ) ) );
	}

	/** The ad-free item is owned: the banner goes. */
	protected void adBlockBought() {
		View banner = findViewById( R.id.layout_advert );
		if ( banner != null )
			banner.setVisibility( View.GONE );
	}

	protected boolean isRateUsAlertEnabled() {
		return !isFinishing();
	}

	/** Asks for a rating; Rate opens the app's store page. */
	protected void rateUs() {
		new AlertDialog.Builder( this ).setMessage( R.string.rate_us ).setNegativeButton( R.string.later, null )
				.setPositiveButton( R.string.rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openPage( R.string.store_page );
					}
				} ).show();
	}

	protected boolean showBackPressAgainMessage() {
		return false;
	}

	@Override
	public void onBackPressed() {
		if ( !showBackPressAgainMessage() || System.currentTimeMillis() < leaveDeadline )
		{
			super.onBackPressed();
		}
		else
		{
			leaveDeadline = System.currentTimeMillis() + BACK_PRESS_AGAIN_MILLIS;
			Toast.makeText( this, R.string.press_back_again, Toast.LENGTH_SHORT ).show();
		}
	}
}
