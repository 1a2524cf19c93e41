/*
 * Drives the Tuner MIDlet end to end through MicroEmulator's headless launcher. Most tests write a
 * one-second sine WAV for the microphone stub to play as capture, start the MIDlet, and press game
 * actions straight into the canvas. They then read back, as text, what its paint method draws. The
 * speaker stub writes any tone the tuner starts to target/speaker.wav, which playedFrequency
 * measures. Screens and capture results come from other threads, so the checks that depend on them
 * poll through waitFor.
 */
package com.renvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the Tuner MIDlet as MicroEmulator's headless mode starts it, with the microphone and
 * speaker stand-ins of stubs/ on WAV files written here.
 */
public class TunerTest {
  /**
   * The Speaker stub writes each tone here when it starts and deletes the file when it is closed,
   * so whether the file exists tells whether a tone is playing.
   */
  private static final File SPEAKER = new File("target/speaker.wav");
  private Tuner tuner;
  private TunerCanvas canvas;

  @After
  public void exit() {
    // Only a MIDlet that is still current is exited, because two of the tests close the tuner
    // themselves. Clearing both properties makes the next test start with neither one set.
    if (MIDletBridge.getCurrentMIDlet() == tuner) {
      tuner.exit();
    }
    System.clearProperty("capture.file");
    System.clearProperty("supports.recording");
  }

  @Test
  public void startsOnTheDefaultInstrumentAndTheFirstRateTheMicrophoneTakes() throws Exception {
    start(tone("a440.wav", 11025, 8, 440));
    List<String> shown = shown();
    assertTrue(shown.toString(), shown.contains("<Guitar>") && shown.contains("E2"));
    // 82 is the frequency that instruments.xml gives E2, the guitar's first note, as RulesTest
    // checks.
    assertTrue(shown.contains("Target frequency is 82"));
    // sampleRate stays 0 until a capture rate has been accepted. The microphone stub refuses a
    // locator that names another rate than the file's, so this waits for 11025.
    waitFor(() -> canvas.sampleRate == 11025);
    assertTrue(shown().contains("11025hz"));
  }

  @Test
  public void choosingAnInstrumentRestartsItsNotesAndMovesTheWindow() throws Exception {
    // With no capture file, the microphone stub refuses every locator, so these menus are checked
    // without any capture.
    start(null);
    press(Canvas.DOWN, Canvas.RIGHT, Canvas.UP, Canvas.RIGHT);
    List<String> shown = shown();
    assertTrue(shown.toString(), shown.contains("<Violin>") && shown.contains("G3"));
    assertTrue(shown.contains("Target frequency is 196"));
    // 99hz and 296hz are the expected labels at the edges of the spectrum window around 196.
    assertTrue(shown.contains("99hz") && shown.contains("296hz"));
  }

  @Test
  public void choosingANoteMovesTheTargetAndTheWindow() throws Exception {
    start(null);
    press(Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT);
    List<String> shown = shown();
    assertTrue(shown.toString(), shown.contains("<A2>"));
    assertTrue(shown.contains("Target frequency is 110"));
    assertTrue(shown.contains("56hz") && shown.contains("210hz"));
  }

  @Test
  public void liveSpectrumShowsThePeakAndLevelOfAn8BitCapture() throws Exception {
    start(tone("a445.wav", 11025, 8, 445));
    press(Canvas.RIGHT, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT);
    // The tone's amplitude is 1 << 6 = 64, which is half the 8-bit swing of 128 about the
    // midpoint, so the level is expected to read 50%.
    waitFor(() -> shown().contains("445hz") && shown().contains("Signal: 50%"));
  }

  @Test
  public void liveSpectrumAnalysesA16BitCaptureAtItsOwnRate() throws Exception {
    start(tone("a445-16.wav", 48000, 16, 445));
    press(Canvas.RIGHT, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT);
    waitFor(() -> shown().contains("445hz") && shown().contains("Signal: 50%"));
    // This confirms that capture ran at the file's 48000 rather than at some other rate.
    assertEquals(48000, canvas.sampleRate);
  }

  @Test
  public void hearNoteLoopsTheTargetTonePausesTheSpectrumAndFollowsTheNote() throws Exception {
    start(tone("a440.wav", 11025, 8, 440));
    waitFor(() -> canvas.sampleRate == 11025);
    // FIRE here starts the tone. The speaker stub writes its WAV as soon as it starts, so the file
    // can be read at once.
    press(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
    // 82 falling crossings of 128 within 11025 samples means 82 Hz at the rate the canvas captured
    // at.
    assertEquals(82, playedFrequency(11025));
    assertTrue(shown().contains("Paused"));
    press(Canvas.UP, Canvas.RIGHT);
    // Changing the note while the tone plays must rewrite the speaker file, this time at 110 Hz.
    assertEquals(110, playedFrequency(11025));
    press(Canvas.DOWN, Canvas.FIRE);
    // The file is gone only if Speaker.close ran, which shows that the tone's player was closed.
    assertFalse(SPEAKER.exists());
    assertTrue(shown().contains("Hear note"));
  }

  @Test
  public void exitStopsCaptureAndToneAndTheNextStartShowsTheSavedChoice() throws Exception {
    start(tone("a440.wav", 11025, 8, 440));
    press(Canvas.RIGHT, Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
    assertNotSame(tuner, MIDletBridge.getCurrentMIDlet());
    assertFalse(SPEAKER.exists());
    // 1500 ms is longer than PollThread's 1200 ms interval, so a poll could have fired after the
    // exit. The canvas must still draw the exit message.
    Thread.sleep(1500);
    assertTrue(shown().contains("Exiting..."));
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    // A restart of the same MIDlet class must show the instrument and note that were saved at
    // exit.
    canvas = (TunerCanvas) waitForScreen(TunerCanvas.class);
    List<String> shown = shown();
    assertTrue(shown.toString(), shown.contains("<Violin>") && shown.contains("D4"));
  }

  @Test
  public void withoutRecordingTheSpectrumIsUnsupportedAndTheToneStillPlays() throws Exception {
    System.setProperty("supports.recording", "false");
    start(null);
    assertTrue(shown().contains("Unsupported"));
    press(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
    // With recording off, the canvas's rate stays 0, so ToneWavBuilder falls back to
    // sampleRates[0]. playedFrequency checks this in the header.
    assertEquals(82, playedFrequency(TunerCanvas.sampleRates[0]));
  }

  @Test
  public void aCaptureIOErrorShowsTheReasonAndItsExitClosesTheTuner() throws Exception {
    // The file does not exist, so Files.readAllBytes in the microphone stub throws. A form naming
    // the path is expected instead of the canvas.
    System.setProperty("capture.file", "target/missing.wav");
    Headless.main(new String[] {"--appclassloader", "system", "com.renvotor.Tuner"});
    Form form = (Form) waitForScreen(Form.class);
    assertTrue(((StringItem) form.get(0)).getText().contains("IOException: target/missing.wav"));
    // exitCommand is private, so it is read by reflection and sent as if the user had chosen it on
    // the error form. The settings must still be saved afterwards.
    Field exit = Tuner.class.getDeclaredField("exitCommand");
    exit.setAccessible(true);
    tuner.commandAction((Command) exit.get(tuner), form);
    assertNotSame(tuner, MIDletBridge.getCurrentMIDlet());
    assertTrue(new Settings().contains("instrument"));
  }

  // Starts the MIDlet with the microphone on the given WAV (none: no microphone).
  private void start(String captureFile) throws Exception {
    // Without a name, the property stays cleared by exit(), so the microphone stub throws
    // MediaException for any locator.
    if (captureFile != null) {
      System.setProperty("capture.file", captureFile);
    }
    System.setProperty("speaker.file", SPEAKER.getPath());
    Headless.main(new String[] {"--appclassloader", "system", "com.renvotor.Tuner"});
    canvas = (TunerCanvas) waitForScreen(TunerCanvas.class);
  }

  // the started MIDlet's screen, once it is of the given type
  private Displayable waitForScreen(Class<?> type) throws Exception {
    // The current MIDlet is read as soon as Headless.main returns, but its screen may be set
    // later, so only the display is polled.
    tuner = (Tuner) MIDletBridge.getCurrentMIDlet();
    return (Displayable) waitFor(() -> {
      Displayable current = Display.getDisplay(tuner).getCurrent();
      return type.isInstance(current) ? current : null;
    });
  }

  private void press(int... gameActions) {
    for (int action : gameActions) {
      // keyPressed runs on this thread, so the next statement already sees its effect.
      canvas.keyPressed(canvas.getKeyCode(action));
    }
  }

  // what the canvas draws, as text
  private List<String> shown() {
    final List<String> texts = new ArrayList<String>();
    // Only drawString records anything, and the other overridden calls draw nothing. The result is
    // the canvas's text in paint order.
    canvas.paint(new Graphics() {
      public void drawString(String text, int x, int y, int anchor) {
        texts.add(text);
      }

      public Font getFont() {
        return Font.getDefaultFont();
      }

      public void setColor(int red, int green, int blue) {
      }

      public void fillRect(int x, int y, int width, int height) {
      }

      public void drawRect(int x, int y, int width, int height) {
      }

      public void drawLine(int x1, int y1, int x2, int y2) {
      }
    });
    return texts;
  }

  private static Object waitFor(Callable<Object> condition) throws Exception {
    // 200 tries 50 ms apart allow about 10 seconds. Any non-null result other than Boolean.FALSE
    // ends the wait, so a condition may return a boolean or the object it looks for.
    for (int i = 0; i < 200; i++) {
      Object result = condition.call();
      if (result != null && !Boolean.FALSE.equals(result)) {
        return result;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }

  // the frequency of the 8-bit tone on the speaker, by its falling crossings of the midpoint
  private static int playedFrequency(int rate) throws IOException {
    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(SPEAKER.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(rate, wav.getInt(24));
    int crossings = 0;
    // Neighbouring samples from 44 to 43 + rate, one second's worth, are compared in pairs. A sine
    // that starts at 128 crosses it downward once per period, so an 82 Hz tone at 11025 Hz, with
    // periods of about 134.5 samples, gives 82.
    for (int i = 45; i < 44 + rate; i++) {
      if ((wav.get(i - 1) & 0xff) >= 128 && (wav.get(i) & 0xff) < 128) {
        crossings++;
      }
    }
    return crossings;
  }

  // one second of a half-scale sine, mono PCM, 8-bit unsigned or 16-bit signed
  private static String tone(String name, int rate, int bits, int frequency) throws IOException {
    // One second of samples takes 11025 bytes at 8 bits, or 96000 bytes for 48000 Hz at 16 bits.
    byte[] data = new byte[rate * bits / 8];
    for (int i = 0; i < rate; i++) {
      // 1 << (bits - 2) is half of the signed full scale: 64 of 128 at 8 bits, and 16384 of 32768
      // at 16 bits.
      int value = (int) Math.round((1 << (bits - 2)) * Math.sin(2 * Math.PI * frequency * i / rate));
      if (bits == 8) {
        data[i] = (byte) (value + 128);
      }
      else {
        // 16-bit samples are signed little-endian, so the low byte comes first.
        data[2 * i] = (byte) value;
        data[2 * i + 1] = (byte) (value >> 8);
      }
    }
    File file = new File("target", name);
    // The format is signed only at 16 bits and little-endian, matching the bytes above. A length
    // of rate frames makes the stream one second long.
    AudioFormat format = new AudioFormat(rate, bits, 1, bits == 16, false);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, rate),
        AudioFileFormat.Type.WAVE, file);
    return file.getPath();
  }
}
