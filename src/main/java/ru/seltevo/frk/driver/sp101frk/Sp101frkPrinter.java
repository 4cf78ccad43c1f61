/*
 * Wraps the printer as a DeviceSerialPort built on the caller's SerialParameters. It keeps the
 * given timeout and logger. Driver.touchDriver calls _touch, which returns the fixed answer "?".
 */
package ru.seltevo.frk.driver.sp101frk;

import org.apache.log4j.Logger;

import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.DeviceSerialPort;
import ru.seltevo.frk.utils.SerialParameters;

public class Sp101frkPrinter extends DeviceSerialPort {

	private boolean connected;
	private BGByteBuffer buffer = null;

	private int timeout = 100;
	private Logger log;

	public Sp101frkPrinter(SerialParameters serialParameters, int timeout, long defflags, Logger log) {
		super(serialParameters);

		this.timeout = timeout;
		this.connected = false;
		this.log = log;
	}

	public String _touch() {
		return "?";
	}

}
