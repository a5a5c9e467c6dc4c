/*
 * Plays one radio stream from a single screen. The play/pause control passes a fixed stream URL to
 * RadioManager. Playback status strings posted on the default EventBus come back to onEvent, which
 * swaps the control's icon, hides the loading overlay and starts or stops a spinning station
 * image. A seek bar sets the music-stream volume through RadioManager, and a settings
 * ContentObserver copies volume changes made elsewhere back into the bar. RadioManager is bound in
 * onResume and unbound in onDestroy, while the EventBus subscription lasts only from onStart to
 * onStop.
 */
package com.miderex.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.miderex.radio.player.RadioManager;
import com.miderex.radio.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivityPlay extends AppCompatActivity implements View.OnClickListener {

  @BindView(R.id.name) TextView textViewName;
  /**
   * Both this field and mViewPlayPause resolve R.id.playTrigger. onEvent uses this one to swap the
   * icon, and the delayed timer clicks the other.
   */
  @BindView(R.id.playTrigger) ImageView trigger;

  ImageView mViewRadioStation, mViewPlayPause, mViewFacebook, mViewTwitter, mViewInsta, mViewShare, mViewWhatsapp;
  View mViewProgress;
  RadioManager radioManager;
  String streamURL = "http://stream.radio.example:8044/";

  private ContentObserver settingsContentObserver;
  AudioManager audioManager;
  SeekBar volumeSeekBar;

  RotateAnimation rotate;
  /**
   * Set to true only on the first PLAYING status and never reset in this class. From then on,
   * play/pause clicks no longer show the progress overlay.
   */
  boolean isPlaying = false;
  /**
   * Kept as a field so onDestroy can cancel the delayed auto-click.
   */
  Timer timer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_play);

    mViewRadioStation = findViewById(R.id.img_bg);
    volumeSeekBar = findViewById(R.id.seek_volume_increase);
    mViewFacebook = findViewById(R.id.img_facebook);
    mViewTwitter = findViewById(R.id.img_twitter);
    mViewInsta = findViewById(R.id.img_insta);
    mViewShare = findViewById(R.id.img_share);
    mViewWhatsapp = findViewById(R.id.img_whatsapp);
    mViewPlayPause = findViewById(R.id.playTrigger);
    mViewProgress = findViewById(R.id.layout_progress);
    ButterKnife.bind(this);

    radioManager = RadioManager.with(this);

    // Barra de Volumen
    audioManager = (AudioManager)   getSystemService(AUDIO_SERVICE);
    // The bar's range is the device's own music-stream range, so progress needs no scaling. For
    // example, a maximum of 15 gives steps 0 to 15, passed to setvolume as they are.
    volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

    volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This also fires when SettingsContentObserver sets progress in code with fromUser false,
        // so external volume changes are passed to RadioManager as well.
        radioManager.setvolume(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    mViewFacebook.setOnClickListener(this);
    mViewTwitter.setOnClickListener(this);
    mViewInsta.setOnClickListener(this);
    mViewShare.setOnClickListener(this);
    mViewWhatsapp.setOnClickListener(this);
    mViewPlayPause.setOnClickListener(this);
    textViewName.setOnClickListener(this);

    this.settingsContentObserver = new SettingsContentObserver(new Handler());
    // Registered with descendants for all of Settings.System, so any system setting change
    // refreshes the bar. It is unregistered in onDestroy.
    getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver );


    //Reproducir ni bien carga la pagina
    timer = new Timer();
    // TimerTask runs on the timer's own thread, so the click is posted to the UI thread. The delay
    // is 3 * 1000 ms, three seconds after onCreate.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mViewPlayPause.performClick();
          }
        });
      }
    }, 3 * 1000);

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.img_facebook:
        openWebPage("Facebook", "https://www.facebook.com/exampleradio");
        break;
      case R.id.img_insta:
        openWebPage("Facebook", "https://www.instagram.com/exampleradio/");
        break;
      case R.id.img_twitter:
        openWebPage("Twitter", "https://TWITTER.com/");
        break;

      case R.id.playTrigger:

        // With no stream URL configured, the click does nothing.
        if (TextUtils.isEmpty(streamURL)) return;

        // The overlay stays visible until onEvent receives PLAYING or ERROR.
        if (!isPlaying) mViewProgress.setVisibility(View.VISIBLE);
        if (radioManager == null) radioManager = RadioManager.with(this);
        // The same call toggles playback either way. The outcome arrives later as a status string
        // in onEvent rather than as a return value.
        radioManager.playOrPause(streamURL);
        break;

      case R.id.name:
        Intent intent = new Intent(Intent.ACTION_VIEW);intent.setData(Uri.parse("http://www.radio.example"));
        startActivity(intent);
        break;

      case R.id.img_share:
        // %1$s receives this app's package name, giving a store listing link for the installed
        // app.
        String shareBody = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/*");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Compartir App"));
        break;

      case R.id.img_whatsapp:
        String appNo = "5490000000000";
        // whatsapp() appends a chat domain to this number to build the jid extra.
        whatsapp(this, appNo);
        break;

      default:
        break;
    }
  }

  /**
   * EventBus matches subscribers by parameter type, so every String posted on the default bus
   * while registered arrives here.
   */
  @Subscribe
  public void onEvent(String status) {

    Log.e("onEvent", "Status: " + status);

    switch (status) {

      case "PlaybackStatus_LOADING":
        break;

      case "PlaybackStatus_ERROR":
        Toast.makeText(this, R.string.no_stream, Toast.LENGTH_SHORT).show();
        mViewProgress.setVisibility(View.GONE);
        break;
    }

    // Every status except PLAYING, LOADING included, shows the play icon.
    trigger.setImageResource(status.equals("PlaybackStatus_PLAYING") ? R.drawable.ic_pause: R.drawable.ic_play);

    if (status.equals("PlaybackStatus_PLAYING")) {
      mViewProgress.setVisibility(View.GONE);
      isPlaying = true;
      startRotatingIcon();
    } else {
      // Any status other than PLAYING stops the rotation.
      stopRotatingIcon();
    }
  }

  void startRotatingIcon() {
    // Pivots of 0.5 relative to the view spin the image about its centre. It makes one turn every
    // 5000 ms, repeating until cancelled.
    rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
    rotate.setDuration(5000);
    rotate.setRepeatCount(Animation.INFINITE);
    mViewRadioStation.startAnimation(rotate);
  }

  void stopRotatingIcon() {
    // Creates a throwaway animation when none has started yet, so cancel() is not called on null
    // when the first status is not PLAYING.
    if (rotate == null) rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
    rotate.cancel();
  }

  public void openWebPage(String header, String url) {
    // WebActivity takes the title and address from these two extra keys.
    Intent intent = new Intent(this, WebActivity.class);
    intent.putExtra("KEY_HEADER", header);
    intent.putExtra("KEY_SHOW_URL", url);
    startActivity(intent);
  }

  /**
   * Checks that the package is installed before building an explicit intent. The ACTION_MAIN given
   * to the constructor is replaced by ACTION_SEND. Any launch failure is caught and shown as a
   * toast instead of crashing.
   */
  public static void whatsapp(Activity activity, String appNo) {
    if (Utils.appInstalledOrNot(activity, "com.whatsapp")) {
      Intent share = new Intent(Intent.ACTION_MAIN);
      share.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
      share.setAction(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, "");
      share.putExtra("jid", appNo + "@s.whatsapp.net");
      share.setPackage("com.whatsapp");
      try {
        activity.startActivity(share);
      } catch (Exception e) {
        Toast.makeText(activity, "Error\n" + e.toString(), Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(activity, "Instale Whatsapp por favor", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_facebook:
        openWebPage("Facebook", "https://www.facebook.com/exampleradio");
        return true;

      case R.id.action_instagram:
        openWebPage("Facebook", "https://www.instagram.com/exampleradio/");
        return true;

      case R.id.action_twitter:
        openWebPage("Twitter", "https://TWITTER.com/");
        return true;

      case R.id.action_shareapp:
        String shareBody = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/*");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Compartir App"));
        return true;

      case R.id.action_rate:
        String appPackageName = getPackageName();
        try {
          // The market: scheme opens the store app. When no activity handles it,
          // ActivityNotFoundException leads to the web listing instead.
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        return true;

      default:
        // Unknown items are also reported as handled.
        return true;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Status posts made while the activity is stopped are not delivered here, so the icon updates
    // only on the next post after onStart.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels the pending auto-click if the activity is destroyed within the three-second delay.
    timer.cancel();
    getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
    // Unbind failures are only printed, so destruction continues.
    try {
      radioManager.unbind();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (radioManager == null) radioManager = RadioManager.with(this);
    // Binds on every resume, even though unbind happens only in onDestroy.
    radioManager.bind();
  }

  @Override
  public void onBackPressed(){
    // Blocks the default back behaviour. The positive button ends the process, and the negative
    // button opens the home screen, leaving this activity in the background.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("¿Quieres Salir de La Aplicación?");
    builder.setPositiveButton("Cerrar App", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
      }
    });

    builder.setNegativeButton("Minimizar", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    });

    builder.setIcon(R.drawable.app_icon);
    builder.show();
  }
  /**
   * Refreshes the volume bar from the music stream whenever the observed settings change. It uses
   * its own AudioManager, fetched from the enclosing activity when the observer is constructed.
   */
  public class SettingsContentObserver extends ContentObserver {

    private AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    public SettingsContentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public boolean deliverSelfNotifications() {
      // Returning false means notifications this observer caused itself are not delivered to it.
      return false;
    }

    @Override
    public void onChange(boolean selfChange) {
      // Setting progress here triggers the seek bar listener, which forwards the value to
      // RadioManager.setvolume.
      volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
  }
}
