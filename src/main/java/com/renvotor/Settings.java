/*
 * Keeps name/value settings in a Hashtable loaded from the "AudioTuner" record store, one
 * "name=value" record per entry. save writes the table back by deleting and recreating the store.
 * Strings are converted with the platform default encoding in both directions.
 */
package com.renvotor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Settings {
  private Hashtable values;

  public Settings() throws RecordStoreException {
    values = new Hashtable();

    // read properties
    RecordStore r = RecordStore.openRecordStore("AudioTuner", true);
    RecordEnumeration e = r.enumerateRecords(null, null, true);
    while (e.hasNextElement()) {
      byte[] b = e.nextRecord();
      String s = new String(b);
      // E.g. "a=b=c" splits into a, b and c, but the value is cut from the original string, so it
      // stays "b=c".
      String[] strs = split(s, "=");
      // the value is all that follows the first "=", which a record may lack
      if (strs.length > 1) {
        values.put(strs[0], s.substring(strs[0].length() + 1));
      }
    }
    r.closeRecordStore();
  }

  public final boolean contains(String name) {
    return values.containsKey(name);
  }

  /**
   * Returns an empty string for an unknown name, so use contains to tell a missing setting from a
   * stored empty one.
   */
  public final String get(String name) {
    if (values.containsKey(name)) {
      return (String) values.get(name);
    }
    return "";
  }

  public final void put(String name, String value) {
    values.put(name, value);
  }

  public final void save() throws RecordStoreException {
    // Deleting first makes the store hold exactly one record per current key instead of appending
    // to earlier records.
    RecordStore.deleteRecordStore("AudioTuner");
    RecordStore r = RecordStore.openRecordStore("AudioTuner", true);
    Enumeration e = values.keys();
    try {
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        Object value = values.get(key);
        String str = key + "=" + value;
        byte[] b = str.getBytes();
        r.addRecord(b, 0, b.length);
      }
    } finally {
      r.closeRecordStore();
    }
  }
  
  /**
   * Splits s at every occurrence of on and always returns at least one piece; a trailing separator
   * gives an empty last piece.
   */
  private static String[] split(String s, String on) {
    int position;
    int onLength = on.length();
    Vector pieces = new Vector();

    while ((position = s.indexOf(on)) >= 0) {
      pieces.addElement(s.substring(0, position));
      s = s.substring(position + onLength);
    }

    pieces.addElement(s);
    String[] result = new String[pieces.size()];

    if (pieces.size() > 0) {
      for (int j = 0; j < pieces.size(); ++j) {
        result[j] = (String) pieces.elementAt(j);
        System.out.println(result[j]);
      }
      return result;
    }
    else {
      return result;
    }
  }
}
