/*
 * Gives a screen a handle on the playback service. bind() starts the service and connects to it,
 * the connection callback stores its local binder, and playOrPause forwards calls through that
 * binder. playOrPause works only after that callback has run, because binder stays null until
 * then.
 */
package com.miderex.radio.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

/**
 * Binds a screen to the {@link RadioService} that plays the stream, and sets the music volume.
 */
public class RadioManager {

  private final Context context;
  private RadioService.LocalBinder binder;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The parameter shadows the field, so the field needs the qualified name. The cast holds
      // only when RadioService is bound in the same process.
      RadioManager.this.binder = (RadioService.LocalBinder) binder;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      binder = null;
    }
  };

  private RadioManager(Context context) {
    this.context = context;
  }

  public static RadioManager with(Context context) {
    return new RadioManager(context);
  }

  public void bind() {
    context.bindService(new Intent(context, RadioService.class), connection, Context.BIND_AUTO_CREATE);
  }

  public void unbind() {
    context.unbindService(connection);
  }

  public void playOrPause(String streamUrl) {
    binder.getService().playOrPause(streamUrl);
  }

  /**
   * Flags of 0 set the music stream volume without showing the system volume panel.
   */
  public void setvolume(int level) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
  }
}
