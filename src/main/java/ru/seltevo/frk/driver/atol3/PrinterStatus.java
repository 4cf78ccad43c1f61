/*
 * Plain holder for a printer's status, counters, identity and fault flags, with no behaviour of
 * its own.
 */
package ru.seltevo.frk.driver.atol3;

public class PrinterStatus {
	/**
	 * These fields and the two long totals have package access, unlike the public fields.
	 */
	short cashier;
	short  hallNumber;
	public String datetime;
	public boolean isFiscal;
	public boolean isDayOpen;
	public boolean isCashBoxNotOpen;
	public boolean isWeightPaperHave;
	public boolean isCoverOpen;
	public boolean isActiveFN;
	public boolean isBatteriesLow;
	public long serial;
	public String modelName;
	public ModePOS mode;
	public int checkNumber;
	public int dayNumber;
	public long checkSum;
	public short decimalDot;
	public short port;
	long cashTotal;
	long lastShiftSalesTotal;

	public boolean flPrinterNoPaper;
	public boolean flPrinterNoLink;
	public boolean flPrinterMechError;
	public boolean flCutterError;
	public boolean flRecoverablePrinterError;
}
