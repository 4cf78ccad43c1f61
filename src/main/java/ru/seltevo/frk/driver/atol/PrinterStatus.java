/*
 * Plain holder for the result of a printer status query, with fields and no methods, which other
 * code fills and reads directly; the cashier, hall and totals fields have no access modifier, so
 * only code in this package can reach them.
 */
package ru.seltevo.frk.driver.atol;

import ru.seltevo.frk.driver.zatol.ModePOS;

/**
 * Статус принтера, результат запроса.
 */
public class PrinterStatus {
  
  short cashier, hallNumber;
  
  public String datetime;
  public boolean isFiscal;
  public boolean isDayOpen;
  public boolean isCashBoxNotOpen;
  public boolean isWeightPaperHave;
  public boolean isCoverOpen;
  public boolean isBatteriesLow;
  public long serial;
  public String modelName;
  public ModePOS mode;
  public int checkNumber;
  public int dayNumber;
  public long checkSum;
  public short decimalDot;
  public short port;
  long cashTotal, lastShiftSalesTotal;
  public boolean flPrinterNoPaper, flPrinterNoLink, flPrinterMechError;
}
