/*
 * Shows a tuner screen with four selectable rows (instrument, note, tone toggle, exit) above a
 * plot of the spectrum around the chosen note's frequency. The constructor loads instrument
 * definitions from an XML resource into three parallel vectors, sorts them, restores the saved
 * selection from Settings, and starts a SpectrumWorker thread given this canvas. Captured audio
 * arrives through onDataReceived, which stores the latest packet under dataLock and signals
 * readyLock. processSamples copies computed magnitudes into spectrum under spectrumLock, and paint
 * reads them back through drawSpectrum. Key presses change the selection, recompute the target
 * frequency window, and start or stop a generated tone.
 */
package com.renvotor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.XmlNode;

public final class TunerCanvas extends Canvas {

    /**
     * Index-aligned with maxFrequencies and bufferSizes; selectSampleRate uses one option index to
     * read all three tables.
     */
    public static final int[] sampleRates = new int[]{
        8000,
        11025,
        16000,
        22050,
        44100
    };
    /**
     * Each entry is half the sample rate at the same index, using integer division, so 11025 gives
     * 5512.
     */
    private static int[] maxFrequencies = new int[]{4000, 5512, 8000, 11025, 22050};
    private static int[] bufferSizes = new int[]{4096, 8192, 8192, 16384, 32768};
    private Tuner tuner;
    private boolean licensed;
    private boolean spectrumSupported = true;
    private AudioPlayer player = new AudioPlayer();
    private boolean playing = false;
    /**
     * Stays 0 until selectSampleRate runs or onDataReceived reads the rate from the first packet
     * header.
     */
    int sampleRate = 0;
    private int maxFrequency = 0;
    /**
     * Zero tells onDataReceived to derive the format from the first packet it gets.
     */
    int bufferSize = 0;
    int bytesPerSample = 1;
    /**
     * Holds only the most recent packet; a new packet replaces one not yet consumed rather than
     * queueing behind it.
     */
    byte[] pendingData = null;
    private float[] spectrum;
    private int lowBin;
    private int highBin;
    Object dataLock = new Object(); // synchronize on this before reading pendingData
    private Object spectrumLock = new Object(); // synchronize on this before reading spectrum
    Object readyLock = new Object(); // synchronize to tell if there is capture data ready
    private Thread workerThread;
    private Settings settings;
    /**
     * Written from the key, audio and paint paths, and read in paint.
     */
    private volatile String status = "Version 1.3";
    private int instrumentIndex = 0;
    private int noteIndex = 0;
    /**
     * These starting values are replaced by updateTargetFrequency before the canvas is first
     * painted.
     */
    private int targetFrequency = 2000;
    private int lowFrequency = 0;
    private int highFrequency = 4000;
    /**
     * Row 0 is the instrument, 1 the note, 2 the tone toggle and 3 exit; keyPressed keeps it
     * within 0 to 3.
     */
    private int selectedRow = 0;
    /**
     * Kept index-aligned with noteNames (a Vector of note names per instrument) and
     * noteFrequencies (a Hashtable from note name to frequency string per instrument).
     */
    private Vector instrumentNames = new Vector();
    private Vector noteNames = new Vector();
    private Vector noteFrequencies = new Vector();
    /**
     * Percentage of full sample range seen in the last block, set in processSamples.
     */
    private int signalLevel;
    private boolean showSpectrum;
    /**
     * Scratch buffer reused between calls while its length still matches; only processSamples
     * touches it.
     */
    private float magnitudes[] = null;

    /**
     * Sets spectrumSupported to false, which makes paint show "Spectrum Unsupported" instead of
     * the signal details.
     */
    public final void markSpectrumUnsupported(boolean markUnsupported) {
        spectrumSupported = false;
    }

    /**
     * option must be 0 to 4; setting a nonzero bufferSize also makes onDataReceived skip its
     * header parsing.
     */
    public final void selectSampleRate(int option) {
        sampleRate = sampleRates[option];
        maxFrequency = maxFrequencies[option];
        bufferSize = bufferSizes[option];
    }

    /**
     * Selection sort by name that applies each swap to all three parallel vectors so they stay
     * aligned. It also moves instrumentIndex with its entry, so with names [Violin, Guitar] and
     * index 0, the swap at i=0 sets the index to 1, still pointing at Violin.
     */
    private void sortInstruments() {

        // selection sort
        for (int i = 0; i < instrumentNames.size(); ++i) {
            int lowValueIndex = i;
            for (int j = i + 1; j < instrumentNames.size(); ++j) {
                // String.compareTo orders by character code, so uppercase names sort before
                // lowercase ones.
                if (instrumentNames.elementAt(lowValueIndex).toString().compareTo(instrumentNames.elementAt(j).toString()) > 0) {
                    lowValueIndex = j;
                }
            }

            if (lowValueIndex != i) {
                Object t = instrumentNames.elementAt(lowValueIndex);
                instrumentNames.setElementAt(instrumentNames.elementAt(i), lowValueIndex);
                instrumentNames.setElementAt(t, i);
                t = noteNames.elementAt(lowValueIndex);
                noteNames.setElementAt(noteNames.elementAt(i), lowValueIndex);
                noteNames.setElementAt(t, i);
                t = noteFrequencies.elementAt(lowValueIndex);
                noteFrequencies.setElementAt(noteFrequencies.elementAt(i), lowValueIndex);
                noteFrequencies.setElementAt(t, i);

                // Only the two swapped positions can hold the selected instrument, so at most one
                // of these branches changes the index.
                if (instrumentIndex == i) {
                    instrumentIndex = lowValueIndex;
                } else if (instrumentIndex == lowValueIndex) {
                    instrumentIndex = i;
                }
            }
        }
    }

    public TunerCanvas(Tuner tuner, boolean spectrumSupported, boolean licensed) {
        try {
            this.tuner = tuner;
            this.spectrumSupported = spectrumSupported;
            this.licensed = true;
            this.showSpectrum = true;

            // Tried at the jar root first; if both lookups fail, the error from using the stream
            // escapes through the catch below.
            InputStream instrumentDefinition = getClass().getResourceAsStream("/instruments.xml");

            if (instrumentDefinition == null) {
                // fall back to the resource folder path
                instrumentDefinition = getClass().getResourceAsStream("/res/instruments.xml");
            }

            Reader r = new InputStreamReader(instrumentDefinition);

            XmlNode xml = new XmlNode();
            xml.parse(r);

            r.close();
            instrumentDefinition.close();

            // Each child of the root is an instrument, and each of its children is a note carrying
            // name and frequency attributes.
            Enumeration instruments = xml.getChildren().elements();

            while (instruments.hasMoreElements()) {
                XmlNode instrument = (XmlNode) instruments.nextElement();

                Vector notes = new Vector();
                Hashtable frequencies = new Hashtable();

                Enumeration noteDefinitions = instrument.getChildren().elements();

                while (noteDefinitions.hasMoreElements()) {
                    XmlNode note = (XmlNode) noteDefinitions.nextElement();
                    notes.addElement(note.getAttribute("name"));
                    // Frequencies stay strings until updateTargetFrequency parses them. A repeated
                    // note name appears twice in notes but keeps only the last frequency in the
                    // table.
                    frequencies.put(note.getAttribute("name"), note.getAttribute("frequency"));
                }

                instrumentNames.addElement(instrument.getAttribute("name"));
                noteNames.addElement(notes);
                noteFrequencies.addElement(frequencies);
                // If several instruments are marked default, the last one read wins.
                if ("true".equals(instrument.getAttribute("default"))) {
                    instrumentIndex = instrumentNames.size() - 1;
                }
            }

            // Sorting must happen before saved indices are restored, because saveSettings stores
            // positions in the sorted order.
            sortInstruments();

            // If the store cannot be opened, settings stays null and the XML default selection is
            // kept. Saved indices are used without range checks.
            try {
                settings = new Settings();
                if (settings.contains("instrument")) {
                    instrumentIndex = Integer.parseInt(settings.get("instrument"));
                }
                if (settings.contains("note")) {
                    noteIndex = Integer.parseInt(settings.get("note"));
                }
            } catch (RecordStoreFullException e) {
            } catch (RecordStoreNotFoundException e) {
            } catch (RecordStoreException e) {
            }

            // Must run after both indices are final; an out-of-range saved index fails here and is
            // rethrown below.
            updateTargetFrequency();

            // Started last, once the vectors, indices and locks it may use are all set.
            workerThread = new Thread(new SpectrumWorker(this));
            workerThread.start();

        } catch (Throwable err) {
            // rethrowUnchecked lets checked exceptions such as IOException leave the constructor
            // without a throws clause.
            throw rethrowUnchecked(err);
        }
    }

    /**
     * Stores both indices as decimal strings; store failures during save are ignored.
     */
    final void saveSettings() {
        if (settings == null) {
            // the store could not be opened when the canvas was made
            return;
        }
        settings.put("instrument", instrumentIndex + "");
        settings.put("note", noteIndex + "");

        try {
            settings.save();
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Looks up the selected note's name by noteIndex, then that name's frequency string in the
     * instrument's table.
     */
    private void updateTargetFrequency() {
        targetFrequency = Integer.parseInt((String) ((Hashtable) noteFrequencies.elementAt(instrumentIndex)).get(((Vector) noteNames.elementAt(instrumentIndex)).elementAt(noteIndex)));
        // The window stays within an octave either side of the target. For 440 Hz the high edge is
        // min(540, 875)=540 and the low edge is min(430, max(340, 221))=340. For 60 Hz the edges
        // are 115 and 31.
        highFrequency = Math.min(targetFrequency + 100, (targetFrequency << 1) - 5);
        lowFrequency = Math.min(targetFrequency - 10, Math.max(targetFrequency - 100, (targetFrequency / 2) + 1));

        setStatus("Target frequency is " + targetFrequency);

        // Rebuilds the tone at the new pitch if one is already sounding.
        if (playing && targetFrequency > 0) {
            startTone();
        }
    }

    /**
     * Lays out three text rows at the top, a plot area below them, and the status line at the
     * bottom with Exit at its right.
     */
    protected final void paint(Graphics g) {
        try {
            // black screen version
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            // draw commands - instrument, note, 'go', etc
            final int MARGIN_LEFT = 0;
            Font currentFont = g.getFont();

            // The selected row is drawn as black text in angle brackets on a yellow bar; other
            // rows are plain yellow text.
            if (selectedRow == 0) {
                g.setColor(255, 255, 0);
                g.fillRect(0, 0, this.getWidth(), currentFont.getHeight());
                g.setColor(0, 0, 0);
                g.drawString("<" + instrumentNames.elementAt(instrumentIndex) + ">", MARGIN_LEFT, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(255, 255, 0);
                g.drawString((String) instrumentNames.elementAt(instrumentIndex), MARGIN_LEFT, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (selectedRow == 1) {
                g.setColor(255, 255, 0);
                g.fillRect(0, currentFont.getHeight(), this.getWidth(), currentFont.getHeight());
                g.setColor(0, 0, 0);
                g.drawString("<" + ((Vector) noteNames.elementAt(instrumentIndex)).elementAt(noteIndex) + ">", MARGIN_LEFT, currentFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(255, 255, 0);
                g.drawString((String) ((Vector) noteNames.elementAt(instrumentIndex)).elementAt(noteIndex), MARGIN_LEFT, currentFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            String tone = playing ? "Stop playing note" : "Hear note";
            if (selectedRow == 2) {
                g.setColor(255, 255, 0);
                g.fillRect(0, currentFont.getHeight() * 2, this.getWidth(), currentFont.getHeight());
                g.setColor(0, 0, 0);
                g.drawString(tone, MARGIN_LEFT, currentFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(255, 255, 0);
                g.drawString(tone, MARGIN_LEFT, currentFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
            }

            // exit command
            if (selectedRow == 3) {
                g.setColor(255, 0, 0);
                // Exit is right-aligned by subtracting its measured width from the screen width.
                g.fillRect(this.getWidth() - currentFont.charsWidth("Exit".toCharArray(), 0, 4), this.getHeight() - currentFont.getHeight(), this.getWidth(), currentFont.getHeight());
                g.setColor(0, 0, 0);
                g.drawString("Exit", this.getWidth() - currentFont.charsWidth("Exit".toCharArray(), 0, 4), this.getHeight() - currentFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(255, 0, 0);
                g.drawString("Exit", this.getWidth() - currentFont.charsWidth("Exit".toCharArray(), 0, 4), this.getHeight() - currentFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            // background grid
            int top = 3 * currentFont.getHeight();
            // Four font rows are reserved: three header rows above the plot and the status row
            // below it.
            int height = getHeight() - 4 * currentFont.getHeight();

            g.setColor(128, 128, 128);
            g.drawRect(0, top, this.getWidth(), height);

            drawSpectrum(g, top, height);

            // target frequency line
            g.setColor(0, 255, 0);
            // Maps frequency to x linearly across the window. With width 240 and a 340–540 window,
            // 440 Hz gives (100*240)/200=120, the centre.
            int targetPos = ((targetFrequency - lowFrequency) * getWidth()) / (highFrequency - lowFrequency);
            g.drawLine(targetPos, top, targetPos, top + height);
            g.drawString(targetFrequency + "hz", targetPos + 5, getHeight() - 2 * currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawString("Target", targetPos + 5, getHeight() - 3 * currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);

            // x axis information : frequency range
            g.setColor(128, 128, 128);
            g.drawString(lowFrequency + "hz", 0, getHeight() - 2 * currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawString(highFrequency + "hz", getWidth(), getHeight() - 2 * currentFont.getHeight(), Graphics.RIGHT | Graphics.TOP);

            // information on incoming audio data
            if (spectrumSupported) {
                g.setColor(192, 192, 192);
                g.drawString("Signal: " + signalLevel + "%", getWidth(), top + currentFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
                // Format details are shown only while no signal is measured.
                if (signalLevel == 0) {
                    g.drawString(sampleRate + "hz", getWidth(), top + 2 * currentFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
                    // Bytes per sample times 8, so 2 shows "16bits".
                    g.drawString((bytesPerSample << 3) + "bits", getWidth(), top + 3 * currentFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
                }

                // While a tone plays, the plot is labelled as paused.
                if (showSpectrum && playing) {
                    g.drawString("Spectrum", MARGIN_LEFT, top + currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
                    g.drawString("Paused", MARGIN_LEFT, top + 2 * currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
                }

            } else {
                g.setColor(192, 192, 192);
                g.drawString("Spectrum", MARGIN_LEFT, top + currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
                g.drawString("Unsupported", MARGIN_LEFT, top + 2 * currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            }

            g.setColor(255, 255, 0);
            g.drawString(status, MARGIN_LEFT, getHeight() - currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);

            if (!licensed) {
                g.setColor(192, 192, 192);
                g.drawString("Trial Version", getWidth(), top, Graphics.RIGHT | Graphics.TOP);
            }

        } catch (Exception e) {
            status = "paintException: " + e;
            g.setColor(255, 255, 0);
            g.drawString(status, 0, 0, Graphics.LEFT | Graphics.TOP);
        } catch (Error e) {
            status = "paintError: " + e;
            g.setColor(255, 255, 0);
            g.drawString(status, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Treats spectrum bins as linear from 0 to maxFrequency. With 2048 bins and maxFrequency 4000,
     * a 340–540 window covers bins 174 to 276.
     */
    private void drawSpectrum(Graphics g, int top, int height) {
        synchronized (spectrumLock) {
            if (spectrum == null) {
                return;
            }

            g.setColor(255, 0, 0);

            // basically just try to 'guess' at the highest point on the diagram
            final int MARGIN_LEFT = 0;
            lowBin = (lowFrequency * spectrum.length) / maxFrequency;
            highBin = (highFrequency * spectrum.length) / maxFrequency;
            // Clamped because the high window edge can exceed maxFrequency.
            if (highBin > spectrum.length) {
                highBin = spectrum.length;
            }

            int width = highBin - lowBin;
            float max = 0.0F;
            int maxIndex = 0;

            for (int i = lowBin; i < highBin; i++) {
                if (spectrum[i] > max) {
                    max = spectrum[i];
                    maxIndex = i;
                }
            }

            // With no meaningful peak in the window, it sets the status and leaves the plot empty.
            if (max < 0.0001) {
                status = "Waiting for signal...";
                return;
            }

            // x1 y1 is a starting point
            int x1 = MARGIN_LEFT, y1 = top + height;

            // Bins per pixel; it is 0 when the window has fewer bins than the screen has pixels,
            // so only pixels on the exact peak bin are labelled.
            int peakWidth = width / this.getWidth();
            for (int i = MARGIN_LEFT; i < this.getWidth(); i++) {
                // Picks a bin for each pixel. For 102 bins over 240 pixels, pixel 120 reads bin
                // 174+51=225.
                int ndx = lowBin + (i * width / this.getWidth());
                // Scaled so the window's peak reaches the top of the plot area.
                int x2 = i, y2 = (int) (top + height - spectrum[ndx] * height / max);
                g.drawLine(x1, y1, x2, y2);

                // y2 will be the amplitude based in the screen display size
                x1 = x2;
                y1 = y2;

                if (Math.abs(maxIndex - ndx) <= peakWidth) {
                    // Turns the peak bin back into hertz; bin 225 of 2048 at 4000 gives 439.
                    int realFreq = (maxIndex * maxFrequency) / spectrum.length;
                    g.setColor(255, 128, 128);
                    g.drawString(realFreq + "hz", i, y2, Graphics.LEFT | Graphics.TOP);
                    g.setColor(255, 0, 0);
                }
            }
        }
    }

    /**
     * min and max are the extremes of the raw samples in this block and only feed the signal
     * level.
     */
    final void processSamples(int[] channelReadings, int min, int max) {
        {
            // reallocate spectrum buffers as necessary
            if (magnitudes == null || magnitudes.length != channelReadings.length / 2) {
                // Half as many magnitudes as readings; the buffer is reallocated only when the
                // block length changes.
                magnitudes = new float[channelReadings.length / 2];
            }

            // Computed outside spectrumLock so paint is not blocked; only the copy below holds the
            // lock.
            Fft.computeMagnitudes(channelReadings, magnitudes);

            synchronized (spectrumLock) {
                if (spectrum == null || spectrum.length != magnitudes.length) {
                    spectrum = new float[magnitudes.length];
                }
                System.arraycopy(magnitudes, 0, spectrum, 0, magnitudes.length);

                // depending on sample size
                if (bytesPerSample == 1) {
                    // 8-bit samples span 256 values, so min 64 and max 192 give 50%.
                    signalLevel = ((max - min) * 100) / 256;
                } else {
                    // 16-bit samples are measured against a 65536-value range.
                    signalLevel = ((max - min) * 100) / ((1 << 8) << 8);
                }
            }
        }
    }

    /**
     * Maps a signed byte to 0–255, for example -1 to 255.
     */
    public static int unsignedByte(byte b) {
        if (b >= 0) {
            return b;
        } else {
            return b + 256; // b will be a negative value
        }
    }

    public final void onDataReceived(byte[] data) {
        if (data != null) {
            synchronized (dataLock) {
                // get bytes per sample, sampling rate, and maxfrequency on the first call
                if (bufferSize == 0) {
                    // Reads the standard WAV header: bits per sample at byte 34 and the sample
                    // rate as little-endian bytes 24 and 25.
                    bytesPerSample = data[34] == 16 ? 2 : 1;
                    sampleRate = (unsignedByte(data[25]) << 8) + unsignedByte(data[24]);
                    maxFrequency = sampleRate / 2; // Nyquist frequency

                    // find a power of two for the buffer that covers the number of samples we need
                    bufferSize = 1 << 8;
                    // Aims for about 1.2 seconds of samples. At 8000 Hz the target is 9400, and
                    // doubling from 256 stops at 8192 because 16384 is not below 9400.
                    int desiredSamplesPerBuffer = (int) (1.2 * sampleRate) - 200;
                    while (bufferSize << 1 < desiredSamplesPerBuffer) {
                        bufferSize <<= 1;
                    }

                    // multiply by bytes per sample
                    bufferSize = bufferSize * bytesPerSample;
                }

                pendingData = data;
            }

            // Wakes one thread waiting on readyLock; the data is stored first, so the waiter finds
            // it.
            synchronized (readyLock) {
                readyLock.notify();
            }

            setStatus("Received " + data.length + " bytes");
        } else {
            setStatus("Empty data packet received");
        }
    }

    /**
     * repaint only queues a redraw, so callers on any thread return at once.
     */
    public final void setStatus(final String status) {
        synchronized (status) {
            this.status = status;
        }
        repaint();
    }

    protected final void keyPressed(int keyCode) {
        try {
            int gameAction = getGameAction(keyCode);
            // next row
            if (gameAction == DOWN && selectedRow != 3) {
                selectedRow++;
                repaint();
            }
            // previous row
            if (gameAction == UP && selectedRow != 0) {
                selectedRow--;
                repaint();
            }
            // next item in selected column
            if (gameAction == RIGHT) {
                if (selectedRow == 0) {
                    if (instrumentIndex < instrumentNames.size() - 1) {
                        instrumentIndex++;
                        // The note resets to 0 because instruments can have different numbers of
                        // notes.
                        noteIndex = 0;
                        updateTargetFrequency();
                        repaint();
                    }
                } else if (selectedRow == 1) {
                    if (noteIndex < ((Vector) noteNames.elementAt(instrumentIndex)).size() - 1) {
                        noteIndex++;
                        updateTargetFrequency();
                        repaint();
                    }
                }
            }
            // previous item in selected column
            if (gameAction == LEFT) {
                if (selectedRow == 0) {
                    if (instrumentIndex > 0) {
                        instrumentIndex--;
                        noteIndex = 0;
                        updateTargetFrequency();
                        repaint();
                    }
                } else if (selectedRow == 1) {
                    if (noteIndex > 0) {
                        noteIndex--;
                        updateTargetFrequency();
                        repaint();
                    }
                }
            }
            if (selectedRow == 3 && gameAction == FIRE) {
                setStatus("Exiting...");
                // Exit is handled by the owning Tuner.
                tuner.exit();
            }
            if (selectedRow == 2 && gameAction == FIRE) {
                // Fire on row 2 toggles the tone; a tone starts only for a positive target
                // frequency.
                if (playing) {
                    playing = false;
                    player.stop();
                } else if (targetFrequency > 0) {
                    playing = true;
                    startTone();
                }
            }
        } catch (OutOfMemoryError e) {
            // Building a tone for a high frequency or sample rate can run out of memory; the
            // failure is reported in the status line.
            setStatus("Insufficient memory to play " + targetFrequency + "hz");
        } catch (Error e) {
            setStatus(e.getMessage());
        }
    }

    /**
     * Does nothing audible unless playing is set; callers set the flag before calling.
     */
    private void startTone() {
        try {
            // first: stop the player, if needed
            if (playing) {
                // The old tone is stopped first so two tones never overlap.
                player.stop();

                // Built with the current sampleRate, so the tone follows the capture format once
                // it is known.
                byte[] toneWav = new ToneWavBuilder(targetFrequency, 1, sampleRate).getWavData();
                player.play(toneWav);

                setStatus("Playing " + targetFrequency + "hz");
            } else {
                repaint();
            }
        } catch (IOException e) {
            setStatus("Failed to play " + targetFrequency + "hz: " + e.getMessage());
        } catch (MediaException e) {
            setStatus("Failed to play " + targetFrequency + "hz: " + e.getMessage());
        } catch (Error e) {
            setStatus("Err: " + e.getMessage());
        }
    }

    public final boolean isSpectrumSupported() {
        return spectrumSupported;
    }

    /**
     * Stops playback only when a tone is marked as playing; the playing flag is left unchanged.
     */
    public final void stopTone() {
        if (playing) {
            player.stop();
        }
    }

    /**
     * Package-level accessor that reads a canvas's showSpectrum flag.
     */
    static boolean isSpectrumShown(TunerCanvas canvas) {
        return canvas.showSpectrum;
    }

    /**
     * Package-level accessor that reads a canvas's playing flag.
     */
    static boolean isPlaying(TunerCanvas canvas) {
        return canvas.playing;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original throwable propagates
        // unchanged. The declared return type lets callers write "throw rethrowUnchecked(err)",
        // even though the method never returns.
        throw (T) thrown;
    }
}
