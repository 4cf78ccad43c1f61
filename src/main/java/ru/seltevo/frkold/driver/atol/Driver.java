/*
 * Drives a fiscal cash-register printer over a serial port, implementing the cash-check driver
 * contract. setConfig fills the shared serial parameters, password and cutter flags, and it must
 * succeed before the device operations can reach the right model, since the printer type starts as
 * UNKNOWN. Each synchronized operation parses its password string, builds a fresh AtolPrinter from
 * the shared settings, opens the port, issues commands and closes the port in a finally block, so
 * no port stays open between calls. touchDriver scans every openable serial port at several baud
 * rates and only logs what answers.
 */
package ru.seltevo.frkold.driver.atol;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.frkold.driver.ICashCheckDriver;
import ru.seltevo.frkold.server.DriverException;
import ru.seltevo.frkold.server.FrkException;
import ru.seltevo.frkold.server.NotImplementedException;
import ru.seltevo.frkold.server.PrinterConnectException;
import ru.seltevo.frkold.server.PrinterErrorException;
import ru.seltevo.frkold.utils.BGByteBuffer;
import ru.seltevo.frkold.utils.CheckLine;
import ru.seltevo.frkold.utils.FrkUtils;
import ru.seltevo.frkold.utils.SerialParameters;

public class Driver implements ICashCheckDriver {

	/**
	 * Shared by every operation and changed only by setConfig, which fixes the framing to 8 data
	 * bits, 1 stop bit, no parity and no flow control.
	 */
	private SerialParameters serialParameters = new SerialParameters();
	private static final Logger logger = Logger.getLogger(Driver.class);

	// device config parameters
	private AtolPrinterType printerType = AtolPrinterType.UNKNOWN;
	/**
	 * Used as the device access password on every AtolPrinter, next to the per-call operator
	 * password; it stays 0 unless the config supplies it.
	 */
	private int accessPassword = 0;
	/**
	 * Only printtext reads cutterDisabled; check, xreport, divreport, zreport and returnscheck
	 * read cutterForceManual.
	 */
	private boolean cutterDisabled = false; // disable cut command in printed text
	private boolean cutterForceManual = false; // force manual cut after any check

	/**
	 * The framing is set first and always overwritten, while portName and baudRate keep their
	 * earlier values when their keys are missing. The password and cutter keys are read only when
	 * 'type' is present, and a missing 'type' fails the whole call.
	 */
	public void setConfig(Map<String, String> config) throws Exception {
		serialParameters.setFlowControlIn(SerialPort.FLOWCONTROL_NONE);
		serialParameters.setFlowControlOut(SerialPort.FLOWCONTROL_NONE);
		serialParameters.setDatabits(SerialPort.DATABITS_8);
		serialParameters.setStopbits(SerialPort.STOPBITS_1);
		serialParameters.setParity(SerialPort.PARITY_NONE);
		if (config.containsKey("portName")) {
			serialParameters.setPortName(config.get("portName"));
		}
		if (config.containsKey("baudRate")) {
			serialParameters.setBaudRate(config.get("baudRate"));
		}
		if (config.containsKey("type")) {
			// Enum valueOf throws for an unknown name and also for a null value, so both cases are
			// rethrown with the raw text in the message.
			try {
				printerType = AtolPrinterType.valueOf(config.get("type"));
			} catch (Exception e) {
				throw new Exception("parameter 'type' error ("+config.get("type")+")");
			}
			if (config.containsKey("accessPassword")) {
				accessPassword = FrkUtils.parseInt(config.get("accessPassword"));
			}
			// The current field value is passed as the fallback argument, so an absent key leaves
			// the flag as it was.
			cutterDisabled = FrkUtils.parseBoolean(config.get("cutterDisabled"), cutterDisabled);
			cutterForceManual = FrkUtils.parseBoolean(config.get("cutterForceManual"), cutterForceManual);
		} else {
			throw new Exception("parameter 'type' must be specified");
		}
	}

	/**
	 * Nothing is returned and no configuration changes; the results appear only in the debug log.
	 * The first phase keeps the ports that can be opened, and the second runs one touch per port
	 * and parameter combination.
	 */
	public synchronized void touchDriver() throws Exception {
		StringBuilder sb = new StringBuilder();
		// get avail devs
		List<CommPortIdentifier> comports = new ArrayList<CommPortIdentifier>();
		{
			@SuppressWarnings("unchecked")
			Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
			sb.append("available serial ports:\n");
			while (portEnum.hasMoreElements()) {
				CommPortIdentifier portIdentifier = portEnum.nextElement();
				if (portIdentifier.getPortType()==CommPortIdentifier.PORT_SERIAL) {
					sb.append(portIdentifier.getName()).append(" (");
					try {
						// A 50 ms open under the owner name "CommUtil" tests availability; the
						// port is closed at once so the probe below can open it again.
						CommPort thePort = portIdentifier.open("CommUtil", 50);
						thePort.close();
						sb.append("available");
						comports.add(portIdentifier);
					} catch (PortInUseException e) {
						sb.append("is in use, current owner is '"+e.currentOwner+"'");
					} catch (Exception e) {
						sb.append("failed to open: ").append(e.toString());
					}
					sb.append(")\n");
				}
			}
		}

		// With no openable ports the probe loops below do nothing, and only this note is logged.
		if (comports.isEmpty()) {
			sb.append("not available com ports!\n");
		}
		logger.debug(sb.toString());

		// Every other array has one element, so each available port gets exactly 8 probes, one per
		// baud rate.
		int[] baudrates = new int[]{1200,2400,4800,9600,14400,38400,57600,115200};
		int[] flowcontrolins = new int[]{
				SerialPort.FLOWCONTROL_NONE};
		int[] flowcontrolouts = new int[]{
				SerialPort.FLOWCONTROL_NONE};
		int[] databits = new int[]{
				SerialPort.DATABITS_8};
		int[] stopbits = new int[]{
				SerialPort.STOPBITS_1};
		int[] paritys = new int[]{
				SerialPort.PARITY_NONE};

		SerialParameters portParam = new SerialParameters();
		// configure the port for atol printer
		AtolPrinter printer = new AtolPrinter(portParam, AtolPrinterType.UNKNOWN, 0, 0, logger);

		for(CommPortIdentifier comport : comports) {
			portParam.setPortName(comport.getName());
			for(int baudrate : baudrates) {
				portParam.setBaudRate(baudrate);
				for(int flowcontrolin : flowcontrolins) {
					portParam.setFlowControlIn(flowcontrolin);
					for(int flowcontrolout : flowcontrolouts) {
						portParam.setFlowControlOut(flowcontrolout);
						for(int databit : databits) {
							portParam.setDatabits(databit);
							for(int stopbit : stopbits) {
								portParam.setStopbits(stopbit);
								for(int parity : paritys) {
									portParam.setParity(parity);

									sb = new StringBuilder();
									sb.append(portParam.getPortName())
									.append(",BR:")
									.append(portParam.getBaudRateString())
									.append(",DB:")
									.append(portParam.getDatabitsString())
									.append(",SB:")
									.append(portParam.getStopbitsString())
									.append(",P:")
									.append(portParam.getParityString());

									// Catching Throwable lets one failing combination be logged
									// without stopping the scan, and the finally block closes the
									// port even when open failed.
									String message = null;
									try {
										printer.open();
										// do test
										message = printer.touch();
									} catch(Throwable e) {
										message = "device touch error: " + e.toString();
									} finally {
										printer.close();
									}

									sb.append(" -> ").append(message).append("\n");
									logger.debug(sb.toString());

								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Has nothing to release, because each operation closes its own port.
	 */
	public void shutdown() {
	}

	/**
	 * Получить описание настроек драйвера.
	 */
	public String getStatus() {
		// Reports only the stored configuration and never contacts the device.
		return "portName="+serialParameters.getPortName()+", baudRate="+serialParameters.getBaudRate()+", printerType="+printerType;
	}

	/**
	 * Звуковой сигнал.
	 */
	public synchronized void buzzer(String operatorPass) throws PrinterAtolErrorException, PrinterConnectException, DriverException {
		// Parses the operator password before the port is touched, then runs the same open,
		// command, close-in-finally pattern as the other operations.
		int oppass = FrkUtils.parseInt(operatorPass);
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, oppass, logger);
		try {
			// open port
			printer.open();
			// beep
			printer.buzzer();
		} finally {
			// close port
			printer.close();
		}
	}

	/**
	 * Получить название ККМ.
	 */
	public synchronized String name(String operatorPass) throws PrinterConnectException, PrinterErrorException, DriverException {
		int oppass = FrkUtils.parseInt(operatorPass);
		String name = null;
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, oppass, logger);
		try {
			// open port
			printer.open();
			// get name
			name = printer.getName();
		} finally {
			// close port
			printer.close();
		}
		return name;
	}

	/**
	 * Получить статус ККМ.<br/>
	 * Форматированный текст для отображения на экране.
	 */
	public synchronized String status(String operatorPass) throws PrinterConnectException, PrinterErrorException, DriverException {
		int oppass = FrkUtils.parseInt(operatorPass);
		String status = null;
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, oppass, logger);
		try {
			// open port
			printer.open();
			// get status
			PrinterStatus ps = printer.getStatus();
			// The raw status is turned into display text while the port is still open; the text
			// itself needs no device access.
			status = getStringStatus(ps);
		} finally {
			// close port
			printer.close();
		}
		return status;
	}

	/**
	 * Builds labelled Russian lines in a fixed order. For a model without the paper-weight, cover
	 * or battery sensor, the reading is still printed but followed by a note that the model lacks
	 * that sensor.
	 */
	private String getStringStatus(PrinterStatus ps) {
		StringBuffer status = new StringBuffer(1024);
		status.append("Кассир: ").append(ps.cashman);
		status.append("\nНомер в зале: ").append(ps.number);
		status.append("\nПоказания внутренних часов ККМ: ").append(ps.datetime);
		status.append("\nККМ фискализирована: ").append(ps.isFiscal ? "да" : "нет");
		status.append("\nСмена открыта: ").append(ps.isDayOpen ? "да" : "нет");
		// The flag is inverted: isCashBoxNotOpen true prints "нет" (not open), and false prints
		// "да".
		status.append("\nДенежный ящик открыт: ").append(ps.isCashBoxNotOpen ? "нет" : "да");
		status.append("\nВесовой датчик ЧЛ: ").append(ps.isWeightPaperHave ? "есть бумага" : "нет бумаги");
		if (!printerType.isSensorPaperWeight()) {
			status.append(" (модель не содержит датчика)");
		}
		status.append("\nСостояние датчика крышки: крышка ").append(ps.isCoverOpen ? "открыта" : "закрыта");
		if (!printerType.isSensorCover()) {
			status.append(" (модель не содержит датчика)");
		}
		status.append("\nНапряжение батарейки: ").append(ps.isBatteriesLow ? "НИЗКО" : "нормально");
		if (!printerType.isSensorBatteries()) {
			status.append(" (модель не содержит датчика)");
		}
		status.append("\nЗаводской номер: ").append(ps.serial);
		status.append("\nМодель: ").append(ps.modelName);
		status.append("\nСостояние (режим): ").append(ps.mode.toString());
		status.append("\nНомер чека (номер последнего+1): ").append(ps.checkNumber);
		status.append("\nНомер смены (последней закрытой): ").append(ps.dayNumber);
		// Money amounts go through FrkUtils.formatMDE, while counters, the decimal position and
		// the port are printed raw.
		status.append("\nСумма чека: ").append(FrkUtils.formatMDE(ps.checkSum));
		status.append("\nПоложение десятичной точки: ").append(ps.decimalDot);
		status.append("\nНомер порта ККМ: ").append(ps.port);
		status.append("\nСумма наличных: ").append(FrkUtils.formatMDE(ps.cashTotal));
		status.append("\nСумма последнего сменного итога продаж: ").append(FrkUtils.formatMDE(ps.lastX));
		return status.toString();
	}

	/**
	 * Печать чека.
	 * @param parameters - пароль оператора, внесённая сумма, далее тройки: сумма (или STRING), текст, отдел.
	 * @return сдача.
	 * @throws PrinterConnectException, PrinterAtolErrorException, DriverException.
	 */
	public synchronized String check(String... parameters) throws PrinterConnectException, PrinterAtolErrorException, DriverException {

		int i;
		int oppass;
		BigDecimal clientsumma;
		i = 0;
		// parameters[0] is the operator password and parameters[1] the cash handed over; triples
		// start at index 2.
		oppass = FrkUtils.parseInt(parameters[i++]);
		clientsumma = new BigDecimal(parameters[i++]);

		BigDecimal mul100 = new BigDecimal(100);

		// parse check lines
		List<CheckLine> lines = new ArrayList<CheckLine>();
		BigDecimal summa = BigDecimal.ZERO;
		// Reads three entries per pass, so the count after the first two must be a multiple of
		// three or parameters[i++] throws. For example
		// ("30","100","25.50","Bread","1","STRING","Thanks","0") gives a sale of 25.50 in
		// department 1 plus a text line, and summa is 25.50.
		while (true) {
			if (i >= parameters.length) {
				break;
			}
			final String summaStr = parameters[i++];
			final String text = parameters[i++];
			final String divisionStr = parameters[i++];
			// A "STRING" line has no amount, so its division entry is ignored and it adds nothing
			// to summa.
			if ("STRING".equals(summaStr)) {
				lines.add(new CheckLine(null, text, 0));
			} else {
				lines.add(new CheckLine(new BigDecimal(summaStr), text, Integer.parseInt(divisionStr)));
				summa = summa.add(new BigDecimal(summaStr));
			}
		}

		// Runs before the port opens, so an underpaid check never reaches the device; paying
		// exactly the total passes.
		if (clientsumma.compareTo(summa) < 0) {
			throw new PrinterAtolErrorException("Денег внесено " + "(" + clientsumma.toPlainString() + ")" + " меньше суммы чека " + "(" + summa.toPlainString() + ")");
		}

		// configure the port for atol printer
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, oppass, logger);

		// The exception is held instead of thrown so that the finally block can first annul a
		// check left open, while the port is still open.
		Exception esave = null;
		try {
			// open port
			printer.open();
			// open
			printer.openCheck();
			// printer lines
			for (CheckLine cl: lines) {
				if (cl.getSumma() == null) {
					// строка печатается как есть 
					printer.printLine(cl.getText());
				} else {
					// строка регистрируется в чеке с указанной суммой
					printer.sale(cl.getSumma().multiply(mul100).longValue(), 1000, cl.getDivision(), cl.getText());
				}
			}
			// close
			printer.closeCheck(clientsumma.multiply(mul100).longValue());
			if (cutterForceManual) {
				printer.cut();
			}

		} catch (Exception e) {
			esave = e;
		} finally {
			// is opened: check left open was annulled
			if (printer.testOnOpenCheckAndNulled()) {
				if (esave == null) {
					// ошибки не было, но чек остался открытым
					esave = new PrinterAtolErrorException("После успешного закрытия чек остался открыт. Чек был аннулирован.");
				} else {
					esave = new PrinterAtolErrorException("Чек был аннулирован ввиду ошибки: "+esave.toString());
				}
			}
			// close port
			printer.close();

			// Connection and printer errors are rethrown unchanged, and any other exception is
			// wrapped with its toString text, so callers see only the declared types.
			if (esave != null) {
				if (esave instanceof PrinterConnectException) {
					throw (PrinterConnectException)esave;
				} else 
				if (esave instanceof PrinterAtolErrorException) {
					throw (PrinterAtolErrorException)esave;
				} else {
					throw new PrinterAtolErrorException(esave.toString());
				}
			}
		}

		// Change is computed from the parsed values, not read back from the device: 100 minus
		// 25.50 gives "74.50".
		return clientsumma.subtract(summa).toPlainString();
	}

	/**
	 * X-отчет.
	 */
	public synchronized void xreport(String adminPass) throws PrinterConnectException, PrinterErrorException, DriverException {
		int oppass = FrkUtils.parseInt(adminPass);
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, oppass, logger);
		try {
			// open port
			printer.open();
			// make report
			printer.xreport(1);
			if (cutterForceManual) {
				printer.cut();
			}
		} finally {
			// close port
			printer.close();
		}
	}

	/**
	 * Отчет по отделам.
	 */
	public synchronized void divreport(String adminPass) throws PrinterConnectException, PrinterErrorException, DriverException {
		int oppass = FrkUtils.parseInt(adminPass);
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, oppass, logger);
		try {
			// open port
			printer.open();
			// make report
			printer.xreport(2);
			if (cutterForceManual) {
				printer.cut();
			}
		} finally {
			// close port
			printer.close();
		}
	}

	/**
	 * Закрытие смены.
	 */
	public synchronized void zreport(String adminPass) throws PrinterConnectException, PrinterErrorException, DriverException {
		int oppass = FrkUtils.parseInt(adminPass);
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, oppass, logger);
		try {
			// open port
			printer.open();
			// make report
			printer.zreport();
			if (cutterForceManual) {
				printer.cut();
			}
		} finally {
			// close port
			printer.close();
		}
	}

	/**
	 * Печать произвольного текста.
	 */
	public synchronized void printtext(String... parameters) throws PrinterErrorException, PrinterConnectException, DriverException {
		// parameters[0] is the password, and every later entry is printed as one line or treated
		// as a cut marker; with nothing after it the port is still opened and closed.
		int oppass = FrkUtils.parseInt(parameters[0]);
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, oppass, logger);
		try {
			// open port
			printer.open();
			// print all
			for(int i=1;i<parameters.length;i++) {
				// The cut marker must match exactly. When the cutter is disabled, the marker is
				// skipped.
				if ("!CUT%)".equals(parameters[i])) {
					// cut
					if (!cutterDisabled)
						printer.cut();
				} else {
					// print line
					printer.printLine(parameters[i]);
				}
			}
		} finally {
			// close port
			printer.close();
		}
	}

	/**
	 * Пробивание сырой команды.<br/>
	 * Реализация опциональна, но должна быть реализована хотяб на уровне заглушки.
	 */
	public synchronized String purecommand(String password, String command) throws PrinterConnectException, PrinterErrorException, DriverException {
		int pass = FrkUtils.parseInt(password);
		// "?" is what the caller gets when pureCmd returns null.
		String ret = "?";
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, pass, logger);
		try {
			// open port
			printer.open();

			// send command
			BGByteBuffer bb = printer.pureCmd(command);
			if (bb != null) {
				ret = bb.toString();
			}
		} finally {
			// close port
			printer.close();
		}
		return ret;
	}

	/**
	 * Печать дубликата последнего чека/возврата.<br/>
	 * Реализация опциональна, но должна быть реализована хотяб на уровне заглушки.
	 */
	public synchronized void repeatcheck(String operatorPass) throws NotImplementedException {
		// repeatcheck, closecheck_fix, continueprint and cancelcheck are all stubs that throw
		// NotImplementedException without opening the port.
		throw new NotImplementedException();
	}

	/**
	 * Возврат средств (чек возврата).
	 */
	public synchronized String returnscheck(String operatorPass, String divisionNumber, String summa, String text) throws PrinterConnectException, PrinterAtolErrorException, DriverException {
		// Records one refund line and closes it with 0 cash; unlike check, it does not validate
		// amounts or rewrap errors.
		int pass = FrkUtils.parseInt(operatorPass);
		BigDecimal sum = new BigDecimal(summa);
		AtolPrinter printer = new AtolPrinter(serialParameters, printerType, accessPassword, pass, logger);
		try {
			// open port
			printer.open();

			// open
			printer.openCheck();
			// "12.30" becomes 1230 hundredths, and extra decimals are truncated by longValue.
			printer.saleBack(sum.multiply(new BigDecimal(100)).longValue(), 1000, text);
			printer.closeCheck(0);
			if (cutterForceManual) {
				printer.cut();
			}
		} finally {
			// is opened: check left open was annulled
			try {
				// The result is ignored here, so any exception from the refund commands propagates
				// as thrown, and the nested finally closes the port even if this test throws.
				printer.testOnOpenCheckAndNulled();
			} finally {
				// close port
				printer.close();
			}
		}
		// Echoes the caller's original summa string rather than the parsed BigDecimal.
		return "(сумма возврата: "+summa+")";
	}

	/**
	 * Запрос фискальной операции (закрытие чека аварийно).<br/>
	 * Реализация опциональна, но должна быть реализована хотяб на уровне заглушки.
	 */
	public synchronized String closecheck_fix(String adminPass, String summa) throws NotImplementedException {
		throw new NotImplementedException();
	}

	/**
	 * Продолжить печать чека после обрыва.<br/>
	 * Реализация опциональна, но должна быть реализована хотяб на уровне заглушки.
	 */
	public synchronized void continueprint(String pass) throws NotImplementedException {
		throw new NotImplementedException();
	}

	/**
	 * Отмена чека.<br/>
	 * Реализация опциональна, но должна быть реализована хотяб на уровне заглушки.
	 */
	public synchronized void cancelcheck(String pass) throws FrkException {
		// Declares the broader FrkException but throws the same stub exception as the other
		// unimplemented calls.
		throw new NotImplementedException();
	}

}
