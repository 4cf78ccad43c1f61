package ru.seltevo.frkold.driver.atol;

/**
 * Статус принтера, результат запроса.
 */
public class PrinterStatus {
  
  short cashman, number;
  
  public String datetime;
  public boolean isFiscal;
  public boolean isDayOpen;
  public boolean isCashBoxNotOpen;
  public boolean isWeightPaperHave;
  public boolean isCoverOpen;
  public boolean isBatteriesLow;
  public long serial;
  public String modelName;
  /**
   * Only the mode/submode pairs declared in ModePOS can be held here; other pairs have no
   * constant.
   */
  public ModePOS mode;
  public int checkNumber;
  public int dayNumber;
  public long checkSum;
  public short decimalDot;
  public short port;
  long cashTotal, lastX;
  public boolean flPrinterNoPaper, flPrinterNoLink, flPrinterMechError;
}
