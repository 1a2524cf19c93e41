package com.renvotor;

/**
 * One WAV of a sine tone: the canonical 44-byte header, then 8-bit unsigned mono PCM.
 */
final class ToneWavBuilder {
  private byte[] wav;

  ToneWavBuilder(int frequency, int seconds, int sampleRate) {
    // The rate is 0 until a capture rate is known, and stays 0 when the spectrum is unsupported.
    int rate = sampleRate > 0 ? sampleRate : TunerCanvas.sampleRates[0];
    int length = rate * seconds;
    wav = new byte[44 + length];
    putText(0, "RIFF");
    putNumber(4, 36 + length, 4);
    putText(8, "WAVEfmt ");
    putNumber(16, 16, 4);
    putNumber(20, 1, 2); // PCM
    putNumber(22, 1, 2); // mono
    putNumber(24, rate, 4);
    putNumber(28, rate, 4); // bytes per second
    putNumber(32, 1, 2); // bytes per sample
    putNumber(34, 8, 2); // bits per sample
    putText(36, "data");
    putNumber(40, length, 4);
    for (int i = 0; i < length; i++) {
      wav[44 + i] = (byte) (128 + (int) (127 * Math.sin(2 * Math.PI * frequency * i / rate)));
    }
  }

  final byte[] getWavData() {
    return wav;
  }

  private void putText(int at, String text) {
    System.arraycopy(text.getBytes(), 0, wav, at, text.length());
  }

  // little-endian, as WAV holds numbers
  private void putNumber(int at, int value, int bytes) {
    for (int i = 0; i < bytes; i++) {
      wav[at + i] = (byte) (value >> (8 * i));
    }
  }
}
