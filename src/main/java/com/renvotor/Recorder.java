/*
 * Captures audio through an MMAPI player whose RecordControl writes into a byte buffer. flush
 * drains that buffer to the canvas and restarts recording, and stop halts the poll worker before
 * ending recording.
 */
package com.renvotor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class Recorder {
  Player player;
  TunerCanvas canvas;
  Display display;
  private RecordControl recordControl;
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private boolean recording;
  PollThread worker;

  public Recorder(TunerCanvas canvas, Display display, boolean recording) {
    this.canvas = canvas;
    this.display = display;
    this.recording = true;
  }

  /**
   * Any earlier player is closed first; the record stream must be set before startRecord is
   * called.
   */
  final void start(String url) throws IOException, MediaException {
    if (player != null) {
      player.close();
    }
    player = Manager.createPlayer(url);
    player.realize();
    recordControl = (RecordControl)player.getControl("RecordControl");
    recordControl.setRecordStream(buffer);
    recordControl.startRecord();
    player.start();
  }

  public final synchronized void stop() {
    // Stopping the worker first keeps later flushes from restarting recording after the player is
    // closed.
    worker.stop();

    recordControl.stopRecord();

    player.close();
  }

  final synchronized void flush() throws IOException {
    // commit finalizes what has been recorded into buffer, after which the stream has to be set
    // again before recording resumes, hence the restart below.
    if (recording) {
      // sync stream
      recordControl.commit();
    }
    byte data[] = null;
    synchronized (buffer) {
      // grab the data out of the buffer
      data = buffer.toByteArray();
      buffer.reset();
    }

    if (recording) {
      // reset stream
      recordControl.setRecordStream(buffer);
      recordControl.startRecord();
    }

    // process
    canvas.onDataReceived(data);
  }

}
