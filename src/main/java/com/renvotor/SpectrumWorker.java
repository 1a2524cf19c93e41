package com.renvotor;

final class SpectrumWorker implements Runnable {
  private TunerCanvas owner;

  SpectrumWorker(TunerCanvas owner) {
    this.owner = owner;
  }

  public final void run() {
    /* - run while audio recorded, waiting for data, processing it, displaying it */
    int samples[] = null;
    while (true) {
      try {
        /*** - wait until all samples are loaded */
        int maxSample = -99999;
        int minSample = 99999;
        boolean active = false;
        // Lock order is readyLock, then dataLock. Other code taking both must use the same order.
        synchronized (owner.readyLock) {
          owner.readyLock.wait();

          synchronized (owner.dataLock) {
            // Only the most recent bufferSize bytes are analysed. With 5000 pending bytes and a
            // bufferSize of 4096, reading starts at index 904.
            if (owner.pendingData.length >= owner.bufferSize) {
              /*** - some data is pending, get ready */
              // resize the sample array to the buffer size
              if (samples == null || samples.length != owner.bufferSize / owner.bytesPerSample) {
                samples = new int[owner.bufferSize / owner.bytesPerSample];
              }

              // compute back from the end of the pending data where we are adding
              int startIndex = owner.pendingData.length - owner.bufferSize;
              for (int i = 0; i < samples.length; i++) {
                // a 16-bit sample is its two bytes, little-endian and signed
                int index = startIndex + i * owner.bytesPerSample;
                samples[i] = owner.bytesPerSample == 2
                    ? (owner.pendingData[index + 1] << 8) + TunerCanvas.unsignedByte(owner.pendingData[index])
                    : TunerCanvas.unsignedByte(owner.pendingData[index]);
                if (samples[i] > maxSample) {
                  maxSample = samples[i];
                }
                if (samples[i] < minSample) {
                  minSample = samples[i];
                }
              }
              active = true;
            }
          }
        }
        // Processing happens outside both locks, so incoming data is not blocked during the
        // transform.
        if (active && (!TunerCanvas.isSpectrumShown(owner) || !TunerCanvas.isPlaying(owner))) {
          /*** - process it! */
          owner.processSamples(samples, minSample, maxSample);

          /*** - show it was successful */
          owner.repaint();
        }
      }
      catch (Exception e) {
        // display exception and keep waiting
        owner.setStatus("FFTException: " + e.getMessage());
      }
      catch (Error err) {
        // display error and keep waiting
        owner.setStatus("FFTError: " + err.getMessage());
      }
    }
  }
}
