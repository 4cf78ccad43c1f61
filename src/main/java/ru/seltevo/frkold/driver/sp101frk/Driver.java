/*
 * Serial-port driver for the SP101FRK cash printer. setConfig takes the port name and baud rate
 * from a string map and fixes the other line settings to 8 data bits, 1 stop bit, and zero for
 * flow control and parity. touchDriver scans the system's serial ports and logs one probe line per
 * open port and baud rate through a Sp101frkPrinter. Every cash-register command throws
 * NotImplementedException, and getStatus reports the configured port and baud rate.
 */
package ru.seltevo.frkold.driver.sp101frk;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.driver.ICashCheckDriver;
import ru.seltevo.frkold.server.NotImplementedException;
import ru.seltevo.frkold.server.PrinterConnectException;
import ru.seltevo.frkold.utils.SerialParameters;

public class Driver implements ICashCheckDriver {

	/**
	 * Read by getStatus; touchDriver ignores it and builds its own parameter object for probing.
	 */
	private SerialParameters serialParameters = new SerialParameters();
	/**
	 * Per-byte timeout handed to the probing printer; it stays -1 until setConfig sets 200, so
	 * calling touchDriver first builds the printer with -1.
	 */
	private int oneByteTimeout = -1;

	private static final Logger logger = Logger.getLogger(Driver.class);

	@Override
	public void setConfig(Map<String, String> config) {
		// A missing key leaves the previous value in place; the baud rate is passed on as the raw
		// string from the map.
		if (config.containsKey("portName"))
			serialParameters.setPortName(config.get("portName"));
		if (config.containsKey("baudRate"))
			serialParameters.setBaudRate(config.get("baudRate"));
		// These settings are overwritten on every call, whatever the map contains.
		serialParameters.setFlowControlIn(0);
		serialParameters.setFlowControlOut(0);
		serialParameters.setDatabits(8);
		serialParameters.setStopbits(1);
		serialParameters.setParity(0);
		oneByteTimeout = 200;
	}

	/**
	 * Перебирает доступные COM-порты и параметры связи, опрашивая принтер
	 */
	@Override
	public void touchDriver() {
		// The first pass only collects ports that can be opened, logging the state of each serial
		// port in a single debug message.
		StringBuilder sb = new StringBuilder();
		List<CommPortIdentifier> comports = new ArrayList<CommPortIdentifier>();
		Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
		sb.append("available serial ports:\n");
		while(portEnum.hasMoreElements()) {
		    CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();
		    if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
		    	sb.append(portIdentifier.getName()).append(" (");
				 try {
					 // Opening under the owner name "CommUtil" with a 50 ms timeout and closing at
					 // once checks availability without keeping the port.
					 CommPort thePort = portIdentifier.open("CommUtil", 50);
					 thePort.close();
					 sb.append("available");
					 comports.add(portIdentifier);
				 } catch (PortInUseException e) {
					 sb.append("is in use, current owner is '")
						.append(e.currentOwner)
						.append("'");
				 } catch (Exception e) {
					 // Any other failure is logged too and also excludes the port.
					 sb.append("failed to open: ").append(e.toString());
				 }
				 sb.append(")\n");
		    }
		}
		if (comports.isEmpty()) {
			sb.append("not available com ports!\n");
		}

		logger.debug(sb.toString());
		// Apart from the baud rates, each list has one value, so the nested loops make ports × 7
		// probes; with two open ports that gives 14 log lines.
		int[] baudrates = { 4800, 9600, 14400, 19200, 38400, 57600, 115200 };
		int[] flowcontrolins = new int[1];
		int[] flowcontrolouts = new int[1];
		int[] databits = { 8 };
		int[] stopbits = { 1 };
		int[] paritys = new int[1];
		// One parameter object is shared: the printer receives it at construction and the loop
		// rewrites its fields before each probe instead of creating a new printer.
		SerialParameters portParam = new SerialParameters();
		Sp101frkPrinter printer = new Sp101frkPrinter(portParam, oneByteTimeout, 0, logger);
		for (CommPortIdentifier comport : comports)
			for (int baudRate : baudrates)
				for (int flowControlIn : flowcontrolins)
					for (int flowControlOut : flowcontrolouts)
						for (int databit : databits)
							for (int stopbit : stopbits)
								for (int parity : paritys) {
									portParam.setPortName(comport.getName());
									portParam.setBaudRate(baudRate);
									portParam.setFlowControlIn(flowControlIn);
									portParam.setFlowControlOut(flowControlOut);
									portParam.setDatabits(databit);
									portParam.setStopbits(stopbit);
									portParam.setParity(parity);
									// A fresh builder per probe keeps each debug line to one
									// combination: port name followed by the BR, DB, SB and P
									// fields.
									sb = new StringBuilder();
									sb.append(portParam.getPortName()).append(",BR:")
											.append(portParam.getBaudRateString()).append(",DB:")
											.append(portParam.getDatabitsString()).append(",SB:")
											.append(portParam.getStopbitsString()).append(",P:")
											.append(portParam.getParityString());
									// _touch returns "?" for every combination, so each line ends
									// in " -> ?".
									String result = printer._touch();
									sb.append(" -> ").append(result)
											.append("\n");
									logger.debug(sb.toString());
								}
	}

	@Override
	public synchronized void buzzer(String operatorPass)
			throws NotImplementedException {
		// This and the other command methods below throw NotImplementedException unconditionally,
		// so callers must handle it.
		throw new NotImplementedException();
	}

	@Override
	public synchronized void printtext(String... parameters) throws PrinterSp101frkErrorException,
			PrinterConnectException, NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String name(String operatorPass)
			throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String status(String operatorPass)
			throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void xreport(String adminPass)
			throws  NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void divreport(String adminPass)
			throws  NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void zreport(String adminPass)
			throws  NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String check(String... parameters)
			throws  NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String returnscheck(String operatorPass, String divisionNumber, String summa, String text) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String closecheck_fix(String adminPass, String summa)
			throws  NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public void continueprint(String pass) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public String purecommand(String operatorPass, String command)
			throws NotImplementedException {
		throw new NotImplementedException();
	}


	@Override
	public void repeatcheck(String operatorPass) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void cancelcheck(String pass)
			throws  NotImplementedException {
		throw new NotImplementedException();
	}
	
	/**
	 * The driver keeps no port open between calls, so there is nothing to release here.
	 */
	@Override
	public void shutdown() {
		//not implemented
	}

	@Override
	public String getStatus() {
        // Only the port name and baud rate are reported, not the fixed data bits, stop bits or
        // parity.
        return new StringBuilder().append("portName=").append(serialParameters.getPortName()).append(", baudRate = ").append(serialParameters.getBaudRate()).toString();
	}

}
