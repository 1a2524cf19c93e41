package com.renvotor;

/**
 * Polls the recorder on a thread of its own: until stopped, it waits one interval and hands a
 * FlushTask to the display.
 */
final class PollThread implements Runnable {
  // onDataReceived sizes a packet at 1.2 x sampleRate samples, so at every rate one packet holds
  // bufferSize bytes.
  private static final int INTERVAL = 1200;
  private Recorder owner;
  private volatile boolean running;

  PollThread(Recorder owner) {
    this.owner = owner;
  }

  static Recorder getOwner(PollThread thread) {
    return thread.owner;
  }

  final void start() {
    running = true;
    new Thread(this).start();
  }

  final void stop() {
    running = false;
  }

  public final void run() {
    while (running) {
      try {
        Thread.sleep(INTERVAL);
      }
      catch (InterruptedException e) {
      }
      if (running) {
        owner.display.callSerially(new FlushTask(this));
      }
    }
  }
}
