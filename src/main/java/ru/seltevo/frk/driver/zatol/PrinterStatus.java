/*
 * Holds one snapshot of a device's status as plain mutable fields with no logic: flags, the
 * current ModePOS, identity, counters, a datetime string and hardware fault flags.
 */
package ru.seltevo.frk.driver.zatol;

public class PrinterStatus {
  public boolean isFiscal;
  public boolean isDayOpen;
  public boolean isCashBoxNotOpen;
  public boolean isWeightPaperHave;
  public boolean isCoverOpen;
  public boolean isBatteriesLow;

  /**
   * Null until a caller assigns it, since nothing in this class fills any field.
   */
  public ModePOS mode;

  public long serial;
  public String modelName;

  public int checkNumber;
  public int dayNumber;

  public String datetime;

  public long checkSum;
  public short decimalDot;
  public short port;

  public boolean flPrinterNoPaper;
  public boolean flPrinterNoLink;
  public boolean flPrinterMechError;

  /**
   * These four fields are package-private, so they are visible only inside
   * ru.seltevo.frk.driver.zatol.
   */
  long cashTotal;
  long lastShiftSalesTotal;

  short cashier;
  short hallNumber;
}
