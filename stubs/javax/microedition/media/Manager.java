/*
 * Stand-in for the device's microphone and speaker, loaded in place of MicroEmulator's Manager,
 * which gives no player for any locator. The microphone plays the WAV file named by the system
 * property "capture.file" (canonical 44-byte header) in real time, looping; the speaker writes
 * the WAV it is given to the file named by "speaker.file" while it plays.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.media.control.RecordControl;

public final class Manager {
  public static Player createPlayer(String locator) throws IOException, MediaException {
    String file = System.getProperty("capture.file");
    if (file == null || !locator.startsWith("capture://audio")) {
      throw new MediaException("No microphone for " + locator);
    }
    return new Microphone(Files.readAllBytes(Paths.get(file)), locator);
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
    if (!type.equals("audio/x-wav") && !type.equals("audio/wav")) {
      throw new MediaException("Unsupported type " + type);
    }
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for (int n; (n = stream.read(chunk)) > 0; ) {
      wav.write(chunk, 0, n);
    }
    return new Speaker(wav.toByteArray());
  }

  private static final class Microphone implements Player, RecordControl, Runnable {
    private final byte[] wav;
    private final ByteBuffer header;
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private OutputStream stream;
    private volatile boolean started;
    private volatile boolean recording;

    Microphone(byte[] wav, String locator) throws MediaException {
      this.wav = wav;
      header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
      // a locator naming another rate, sample size or channel count than the file's is refused
      check(locator, "rate", header.getInt(24));
      check(locator, "bits", header.getShort(34));
      check(locator, "channels", header.getShort(22));
    }

    private static void check(String locator, String name, int value) throws MediaException {
      int at = locator.indexOf(name + "=");
      if (at >= 0 && !locator.substring(at).split("[=&]")[1].equals(String.valueOf(value))) {
        throw new MediaException("Cannot capture " + locator);
      }
    }

    public void realize() {
    }

    /**
     * This stub returns the microphone itself for any control name, unlike JSR-135, where a
     * control the player lacks gives null.
     */
    public Control getControl(String name) {
      return this;
    }

    /**
     * This stub ignores the count, unlike JSR-135, where -1 loops indefinitely. The microphone
     * repeats its file anyway, because run reads it modulo its length.
     */
    public void setLoopCount(int count) {
    }

    public void start() {
      if (!started) {
        started = true;
        new Thread(this).start();
      }
    }

    public void close() {
      started = false;
      recording = false;
    }

    public void setRecordStream(OutputStream stream) {
      this.stream = stream;
    }

    public void startRecord() {
      recording = true;
    }

    public void stopRecord() {
      recording = false;
    }

    public void commit() throws IOException {
      synchronized (recorded) {
        recording = false;
        byte[] data = recorded.toByteArray();
        recorded.reset();
        ByteBuffer out = ByteBuffer.wrap(Arrays.copyOf(wav, 44)).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(4, 36 + data.length).putInt(40, data.length);
        stream.write(out.array());
        stream.write(data);
      }
    }

    // delivers the file's sample bytes in real time, whole frames at a time
    public void run() {
      long begin = System.currentTimeMillis();
      long delivered = 0;
      int frame = header.getShort(32);
      int bytesPerSecond = header.getInt(28);
      int length = wav.length - 44;
      while (started) {
        long due = (System.currentTimeMillis() - begin) * bytesPerSecond / 1000 / frame * frame;
        synchronized (recorded) {
          for (; delivered < due; delivered++) {
            if (recording) {
              recorded.write(wav[44 + (int) (delivered % length)]);
            }
          }
        }
        try {
          Thread.sleep(20);
        }
        catch (InterruptedException e) {
        }
      }
    }
  }

  private static final class Speaker implements Player {
    private final byte[] wav;
    private final String file = System.getProperty("speaker.file");

    Speaker(byte[] wav) {
      this.wav = wav;
    }

    public void realize() {
    }

    public Control getControl(String name) {
      return null;
    }

    /**
     * This stub ignores the count, so a looping tone is written to the file once rather than
     * repeated as JSR-135 would.
     */
    public void setLoopCount(int count) {
    }

    // with no "speaker.file" the sound goes nowhere
    public void start() throws MediaException {
      try {
        if (file != null) {
          Files.write(Paths.get(file), wav);
        }
      }
      catch (IOException e) {
        throw new MediaException(e.getMessage());
      }
    }

    public void close() {
      if (file != null) {
        new File(file).delete();
      }
    }
  }
}
