/*
 * Drives the start screen under Robolectric: each test creates activities through the shared
 * base-class helpers, acts on views or the back key, then checks shared preferences, shadow
 * dialogs, toasts, started intents and drawables. Preferences written by one activity are read
 * back through Settings by later ones in the same test, so launch counts, sound switches, melody
 * choice and the winter flag carry across screens. Tests that watch music register a
 * ShadowMediaPlayer create listener before any activity starts, so each player created afterwards
 * lands in a list in creation order.
 */
package com.rennenia.memorylogo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.memorylogo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivityTest extends AppTest {

    /**
     * Returns the resource id the image's drawable was created from, which tells the tests which
     * logo is shown; the view must be an ImageView holding a resource-created drawable, or the
     * cast or the shadow lookup fails.
     */
    static int drawable(android.view.View view) {
        ImageView image = (ImageView) view;
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherOpensTheStartScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent through the package manager, so the assertion checks the
        // manifest's launcher entry rather than a hand-built intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = build(MainActivity.class, launch).get();
        assertTrue(shown(main, R.id.button_start));
        // A first launch stores an open count of 1; the default 0 comes back only if nothing was
        // written.
        assertEquals(1, Settings.getPrefs(main).getInt(MainActivity.APP_OPEN_TIME, 0));
    }

    @Test
    public void countsLaunchesAndOffersRatingOnceTwentyHoursAfterTheFirst() throws Exception {
        MainActivity main = start(MainActivity.class);
        SharedPreferences prefs = Settings.getPrefs(main);
        // The first-launch timestamp must be set by the first start; it is compared at the end to
        // show that later starts leave it as it was.
        long first = prefs.getLong(MainActivity.APP_FIRST_ENTER_TIME, 0);
        assertNotEquals(0, first);
        // At 19 hours after the first launch, the second start must not ask for a rating yet.
        idle(19 * 3600_000L);
        start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // One more hour reaches the 20-hour mark; the third start runs with premium marked owned,
        // and the dialog must still stay away.
        idle(3600_000L);
        owned(Settings.PREMIUM, true);
        start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        owned(Settings.PREMIUM, false);
        // The fourth start, 20 hours in and without premium, is the one that shows the rating
        // dialog.
        main = start(MainActivity.class);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // Accepting the rating must start an ACTION_VIEW activity.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // Clears the recorded dialog so the null check below sees only a dialog the fifth start
        // would show; after one rating, none appears.
        ShadowAlertDialog.reset();
        start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Five starts in this test give an open count of 5.
        assertEquals(5, prefs.getInt(MainActivity.APP_OPEN_TIME, 0));
        assertEquals(first, prefs.getLong(MainActivity.APP_FIRST_ENTER_TIME, 0));
    }

    @Test
    public void opensSettingsAboutAndModeSelection() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.button_config);
        next(main, SettingsActivity.class);
        click(main, R.id.button_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.4.7", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_email_exa).performClick();
        // The email link starts a chooser; the mail intent itself sits in the chooser's
        // EXTRA_INTENT, carrying the support address and a body that begins with the app line.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: Memory Logo v.1.4\nVersion: "));
        // Closing the about dialog dismisses only the dialog; the main screen stays alive until
        // Start opens mode selection and finishes it.
        about.findViewById(R.id.about_us_close).performClick();
        assertFalse(about.isShowing());
        assertFalse(main.isFinishing());
        click(main, R.id.button_start);
        next(main, ModeSelectionActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void soundButtonSwitchesBothChannelsAndItsIcon() {
        MainActivity main = start(MainActivity.class);
        // With effects already off, the first click turns both channels off and the second turns
        // both on, so the button sets both to one value rather than toggling each.
        Settings.setSoundFXOn(main, false);
        click(main, R.id.button_main_sound);
        assertFalse(Settings.isSoundBGOn(main) || Settings.isSoundFXOn(main));
        // The button's background selector follows the state: music_off after switching off,
        // music_on after switching back on.
        assertEquals(R.drawable.button_music_off_selector, shadowOf(main.findViewById(R.id.button_main_sound).getBackground()).getCreatedFromResId());
        click(main, R.id.button_main_sound);
        assertTrue(Settings.isSoundBGOn(main) && Settings.isSoundFXOn(main));
        assertEquals(R.drawable.button_music_on_selector, shadowOf(main.findViewById(R.id.button_main_sound).getBackground()).getCreatedFromResId());
    }

    @Test
    public void shopShareLinksAndBackTwice() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Without ad-free owned, tapping the shop leaves the shop button and the banner visible.
        click(main, R.id.main_shop_button);
        assertTrue(shown(main, R.id.main_shop_button) && shown(main, R.id.layout_advert));
        // Once ad-free counts as owned, the same tap hides both the shop button and the banner.
        owned(Settings.AD_FREE, true);
        click(main, R.id.main_shop_button);
        assertFalse(shown(main, R.id.main_shop_button) || shown(main, R.id.layout_advert));
        click(main, R.id.button_share);
        // Share goes through a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        click(main, R.id.button_facebook);
        // The page buttons open addresses taken from string resources, compared by data string.
        assertEquals(main.getString(R.string.like_page), shadowOf(main).getNextStartedActivity().getDataString());
        click(main, R.id.button_ourapps);
        assertEquals(main.getString(R.string.other_apps_page), shadowOf(main).getNextStartedActivity().getDataString());
        // The first back press only shows the press-back-again toast; the second one finishes the
        // activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void christmasLogoInDecemberWhileWinterIsOn() {
        // Expectations follow the real current month, so the December branch is checked only when
        // the test runs in December and the plain branch otherwise.
        boolean december = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
        int logo = december ? R.drawable.logo_christmas : R.drawable.logo;
        MainActivity main = start(MainActivity.class);
        assertEquals(logo, drawable(main.findViewById(R.id.layout_main_logo)));
        assertEquals(december, shown(main, R.id.image_snow));
        // Snow shows on both the main and the mode selection screens in December only.
        assertEquals(december, shown(start(ModeSelectionActivity.class), R.id.image_snow));
        SettingsActivity settings = start(SettingsActivity.class);
        assertEquals(logo, drawable(settings.findViewById(R.id.imageViewLogo)));
        assertEquals(december, shown(settings, R.id.winter_settings));
        // Writing WINTER_IS_COMMING as false turns the winter look off: a fresh main screen then
        // shows the plain logo and no snow, whatever the month.
        Settings.getPrefs(main).edit().putBoolean("WINTER_IS_COMMING", false).commit();
        main = start(MainActivity.class);
        assertEquals(R.drawable.logo, drawable(main.findViewById(R.id.layout_main_logo)));
        assertFalse(shown(main, R.id.image_snow));
    }

    @Test
    public void musicOfTheChosenMelodyGoesOnAcrossScreensAndStopsWhenTheAppLeaves() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source gets empty media info so the shadow player can prepare without audio; the
        // create listener records players in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Melody id 1 maps to gameloop2, checked on the first player the main screen creates.
        Settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("MELODY_ID", 1).commit();
        ActivityController<MainActivity> main = build(MainActivity.class, null);
        assertEquals(R.raw.gameloop2, shadowOf(players.get(0)).getSourceResId());
        click(main.get(), R.id.button_start);
        // Pausing the main activity on the way to mode selection must neither stop nor replace the
        // player: one player exists and it keeps playing.
        main.pause();
        ActivityController<ModeSelectionActivity> modes = build(ModeSelectionActivity.class, shadowOf(main.get()).getNextStartedActivity());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // Menu item 0 switches background music and item 1 sound effects; turning music back on
        // creates a second player, and pausing the mode screen must stop it.
        Menu menu = new RoboMenu(modes.get());
        modes.get().onCreateOptionsMenu(menu);
        modes.get().onMenuItemSelected(0, menu.getItem(0));
        assertFalse(Settings.isSoundBGOn(modes.get()));
        modes.get().onMenuItemSelected(0, menu.getItem(1));
        assertFalse(Settings.isSoundFXOn(modes.get()));
        modes.get().onMenuItemSelected(0, menu.getItem(0));
        assertEquals(2, players.size());
        modes.pause();
        assertFalse(shadowOf(players.get(1)).isReallyPlaying());
    }

    @Test
    public void bannerIsSizedAndHiddenOfflineOrWhenAdsAreBlocked() throws Exception {
        // The banner height is 50 dp converted to pixels and rounded, for example 100 pixels at
        // density 2.
        MainActivity main = start(MainActivity.class);
        float density = main.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(50 * density), main.findViewById(R.id.layout_advert).getLayoutParams().height);
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the help screen hides its banner; with a connected Wi-Fi network
        // it shows it again.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(shown(start(HelpActivity.class), R.id.layout_advert));
        shadowOf(network).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertTrue(shown(start(HelpActivity.class), R.id.layout_advert));
        // Ad-free ownership hides the banner on the game screen even while online.
        owned(Settings.AD_FREE, true);
        assertFalse(shown(start(GameActivity.class), R.id.layout_advert));
    }
}
