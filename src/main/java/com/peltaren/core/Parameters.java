/*
 * Bundles one radio state as public mutable fields with defaults: frequencies, lines, band,
 * levels, mode, memory slot, FFT bytes, PTT and buffer sizes. Copies are made through Java
 * serialization, so arrays such as FFT_DATA are not shared with the copy.
 */
package com.peltaren.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Parameters implements Cloneable, Serializable {
  public int RX_QRG = 55000;
  public int TX_QRG = 55000;
  public int RX_LINE = 0;
  public int TX_LINE = 0;
  public int BAND = 5;
  public int VOLUME = 128;
  public int RF_GAIN = 255;
  public int POWER = 0;
  public int FILTER = 1;
  public int ANTENNA = 27;
  public int AZIMUTH = 0;
  public int AGC = 0;
  public int MIC_LEVEL = 0;
  public int VOX = 0;
  public int VOX_GAIN = 0;
  public int VOX_DELAY = 0;
  public int COMP_LEVEL = 0;
  public int MODE = 2;
  public int MEMORY_POS = 0;
  /**
   * Starts as an empty array rather than null, so its length can be read at once.
   */
  public byte[] FFT_DATA = new byte[0];
  public boolean PTT = false;
  public int PTT_LOCK = 0;
  public int TX_BUF_SIZE = 4;
  public int RX_BUF_SIZE = 8;

  public Parameters() {

  }

  /**
   * Writes this object to an in-memory byte stream and reads it back as a new object graph. On an
   * IOException or ClassNotFoundException it prints the error and returns null, so callers must
   * check for null.
   */
  public Parameters deepClone() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(this);
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      ObjectInputStream ois = new ObjectInputStream(bais);
      return (Parameters)ois.readObject();
    }
    catch (IOException ioe) {
      System.out.println(ioe.getLocalizedMessage());
      ioe.printStackTrace();
      return null;
    }
    catch (ClassNotFoundException cnfe) {
      System.out.println(cnfe.getLocalizedMessage());
      cnfe.printStackTrace();
      return null;
    }
  }
}
