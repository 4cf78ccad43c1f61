package ru.seltevo.frk.driver.atol3;

/**
 * Plain status holder. Fields that are never set keep Java defaults: false, zero or null.
 */
public class PrinterStatus {
	short statusFlags1;
	short  statusFlags2;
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
	long operationCount;
	long documentCount;

	public boolean flPrinterNoPaper;
	public boolean flPrinterNoLink;
	public boolean flPrinterMechError;
	public boolean flCutterError;
	public boolean flRecoverablePrinterError;
}
