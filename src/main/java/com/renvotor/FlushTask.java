/*
 * Runs one Recorder flush through the poll thread's owner; an IOException or Error shows its
 * message as canvas status and stops polling.
 */
package com.renvotor;

import java.io.IOException;

final class FlushTask implements Runnable {
  private PollThread owner;

  FlushTask(PollThread owner) {
    this.owner = owner;
  }

  public final void run() {
    try {
      PollThread.getOwner(owner).flush();
    }
    catch (IOException e) {
      PollThread.getOwner(owner).canvas.setStatus(e.getMessage());
      owner.stop();
    }
    catch (Error err) {
      PollThread.getOwner(owner).canvas.setStatus(err.getMessage());
      owner.stop();
    }
  }
}
