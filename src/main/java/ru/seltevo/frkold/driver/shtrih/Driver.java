/*
 * Adapts the cash-register driver interface to a serial fiscal printer by building a fresh
 * ShtrihFRKPrinter for each operation. setConfig fills the shared SerialParameters and the timing
 * and cutter options, which later operations read. Each printer operation parses its password,
 * opens the printer, usually waits until printing stops, sends its commands and closes the printer
 * in a finally block. These operations are synchronized on the driver, so two of them never run at
 * once. touchDriver probes every openable serial port across a grid of settings and only logs the
 * replies.
 */
package ru.seltevo.frkold.driver.shtrih;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.driver.ICashCheckDriver;
import ru.seltevo.frkold.server.DriverException;
import ru.seltevo.frkold.server.PrinterConnectException;
import ru.seltevo.frkold.utils.BGByteBuffer;
import ru.seltevo.frkold.utils.CheckLine;
import ru.seltevo.frkold.utils.FrkUtils;
import ru.seltevo.frkold.utils.SerialParameters;

public class Driver implements ICashCheckDriver {

	/**
	 * Port settings shared by every printer operation; setConfig overwrites parts of it, while
	 * touchDriver probes with its own separate SerialParameters.
	 */
	private SerialParameters serialParameters = new SerialParameters();
	/**
	 * Handed to every ShtrihFRKPrinter constructor; 100 stays in force until a config supplies
	 * another value.
	 */
	private int oneByteTimeout = 100;
	/**
	 * This and waitNoprintNumtry are the two arguments to _waitToNoPrint, called before each
	 * command that prints.
	 */
	private int waitNoprintTimeout = 1000;
	private int waitNoprintNumtry = 20;
	/**
	 * Only consulted by printtext, where it turns the cut marker into a no-op.
	 */
	private boolean cutterDisabled = false;
	/**
	 * When true, an explicit cut follows reports, checks, emergency close, continueprint and
	 * repeatcheck.
	 */
	private boolean cutterForceManual = false;

	private final static Logger logger = Logger.getLogger(Driver.class);

	/**
	 * Fields keep their declared defaults until setConfig is called.
	 */
	public Driver() {
	}

	@Override
	public void setConfig(Map<String, String> config) {
		// Only keys present in the map overwrite port settings; absent keys leave the earlier
		// values in place, so repeated calls merge.
		if (config.containsKey("portName"))
			serialParameters.setPortName(config.get("portName"));
		if (config.containsKey("baudRate"))
			serialParameters.setBaudRate(config.get("baudRate"));
		if (config.containsKey("flowControlIn"))
			serialParameters.setFlowControlIn(config.get("flowControlIn"));
		if (config.containsKey("flowControlOut"))
			serialParameters.setFlowControlOut(config.get("flowControlOut"));
		if (config.containsKey("databits"))
			serialParameters.setDatabits(config.get("databits"));
		if (config.containsKey("stopbits"))
			serialParameters.setStopbits(config.get("stopbits"));
		if (config.containsKey("parity"))
			serialParameters.setParity(config.get("parity"));

		// Each numeric and boolean option is parsed with the field's present value passed as the
		// default argument.
		oneByteTimeout = FrkUtils.parseInt(config.get("oneByteTimeout"), oneByteTimeout);

		waitNoprintTimeout = FrkUtils.parseInt(config.get("waitNoprintTimeout"), waitNoprintTimeout);
		waitNoprintNumtry = FrkUtils.parseInt(config.get("waitNoprintNumtry"), waitNoprintNumtry);

		cutterDisabled = FrkUtils.parseBoolean(config.get("cutterDisabled"), cutterDisabled);

		cutterForceManual = FrkUtils.parseBoolean(config.get("cutterForceManual"), cutterForceManual);

	}

	@Override
	public synchronized void touchDriver() {
		StringBuilder sb = new StringBuilder();
		List<CommPortIdentifier> comports = new ArrayList<CommPortIdentifier>();
		CommPortIdentifier portIdentifier;
		// Lists every port the serial library knows; only serial-type ports are tested below.
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		CommPort thePort;
		sb.append("available serial ports:\n");
		while (portEnum.hasMoreElements()) {
			portIdentifier = (CommPortIdentifier) portEnum.nextElement();
			if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				sb.append(portIdentifier.getName()).append(" (");
				try {
					// Opening and immediately closing is just an availability test; only ports
					// that open go into comports, and busy or failing ones are logged with the
					// reason.
					thePort = portIdentifier.open("CommUtil", 50);
					thePort.close();
					sb.append("available");
					comports.add(portIdentifier);
				} catch (PortInUseException e) {
					sb.append("is in use, current owner is '" + e.currentOwner + "'");
				} catch (Exception e) {
					sb.append("failed to open: " + e.toString());
				}
				sb.append(")\n");
			}
		}
		// With no available ports the probe loops below do nothing, so the log ends with this
		// note.
		if (comports.isEmpty())
			sb.append("not available com ports!\n");

		logger.debug(sb.toString());

		// port settings to probe on every available port
		int[] baudrates = { 2400, 4800, 9600, 19200, 38400, 57600, 115200 };
		// Flow control and stop bits have a single value each, so the grid per port is 7 baud
		// rates × 2 data-bit counts × 3 parities = 42 attempts.
		int[] flowcontrolins = { 0 };
		int[] flowcontrolouts = { 0 };
		int[] databits = { 7, 8 };
		int[] stopbits = { 1 };
		int[] parities = { 0, 2, 1 };

		// One SerialParameters and one printer with password 0 serve the whole probe; each
		// combination is set on this same portParam before _touch runs.
		SerialParameters portParam = new SerialParameters();
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(portParam, this.oneByteTimeout, 0, logger);

		String result;

		for (CommPortIdentifier comport : comports) {
			portParam.setPortName(comport.getName());
			for (int baudRate : baudrates) {
				portParam.setBaudRate(baudRate);
				for (int flowControlIn : flowcontrolins) {
					portParam.setFlowControlIn(flowControlIn);
					for (int flowControlOut : flowcontrolouts) {
						portParam.setFlowControlOut(flowControlOut);
						for (int databit : databits) {
							portParam.setDatabits(databit);
							for (int stopbit : stopbits) {
								portParam.setStopbits(stopbit);
								for (int parity : parities) {
									portParam.setParity(parity);
									// A fresh builder per attempt, so each log line holds exactly
									// one combination and its reply.
									sb = new StringBuilder();
									sb.append(portParam.getPortName()).append(",BR:")
											.append(portParam.getBaudRateString()).append(",DB:")
											.append(portParam.getDatabitsString()).append(",SB:")
											.append(portParam.getStopbitsString()).append(",P:")
											.append(portParam.getParityString());
									// The reply is only logged; touchDriver returns nothing and
									// changes no configuration.
									result = printer._touch();
									sb.append(" -> ").append(result).append("\n");
									logger.debug(sb.toString());

								}
							}
						}
					}
				}
			}
		}

	}

	@Override
	public synchronized void buzzer(String operatorPass) throws PrinterShtrihErrorException, PrinterConnectException,
			DriverException {
		int oppass = FrkUtils.parseInt(operatorPass);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, oppass, logger);
		try {
			// If open returns false nothing is sent, but the finally block still closes the
			// printer.
			if (printer.open()) {
				printer.buzzer();
			}
		} finally {
			printer.close();
		}
	}

	@Override
	public synchronized void printtext(String... parameters) throws PrinterShtrihErrorException,
			PrinterConnectException, DriverException {
		// parameters[0] is the operator password and the rest are lines in order; an empty array
		// throws before the port is touched.
		int oppass = FrkUtils.parseInt(parameters[0]);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, oppass, logger);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				for (int i = 1; i < parameters.length; i++)
					if ("!CUT%)".equals(parameters[i])) {
						if (!cutterDisabled)
							printer.cut();
					} else
						printer.printLine(parameters[i], false);
			}
		} finally {
			printer.close();
		}
	}

	@Override
	public synchronized String name(String operatorPass) throws PrinterConnectException, PrinterShtrihErrorException,
			DriverException {
		int oppass = FrkUtils.parseInt(operatorPass);
		// Stays null when the printer fails to open.
		String name = null;
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, oppass, logger);
		try {
			if (printer.open()) {
				name = printer.getName();
			}
		} finally {
			printer.close();
		}
		return name;
	}

	@Override
	public synchronized String status(String operatorPass) throws PrinterConnectException, PrinterShtrihErrorException,
			DriverException {
		int oppass = FrkUtils.parseInt(operatorPass);
		// The result is empty when the printer fails to open; otherwise it holds one labelled line
		// per field of the short status.
		StringBuffer status = new StringBuffer(1024);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, oppass, logger);
		try {
			if (printer.open()) {
				PrinterStatus ps = printer.getStatusShort();
				status.append("Порядковый номер оператора: ").append(ps.operatorNum);
				status.append("\nРулон операционного журнала: ")
						.append(ps.rulonOpJournal ? "есть" : "нет");
				status.append("\nРулон чековой ленты: ")
						.append(ps.rulonVoucherTape ? "есть" : "нет");
				status.append("\nЭКЛЗ: ").append(ps.haveEKLZ ? "есть" : "нет");
				status.append("\nОптический датчик операционного журнала: ")
						.append(ps.paperOpJournal ? "бумага есть" : "бумаги нет");
				status.append("\nОптический датчик чековой ленты: ")
						.append(ps.paperVoucherTape ? "бумага есть" : "бумаги нет");
				status.append("\nРычаг термоголовки контрольной ленты: ")
						.append(ps.leverPrintheadControlTape ? "опущен" : "поднят");
				status.append("\nРычаг термоголовки чековой ленты: ")
						.append(ps.leverPrintheadVoucherTape ? "опущен" : "поднят");
				status.append("\nКрышка корпуса ФР: ")
						.append(ps.coverCorpsFR ? "поднята" : "опущена");
				status.append("\nДенежный ящик: ")
						.append(ps.moneyBox ? "открыт" : "закрыт");
				status.append("\nЭКЛЗ почти заполнена: ").append(ps.filledEKLZ ? "да" : "нет");
				status.append("\nРежим ФР: ").append("#" + ps.modeNumString() + " : " + ps.modeString());
				status.append("\nПодрежим ФР: ").append("#" + ps.submode + " : " + ps.submodeString());
				status.append("\nКоличество операций в чеке: ").append(ps.operationCount);
				status.append("\nНапряжение резервной батареи: ").append(ps.voltageBackupBattery);
				status.append("\nНапряжение источника питания: ").append(ps.voltagePowerSource);
				status.append("\nКод ошибки ФП: ").append(ps.errorFP);
				status.append("\nКод ошибки ЭКЛЗ: ").append(ps.errorEKLZ);
			}
		} finally {
			printer.close();
		}

		return status.toString();
	}

	@Override
	public synchronized void xreport(String adminPass) throws PrinterConnectException, PrinterShtrihErrorException,
			DriverException {
		// Reports are run with the admin password rather than the operator one.
		int adminpass = FrkUtils.parseInt(adminPass);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, adminpass, logger);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				printer.xreport();
				if (cutterForceManual)
					printer.cut();
			}
		} finally {
			printer.close();
		}
	}

	@Override
	public synchronized void divreport(String adminPass) throws PrinterConnectException, PrinterShtrihErrorException,
			DriverException {
		int adminpass = FrkUtils.parseInt(adminPass);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, adminpass, logger);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				printer.divreport();
				if (cutterForceManual)
					printer.cut();
			}
		} finally {
			printer.close();
		}
	}

	@Override
	public synchronized void zreport(String adminPass) throws PrinterConnectException, PrinterShtrihErrorException,
			DriverException {
		int adminpass = FrkUtils.parseInt(adminPass);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, adminpass, logger);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				printer.zreport();
				if (cutterForceManual)
					printer.cut();
			}
		} finally {
			printer.close();
		}
	}

	@Override
	public synchronized String check(String... parameters) throws PrinterConnectException, PrinterShtrihErrorException,
			DriverException {
		// Layout is password, client sum, then triples of (sum, text, division); a length other
		// than 2 plus a multiple of 3 makes the last triple index past the array.
		int oppass = FrkUtils.parseInt(parameters[0]);
		BigDecimal clientsumma = FrkUtils.parseBigDecimal(parameters[1]);
		BigDecimal mul100 = new BigDecimal(100);
		logger.debug("Driver: check(clientsumma=" + clientsumma + "):");
		List<CheckLine> lines = new ArrayList<CheckLine>();
		String s;
		String t;
		String d;
		for (int i = 2; i < parameters.length; i += 3) {
			s = parameters[i];
			t = parameters[i + 1];
			d = parameters[i + 2];
			// "STRING" in the sum slot marks a text-only line; its division value is ignored and
			// stored as 0.
			if ("STRING".equals(s)) {
				lines.add(new CheckLine(null, t, 0));
				logger.debug("Driver: TEXT: " + t);
			} else {
				// Sums and divisions are parsed here, before the port opens, so a bad value fails
				// without starting a check.
				lines.add(new CheckLine(FrkUtils.parseBigDecimal(s), t, FrkUtils.parseInt(d)));
				logger.debug("Driver: SALE: sum=" + s + ";txt=" + t + ";dep=" + d);
			}
		}
		long subn = 0;
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, oppass, logger);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				for (CheckLine cl : lines) {
					// Text lines print with flag true; sales go out with quantity 1000 and the
					// price in hundredths, e.g. 12.34 becomes 1234, and longValue drops any finer
					// fraction.
					if (cl.getSumma() == null)
						printer.printLine(cl.getText(), true);
					else
						printer.sale(1000, cl.getSumma().multiply(mul100).longValue(), cl.getDivision(),
								cl.getText(), 0, 0, 0, 0);
				}
				// The client sum is also sent in hundredths, and the value closeCheck returns
				// becomes this method's result.
				subn = printer.closeCheck(clientsumma.multiply(mul100).longValue(), 0, 0, 0, 0, "", 0, 0, 0, 0);
				// The buzzer sounds only after the check closes without an exception.
				printer.buzzer();
				if (cutterForceManual)
					printer.cut();
			}
		} finally {
			printer.close();
		}

		// Turns hundredths back into a decimal string, padding one-digit remainders: 1234 gives
		// "12.34", 1205 gives "12.05", and 0 (printer not opened) gives "0.00".
		return String.valueOf(subn / 100) + "." + (subn % 100 >= 0 && subn % 100 < 10 ? "0" : "")
				+ String.valueOf(subn % 100);
	}

	@Override
	public synchronized String returnscheck(String operatorPass, String divisionNumber, String summa, String text)
			throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int oppass = FrkUtils.parseInt(operatorPass);
		// A missing or unparsable division number falls back to 0, as passed here.
		int divisionN = FrkUtils.parseInt(divisionNumber, 0);
		// The amount goes through double and is rounded to hundredths, e.g. "10.5" gives 1050; a
		// malformed string throws before the port opens.
		long sum = Math.round(Double.parseDouble(summa) * 100);

		long subn = 0;
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, oppass, logger);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				// The return line and the closing payment use the same sum, so the check closes
				// with the exact amount.
				printer.saleback(1000, sum, divisionN, text, 0, 0, 0, 0);
				subn = printer.closeCheck(sum, 0, 0, 0, 0, "", 0, 0, 0, 0);
				printer.buzzer();
				if (cutterForceManual)
					printer.cut();
			}
		} finally {
			printer.close();
		}

		return String.valueOf(subn / 100) + "." + (subn % 100 >= 0 && subn % 100 < 10 ? "0" : "")
				+ String.valueOf(subn % 100);
	}

	@Override
	public synchronized String closecheck_fix(String adminPass, String summa) throws PrinterConnectException,
			PrinterShtrihErrorException, DriverException {
		int adminpass = FrkUtils.parseInt(adminPass);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, adminpass, logger);
		long subn = 0;
		// Parsed outside the try, so a malformed summa throws before open and close is never
		// reached.
		double clientsumma = Double.parseDouble(summa);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				// Closes whatever check is pending with the given payment and a fixed text,
				// without adding any lines.
				subn = printer.closeCheck(Math.round(clientsumma * 100), 0, 0, 0, 0,
						"экстренное закрытие чека", 0, 0, 0, 0);
				if (cutterForceManual)
					printer.cut();
			}
		} finally {
			printer.close();
		}
		return String.valueOf(subn / 100) + "." + (subn % 100 >= 0 && subn % 100 < 10 ? "0" : "")
				+ String.valueOf(subn % 100);
	}

	@Override
	public synchronized void continueprint(String pass) throws PrinterConnectException, PrinterShtrihErrorException,
			DriverException {
		// The password is passed through unchanged; which role it needs is left to the printer.
		int ipass = FrkUtils.parseInt(pass);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, ipass, logger);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				printer.continuePrint();
				if (cutterForceManual)
					printer.cut();
			}
		} finally {
			printer.close();
		}
	}

	@Override
	public synchronized String purecommand(String operatorPass, String command) throws PrinterConnectException,
			PrinterShtrihErrorException, DriverException {
		int pass = FrkUtils.parseInt(operatorPass);
		// "?" is returned when the printer fails to open or pureCmd yields null.
		String ret = "?";
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, pass, logger);
		try {
			if (printer.open()) {
				// The command string goes to the printer as is, and the raw reply buffer is
				// rendered with its toString.
				BGByteBuffer bb = printer.pureCmd(command);
				if (bb != null) {
					ret = bb.toString();
				}
			}
		} finally {
			printer.close();
		}
		return ret;
	}

	@Override
	public synchronized void repeatcheck(String operatorPass) throws PrinterConnectException,
			PrinterShtrihErrorException, DriverException {
		int pass = FrkUtils.parseInt(operatorPass);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, pass, logger);
		try {
			if (printer.open()) {
				printer._waitToNoPrint(waitNoprintTimeout, waitNoprintNumtry);
				// Reprints the last document after the printer has finished any current printing.
				printer.repeatDoc();
				if (cutterForceManual)
					printer.cut();
			}
		} finally {
			printer.close();
		}
	}

	@Override
	public synchronized void cancelcheck(String operatorPass) throws PrinterConnectException,
			PrinterShtrihErrorException, DriverException {
		int ipass = FrkUtils.parseInt(operatorPass);
		ShtrihFRKPrinter printer = new ShtrihFRKPrinter(serialParameters, this.oneByteTimeout, ipass, logger);
		try {
			if (printer.open()) {
				// Unlike most operations this sends its command without first waiting for printing
				// to stop.
				printer.cancelCheck();
			}
		} finally {
			printer.close();
		}
	}

	/**
	 * Nothing to release, since every operation closes its printer before returning.
	 */
	@Override
	public void shutdown() {
	}

	@Override
	public String getStatus() {
		// Reports only configured values without contacting the device, and, not being
		// synchronized, can run during an operation.
		return "portName=" + serialParameters.getPortName() + ", baudRate = " + serialParameters.getBaudRate();
	}

}
