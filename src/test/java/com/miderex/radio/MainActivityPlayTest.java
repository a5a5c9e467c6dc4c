/*
 * Drives the player screen under Robolectric with the real RadioService bound in. It checks
 * lifecycle cleanup, playback states, volume sync, links, sharing and the exit dialog.
 * ShadowMediaPlayer answers for the network stream, so preparation timing and failures come from
 * what each test registers. Each link check pops the next started intent, so clicks and started()
 * calls must come in matching order.
 */
package com.miderex.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.miderex.radio.player.RadioService;
import java.io.IOException;
import java.time.Duration;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Robolectric stands for the device, and its ShadowMediaPlayer for the radio stream. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPlayTest {

  /**
   * Must equal the stream URL the activity opens, or the media info and exceptions registered
   * under it never apply.
   */
  private static final DataSource STREAM = DataSource.toDataSource("http://stream.radio.example:8044/");

  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);

  /** Hands the real service's binder to bindService, as the device does, and opens the player. */
  private ActivityController<MainActivityPlay> open() {
    // Registering the real service's LocalBinder for this intent makes bindService deliver it to
    // the connection. The manager's cast and playOrPause then reach a live RadioService.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, RadioService.class), new ComponentName(app, RadioService.class),
        Robolectric.setupService(RadioService.class).onBind(null));
    // setup() runs create, start, resume and makes the activity visible, so the views, options
    // menu and bus registration exist before the asserts.
    return Robolectric.buildActivity(MainActivityPlay.class).setup();
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static int icon(ImageView view) {
    // Compares drawables by the resource id they were created from, not by pixels.
    return shadowOf(view.getDrawable()).getCreatedFromResId();
  }

  private Intent started(MainActivityPlay activity) {
    // Pops the next queued intent, so each call consumes one; null means no activity was started.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void opensThePlayerAndLetsGoOfServiceAndBusWhenClosed() {
    ActivityController<MainActivityPlay> controller = open();
    MainActivityPlay activity = controller.get();
    assertSame(activity.findViewById(R.id.playTrigger), activity.trigger);
    assertNotNull(activity.textViewName);
    SeekBar bar = activity.findViewById(R.id.seek_volume_increase);
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
    Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    assertNotNull(actionBar.getMenu().findItem(R.id.action_rate));
    assertTrue(EventBus.getDefault().isRegistered(activity));

    // A full teardown should unbind exactly one connection, unregister from the bus and remove the
    // settings observer that tracks volume.
    controller.pause().stop().destroy();
    assertFalse(EventBus.getDefault().isRegistered(activity));
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
  }

  @Test
  public void playsThreeSecondsAfterOpeningThenTapsPauseAndResume() throws InterruptedException {
    // Sixty seconds of audio with a 500 ms preparation delay, so onPrepared fires only after the
    // looper clock advances 500 ms.
    ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(60000, 500));
    MainActivityPlay activity = open().get();
    // The wall-clock sleep outlasts the three-second start delay. idleFor(0) then runs what was
    // queued without moving the clock, so the player is still loading: spinner shown, play icon.
    Thread.sleep(3500);
    idleFor(0);
    assertEquals(View.VISIBLE, activity.mViewProgress.getVisibility());
    assertEquals(R.drawable.ic_play, icon(activity.trigger));

    // Advancing 500 ms completes preparation, so onPrepared posts PLAYING and the screen shows the
    // pause icon and animates the station image.
    idleFor(500);
    assertEquals(View.GONE, activity.mViewProgress.getVisibility());
    assertEquals(R.drawable.ic_pause, icon(activity.trigger));
    assertNotNull(activity.mViewRadioStation.getAnimation());

    // The first tap takes PLAYING to PAUSED, ending the rotation. The second tap takes PAUSED back
    // to PLAYING without reopening the stream.
    activity.trigger.performClick();
    idleFor(0);
    assertEquals(R.drawable.ic_play, icon(activity.trigger));
    assertTrue(activity.rotate.hasEnded());
    activity.trigger.performClick();
    idleFor(0);
    assertEquals(R.drawable.ic_pause, icon(activity.trigger));
  }

  @Test
  public void aStreamThatCannotOpenToastsNoStream() {
    ShadowMediaPlayer.addException(STREAM, new IOException("unreachable"));
    MainActivityPlay activity = open().get();
    // With no status yet, the tap takes the reopen branch, and setDataSource throws. The catch
    // posts ERROR, so the screen toasts, keeps the play icon and hides the spinner.
    activity.trigger.performClick();
    idleFor(0);
    assertEquals(app.getString(R.string.no_stream), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_play, icon(activity.trigger));
    assertEquals(View.GONE, activity.mViewProgress.getVisibility());
  }

  @Test
  public void theVolumeBarAndTheMusicStreamFollowEachOther() {
    SeekBar bar = open().get().findViewById(R.id.seek_volume_increase);
    // Moving the bar pushes its value to the music stream. The reverse direction runs through the
    // content observer, fed here by a change notice under Settings.System's URI.
    bar.setProgress(3);
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
    idleFor(0);
    assertEquals(5, bar.getProgress());
  }

  @Test
  public void iconsNameAndMenuOpenTheirPages() {
    MainActivityPlay activity = open().get();
    activity.findViewById(R.id.img_facebook).performClick();
    Intent page = started(activity);
    assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("https://www.facebook.com/exampleradio", page.getStringExtra("KEY_SHOW_URL"));

    shadowOf(activity).clickMenuItem(R.id.action_twitter);
    // Building WebActivity from the started intent checks that its extras give the title and the
    // loaded URL.
    WebActivity web = Robolectric.buildActivity(WebActivity.class, started(activity)).setup().get();
    assertEquals("Twitter", web.getTitle().toString());
    WebView view = web.findViewById(R.id.web_view);
    assertEquals("https://TWITTER.com/", shadowOf(view).getLastLoadedUrl());

    activity.textViewName.performClick();
    assertEquals("http://www.radio.example", started(activity).getDataString());

    String link = "https://play.google.com/store/apps/details?id=com.miderex.radio";
    // Sharing goes through a chooser, which wraps the send intent in EXTRA_INTENT and carries the
    // dialog title in EXTRA_TITLE.
    activity.findViewById(R.id.img_share).performClick();
    Intent chooser = started(activity);
    assertEquals("Compartir App", chooser.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(link, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    shadowOf(activity).clickMenuItem(R.id.action_shareapp);
    assertEquals(link, started(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void whatsappSendsOnlyWhenInstalled() {
    MainActivityPlay activity = open().get();
    // With no package info the app counts as absent, so only a toast shows and nothing starts.
    activity.findViewById(R.id.img_whatsapp).performClick();
    assertEquals("Instale Whatsapp por favor", ShadowToast.getTextOfLatestToast());
    assertNull(started(activity));

    PackageInfo whatsapp = new PackageInfo();
    whatsapp.packageName = "com.whatsapp";
    // Once the package manager knows the package, the click sends an intent aimed at it that
    // carries a jid extra.
    shadowOf(app.getPackageManager()).installPackage(whatsapp);
    activity.findViewById(R.id.img_whatsapp).performClick();
    Intent sent = started(activity);
    assertEquals("com.whatsapp", sent.getPackage());
    assertEquals("5490000000000@s.whatsapp.net", sent.getStringExtra("jid"));
  }

  @Test
  public void rateFallsBackToTheStorePageWithoutAMarketApp() {
    String page = "https://play.google.com/store/apps/details?id=com.miderex.radio";
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    // checkActivities(true) makes startActivity throw for intents that nothing resolves. Only the
    // web store page, given a resolving activity here, can start once the first attempt fails.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
    shadowOf(app).checkActivities(true);
    MainActivityPlay activity = open().get();
    shadowOf(activity).clickMenuItem(R.id.action_rate);
    assertEquals(page, started(activity).getDataString());
  }

  @Test
  public void backAsksBeforeLeavingAndMinimizeGoesHome() {
    MainActivityPlay activity = open().get();
    activity.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("¿Quieres Salir de La Aplicación?", shadowOf(dialog).getTitle().toString());
    // The negative button minimizes rather than exits: it starts the home screen.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idleFor(0);
    assertTrue(started(activity).hasCategory(Intent.CATEGORY_HOME));
  }
}
