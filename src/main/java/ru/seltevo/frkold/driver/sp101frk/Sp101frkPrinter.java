/*
 * Serial-port printer wrapper for SP101FRK. Its constructor records the per-byte timeout and trace
 * logger and starts not ready, and _touch answers "?" without touching the port.
 */
package ru.seltevo.frkold.driver.sp101frk;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.utils.BGByteBuffer;
import ru.seltevo.frkold.utils.DeviceSerialPort;
import ru.seltevo.frkold.utils.SerialParameters;

public class Sp101frkPrinter extends DeviceSerialPort {

	private boolean ready;
	private BGByteBuffer bPassword = null;
	private int oneByteTimeout = 100;

	private Logger logTrace;
	
	public Sp101frkPrinter(SerialParameters portParam, int oneByteTimeout, long pass, Logger logTrace) {
		super(portParam);
		this.oneByteTimeout = oneByteTimeout;
		ready = false;
		this.logTrace = logTrace;
	}
 
	public String _touch() {
		return ("?");
	}
}
