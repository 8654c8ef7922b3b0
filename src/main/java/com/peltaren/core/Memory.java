/*
 * Keeps a fixed bank of HSConstant.MAX_MEMORY Parameters slots, each created with both frequency
 * fields zeroed, read and replaced by index.
 */
package com.peltaren.core;

public class Memory {
  int MAX_MEMORY = HSConstant.MAX_MEMORY;

  private Parameters[] memoryBank;

  public Memory() {
    memoryBank = new Parameters[MAX_MEMORY];
    for (int i = 0; i < MAX_MEMORY; i++) {
      memoryBank[i] = new Parameters();
      memoryBank[i].RX_QRG = 0;
      memoryBank[i].TX_QRG = 0;
    }
  }

  /**
   * Returns the stored object itself, so a caller's changes land in the bank.
   */
  public Parameters getParameters(int pos) {
    return memoryBank[pos];
  }
  
  public void setParameters(Parameters parms, int pos) {
    memoryBank[pos] = parms;
  }
}
