/*
 * Computes a one-sided magnitude spectrum of integer samples with an in-place radix-2 FFT. Samples
 * are copied into shared static real and imaginary arrays and transformed in bitCount butterfly
 * stages using bit-reversed twiddle indices. The results are then put back in order by bit
 * reversal and scaled into the caller's result array.
 */
package com.renvotor;

public final class Fft {
  /**
   * Reverses the low bitCount bits of value by peeling off its lowest bit each pass, e.g. value 1
   * with bitCount 3 gives 1, then 2, then 4.
   */
  private static int reverseBits(int value, int bitCount) {
    int result = 0;
    int remaining = value;
    for (int i = 1; i <= bitCount; i++) {
      int half = remaining / 2;
      result = result * 2 + remaining - half * 2;
      remaining = half;
    }
    return result;
  }

  private static int log2(int powerOf2) {
    if (powerOf2 == 2) {
      return 1;
    }
    else {
      return 1 + log2(powerOf2 / 2);
    }
  }

  // working arrays, reused between calls of the same size
  private static float[] re = null;
  private static float[] im = null;

  /**
   * Expects n to be a power of two and result to hold at least n/2 floats; the working arrays are
   * static, so every call shares them.
   */
  public static float[] computeMagnitudes(int buffer[], float[] result) {
    int n = buffer.length;
    int bitCount = n == (1 << 14) ? 14 : n == (1 << 13) ? 13 : n == (1 << 12) ? 12 : n == (1 << 11) ? 11 : n == (1 << 10) ? 10 : log2(n);
    int nn = n / 2;
    int ldn = bitCount - 1;

    if (re == null || re.length != n) {
      re = new float[n];
    }
    if (im == null || im.length != n) {
      im = new float[n];
    }

    int ij = 0;

    // move buffer to re[]
    // set imaginary section of FFT to zero
    for (int i = 0; i < n; i++) {
      re[i] = buffer[i];
      im[i] = 0;
    }

    // do the fft
    for (int stage = 1; stage <= bitCount; stage++) {
      while (ij < n) {
        for (int k = 1; k <= nn; k++) {
          int reversed = reverseBits(ij >> ldn, bitCount);
          float trigArg = 2 * (float) Math.PI * reversed / n;
          float cosine = (float) Math.cos(trigArg);
          float sine = (float) Math.sin(trigArg);
          int ijn = ij + nn; // shifted ij
          float tempReal = re[ijn] * cosine + im[ijn] * sine;
          float tempImaginary = im[ijn] * cosine - re[ijn] * sine;
          re[ijn] = re[ij] - tempReal;
          im[ijn] = im[ij] - tempImaginary;
          re[ij] += tempReal;
          im[ij] += tempImaginary;
          ij++;
        }
        ij += nn;
      }
      ij = 0;
      ldn--;
      nn /= 2;
    }

    // put the results back into natural order
    for (int i = 0; i < n; i++) {
      int k;
      if ( (k = reverseBits(i, bitCount)) > i) {
        float tempReal = re[i];
        float tempImaginary = im[i];
        re[i] = re[k];
        im[i] = im[k];
        re[k] = tempReal;
        im[k] = tempImaginary;
      }
    }

    // normalize
    result[0] = (float) Math.sqrt(re[0] * re[0] + im[0] * im[0]) / n;
    int nover2 = n / 2;
    for (int i = 1; i < nover2; i++) {
      result[i] = 2.0F * (float) Math.sqrt(re[i] * re[i] + im[i] * im[i]) / n;
    }
    return result;
  }
}
