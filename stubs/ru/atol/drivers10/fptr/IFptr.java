// Stand-in for the vendor's Java binding of the libfptr10 fiscal printer driver (shipped with the vendor's driver install, served
// by no package registry). Only the members ru.seltevo.frk.driver.atollibfptr.Driver calls; the implementation is Fptr (stubs/).
package ru.atol.drivers10.fptr;

import java.util.Date;

public interface IFptr
{
	String version();

	void destroy();

	int setSingleSetting(String key, String value);

	int applySingleSettings();

	String getSettings();

	int errorCode();

	String errorDescription();

	void setParam(int param, long value);

	void setParam(int param, double value);

	void setParam(int param, boolean value);

	void setParam(int param, String value);

	void setParam(int param, byte[] value);

	long getParamInt(int param);

	double getParamDouble(int param);

	boolean getParamBool(int param);

	String getParamString(int param);

	Date getParamDateTime(int param);

	byte[] getParamByteArray(int param);

	int open();

	int close();

	int operatorLogin();

	int openShift();

	int openReceipt();

	int registration();

	int payment();

	int closeReceipt();

	int cancelReceipt();

	int checkDocumentClosed();

	int printText();

	int cut();

	int beep();

	int report();

	int queryData();

	int runCommand();

	int continuePrint();
}
