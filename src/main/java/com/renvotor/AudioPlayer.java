/*
 * Plays an in-memory WAV clip on endless repeat until stopped; play and stop synchronize on the
 * instance, so stop never nulls a player mid-setup.
 */
package com.renvotor;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class AudioPlayer {
  private Player player;

  public final synchronized void play(byte[] bytes) throws IOException, MediaException {
    try {
      // A rejected "audio/x-wav" type is retried as "audio/wav"; a second MediaException
      // propagates to the caller.
      player = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/x-wav");
    }
    catch (MediaException e) {
      player = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/wav");
    }
    
    player.setLoopCount(-1);
    player.start();
  }

  public final synchronized void stop() {
    if (player != null) {
      player.close();

      try {
        Thread.sleep(200);
      }
      catch (InterruptedException e) {
      }

      player = null;
    }
  }
}
