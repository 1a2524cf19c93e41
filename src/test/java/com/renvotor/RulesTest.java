/*
 * Checks two helpers on fixed input. Fft.computeMagnitudes gets a synthetic cosine whose bins are
 * known in advance. XmlNode reads the instruments file from the test classpath, and the test
 * checks its elements and attributes one by one.
 */
package com.renvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

import unnamed.XmlNode;

public class RulesTest {
  @Test
  public void fftPutsASineInItsBinAtItsAmplitudeAndTheMeanInBinZero() {
    int[] buffer = new int[1024];
    for (int i = 0; i < buffer.length; i++) {
      // The input is a mean of 100 plus a cosine of amplitude 50 that makes exactly 37 cycles in
      // 1024 samples, rounded to ints. This puts the mean in bin 0 and the cosine in bin 37.
      buffer[i] = (int) Math.round(100 + 50 * Math.cos(2 * Math.PI * 37 * i / buffer.length));
    }
    float[] magnitudes = Fft.computeMagnitudes(buffer, new float[512]);
    assertEquals(100, magnitudes[0], 0.01);
    assertEquals(50, magnitudes[37], 0.05);
    // Rounding each sample to an integer leaves a little energy in the other bins, which the 0.5
    // tolerance absorbs.
    for (int i = 1; i < magnitudes.length; i++) {
      if (i != 37) {
        assertEquals("bin " + i, 0, magnitudes[i], 0.5);
      }
    }
  }

  @Test
  public void xmlNodeReadsTheShippedInstrumentsPastTheDeclarationAndComment() throws Exception {
    XmlNode root = new XmlNode();
    root.parse(new InputStreamReader(getClass().getResourceAsStream("/instruments.xml")));
    Vector instruments = root.getChildren();
    assertEquals(3, instruments.size());
    XmlNode guitar = (XmlNode) instruments.elementAt(0);
    assertEquals("Guitar", guitar.getAttribute("name"));
    assertEquals("true", guitar.getAttribute("default"));
    assertEquals(6, guitar.getChildren().size());
    XmlNode e2 = (XmlNode) guitar.getChildren().elementAt(0);
    assertEquals("82", e2.getAttribute("frequency"));
    assertEquals(0, e2.getChildren().size());
    XmlNode violin = (XmlNode) instruments.elementAt(2);
    // An attribute that is absent gives null, so only the guitar counts as the default.
    assertNull(violin.getAttribute("default"));
    assertEquals("E5", ((XmlNode) violin.getChildren().elementAt(3)).getAttribute("name"));
  }
}
