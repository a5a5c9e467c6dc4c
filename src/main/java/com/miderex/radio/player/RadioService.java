/*
 * Runs one MediaPlayer for the stream and tracks its state in a status string, which every change
 * also posts on EventBus. Taps go through playOrPause, which moves from no status or error to
 * loading. Loading becomes playing in the asynchronous onPrepared callback, and further taps
 * toggle between playing and paused. onError sends any state to error, so the next tap reopens the
 * stream.
 */
package com.miderex.radio.player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays the radio stream with a MediaPlayer and posts each playback status on EventBus as a plain
 * string.
 */
public class RadioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

  public class LocalBinder extends Binder {
    RadioService getService() {
      return RadioService.this;
    }
  }

  private final IBinder binder = new LocalBinder();
  private MediaPlayer player;
  private String status;

  @Override
  public void onCreate() {
    super.onCreate();
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnErrorListener(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    player.release();
    super.onDestroy();
  }

  /**
   * Pauses while playing, resumes when paused, and else (re)opens the stream; a tap while it loads
   * does nothing.
   */
  void playOrPause(String streamUrl) {
    if ("PlaybackStatus_PLAYING".equals(status)) {
      player.pause();
      post("PlaybackStatus_PAUSED");
    } else if ("PlaybackStatus_PAUSED".equals(status)) {
      player.start();
      post("PlaybackStatus_PLAYING");
    } else if (!"PlaybackStatus_LOADING".equals(status)) {
      // Reset returns the player to its idle state, the only state in which setDataSource is
      // accepted, whether the player was never opened or had failed.
      player.reset();
      try {
        player.setDataSource(streamUrl);
        player.prepareAsync();
        post("PlaybackStatus_LOADING");
      } catch (Exception e) {
        post("PlaybackStatus_ERROR");
      }
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
    post("PlaybackStatus_PLAYING");
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    post("PlaybackStatus_ERROR");
    // Returning true marks the error as handled, so the player does not go on to call a completion
    // listener.
    return true;
  }

  private void post(String status) {
    this.status = status;
    EventBus.getDefault().post(status);
  }
}
