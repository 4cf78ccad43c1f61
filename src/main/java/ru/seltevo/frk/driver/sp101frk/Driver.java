/*
 * Configures and probes a serial-port receipt printer driver. init copies the port name and baud
 * rate from a properties map into serialParameters, fixes the framing to 8 data bits, 1 stop bit,
 * no parity and no flow control, and sets the timeout. touchDriver lists the serial ports, then
 * builds one Sp101frkPrinter and calls its _touch for every port and baud-rate combination,
 * logging each answer at debug level. getStatus reads back the two values init may take from the
 * map.
 */
package ru.seltevo.frk.driver.sp101frk;

import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.log4j.Logger;

import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.SerialParameters;

public class Driver implements ICashCheckDriver {
	/**
	 * Written only by init and read by getStatus; touchDriver uses its own SerialParameters.
	 */
	private SerialParameters serialParameters = new SerialParameters();
	/**
	 * Stays -1 until init sets it to 200, so calling touchDriver before init hands the probe
	 * printer a timeout of -1.
	 */
	private int timeout = -1;
	private static final Logger log = Logger.getLogger(Driver.class);


	@Override
	public void init(Map<String, String> properties) {
		// A key missing from the map leaves that setting unchanged, while the framing below is set
		// whatever the map holds.
		if (properties.containsKey("portName")) {
			serialParameters.setPortName(properties.get("portName"));
		}
		if (properties.containsKey("baudRate")) {
			serialParameters.setBaudRate(properties.get("baudRate"));
		}
		serialParameters.setFlowControlIn(SerialPort.FLOWCONTROL_NONE);
		serialParameters.setFlowControlOut(SerialPort.FLOWCONTROL_NONE);
		serialParameters.setDatabits(SerialPort.DATABITS_8);
		serialParameters.setStopbits(SerialPort.STOPBITS_1);
		serialParameters.setParity(SerialPort.PARITY_NONE);
		timeout = 200;
	}

	@Override
	public void touchDriver() {

		StringBuilder sb = new StringBuilder();

		// With no ports the "not available" line is logged and the probe loops below run zero
		// times.
		String[] portNames = SerialPortList.getPortNames();
		sb.append("available serial ports:\n");
		for (final String portName : portNames) {
			sb.append(portName).append("\n");
		}
		if (portNames.length <= 0) {
			sb.append("not available com ports!\n");
		}
		log.debug(sb.toString());

		// Every other dimension is a one-element array, so each port gets exactly seven probes,
		// one per rate; two ports give 14 logged lines.
		int[] baudrates = {4800, 9600, 14400, 19200, 38400, 57600, 115200};

		int[] noFlowControl = {SerialPort.FLOWCONTROL_NONE};
		int[] flow_in = noFlowControl;
		int[] flow_out = noFlowControl;

		int[] portsdata = {SerialPort.DATABITS_8};
		int[] portsstop = {SerialPort.STOPBITS_1};
		int[] ports_par = {SerialPort.PARITY_NONE};

		SerialParameters sp = new SerialParameters();

		// A single printer is built around sp before the loops, and the loops change sp's fields
		// in place rather than building a printer per setting.
		Sp101frkPrinter printer = new Sp101frkPrinter(sp, timeout, 0, log);

		for (final String pName : portNames) {
			sp.setPortName(pName);

			for (int baudr : baudrates) {
				sp.setBaudRate(baudr);
				for (int fli : flow_in) {
					sp.setFlowControlIn(fli);
					for (int flo : flow_out) {
						sp.setFlowControlOut(flo);
						for (int portsdatai : portsdata) {
							sp.setDatabits(portsdatai);
							for (int portsstopi : portsstop) {
								sp.setStopbits(portsstopi);
								for (int ports_pari : ports_par) {
									sp.setParity(ports_pari);

									sb = new StringBuilder();
									// Each line has the form
									// port,BR:rate,DB:bits,SB:stop,P:parity, followed by " -> "
									// and the probe answer.
									sb.append(sp.getPortName()).append(",BR:").append(sp.getBaudRateString()).append(",DB:").append(sp.getDatabitsString()).append(",SB:").append(sp.getStopbitsString()).append(",P:").append(sp.getParityString());
									String ans = printer._touch();
									sb.append(" -> ").append(ans).append("\n");
									log.debug(sb.toString());

								}
							}
						}
					}
				}
			}

		}
	}

	@Override
	public void shutdown() {
	}
	
	@Override
	public String getStatus() {
		// Before init, or when the map lacked these keys, this shows whatever values
		// SerialParameters already held.
		return "portName=" + serialParameters.getPortName() + ", baudRate = " + serialParameters.getBaudRate();
	}

	@Override
	public synchronized void buzzer(String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void printtext(String... options) throws PrinterSp101frkErrorException, PrinterConnectException, NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String name(String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String status(String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void xreport(String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void divreport(String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void zreport(String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String check(String... options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String checkreturn(String... options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String returnscheck(final String cashier, final String count, final String total, final String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized String closecheck_fix(final String cashier, final String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public void continueprint(String parameter) throws NotImplementedException {
		throw new NotImplementedException();
	}
	
	@Override
	public String purecommand(final String command, final String options) throws NotImplementedException {
        throw new NotImplementedException();
	}

	@Override
	public void repeatcheck(String cashNumber) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public synchronized void cancelcheck(String options) throws NotImplementedException {
		throw new NotImplementedException();
	}

	@Override
	public void openday(String options) throws NotImplementedException {
		throw new NotImplementedException();
	}
}
