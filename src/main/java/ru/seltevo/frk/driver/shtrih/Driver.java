/*
 * Drives a Shtrih fiscal printer over a serial port through the generic cash-check driver
 * interface. init copies serial settings, timeouts and cutter flags from a config map into fields.
 * Each device operation then builds a new ShtrihFRKPrinter from those fields and the password it
 * was given, opens it, often waits until the device stops printing, sends its commands, and closes
 * it in a finally block. Every method that talks to the device is synchronized, so calls on one
 * instance use the port one at a time. Money goes to the device as whole hundredths and comes back
 * formatted as "units.cents".
 */
package ru.seltevo.frk.driver.shtrih;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.log4j.Logger;

import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.bgbilling.plugins.cashcheck.common.Check.CheckLine;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

public class Driver implements ICashCheckDriver {
	
	/**
	 * Serial settings filled by init and passed by reference to every printer built by the
	 * operations below; touchDriver uses its own SerialParameters instead.
	 */
	private SerialParameters portConfig = new SerialParameters();
	/**
	 * Passed unchanged as the second constructor argument of every ShtrihFRKPrinter built in this
	 * class.
	 */
	private int oneByteTimeout = 100;
	/**
	 * waitNoprintTimeout and waitNoprintNumtry are the two arguments to _waitToNoPrint, which runs
	 * before most printing commands.
	 */
	private int waitNoprintTimeout = 1000;
	private int waitNoprintNumtry = 20;
	/**
	 * Only read in printtext, where it suppresses the cut marker; it has no effect on
	 * cutterForceManual.
	 */
	private boolean cutterDisabled = false;
	/**
	 * When true, the report, check, refund, emergency close, continue and repeat operations end
	 * with prn.cut().
	 */
	private boolean cutterForceManual = false;

	private static final Logger LOG = Logger.getLogger(Driver.class);

	@Override
	public void init(Map<String, String> config) {
		// Port settings change only for keys that are present; absent keys leave the
		// SerialParameters values untouched, and the raw strings are handed to its setters for
		// parsing.
		if (config.containsKey("portName")) {
			this.portConfig.setPortName(config.get("portName"));
		}
		if (config.containsKey("baudRate")) {
			this.portConfig.setBaudRate(config.get("baudRate"));
		}
		if (config.containsKey("flowControlIn")) {
			this.portConfig.setFlowControlIn(config.get("flowControlIn"));
		}
		if (config.containsKey("flowControlOut")) {
			this.portConfig.setFlowControlOut(config.get("flowControlOut"));
		}
		if (config.containsKey("databits")) {
			this.portConfig.setDatabits(config.get("databits"));
		}
		if (config.containsKey("stopbits")) {
			this.portConfig.setStopbits(config.get("stopbits"));
		}
		if (config.containsKey("parity")) {
			this.portConfig.setParity(config.get("parity"));
		}
		// Each setting is read through FrkUtils with the field's current value as the second
		// argument, so the defaults declared above are what parsing falls back on.
		this.oneByteTimeout = FrkUtils.parseInt(config.get("oneByteTimeout"), this.oneByteTimeout);
		this.waitNoprintTimeout = FrkUtils.parseInt(config.get("waitNoprintTimeout"), this.waitNoprintTimeout);
		this.waitNoprintNumtry = FrkUtils.parseInt(config.get("waitNoprintNumtry"), this.waitNoprintNumtry);
		this.cutterDisabled = FrkUtils.parseBoolean(config.get("cutterDisabled"), this.cutterDisabled);
		this.cutterForceManual = FrkUtils.parseBoolean(config.get("cutterForceManual"), this.cutterForceManual);
	}

	/**
	 * Выполняет поиск доступных COM-портов и выдачу их в лог
	 */
	@Override
	public synchronized void touchDriver() {
		final StringBuilder str = new StringBuilder();
		final String[] portNames = SerialPortList.getPortNames();
		str.append("available serial ports:\n");
		for (String name : portNames) {
			str.append(name).append("\n");
		}
		// With no ports found the note is logged and the probing loops below run zero times.
		if (portNames.length <= 0) {
			str.append("not available com ports!\n");
		}
		LOG.debug(str.toString());
		// Every port is probed with each combination: 7 speeds × 1 × 1 × 2 data-bit values × 1 × 3
		// parities gives 42 probes per port.
		final int speedVars[] = {2400, 4800, 9600, 19200, 38400, 57600, 115200};
		final int fladIn[] = {SerialPort.FLOWCONTROL_NONE};
		final int fladOut[] = {SerialPort.FLOWCONTROL_NONE};
		final int dataBitsVars[] = {SerialPort.DATABITS_7, SerialPort.DATABITS_8};
		final int stopBitsVars[] = {SerialPort.STOPBITS_1};
		final int parityVars[] = {SerialPort.PARITY_NONE, SerialPort.PARITY_EVEN, SerialPort.PARITY_ODD};
		final SerialParameters cfg = new SerialParameters();
		// The password is 0 here, because this search is not tied to a configured device.
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(cfg, this.oneByteTimeout, 0, LOG);
		for (String portName : portNames) {
			cfg.setPortName(portName);
			for (final int speedVar : speedVars) {
				cfg.setBaudRate(speedVar);
				for (final int aFladIn : fladIn) {
					cfg.setFlowControlIn(aFladIn);
					for (final int aFladOut : fladOut) {
						cfg.setFlowControlOut(aFladOut);
						for (final int aDataBitsVars : dataBitsVars) {
							cfg.setDatabits(aDataBitsVars);
							for (final int aStopBitsVars : stopBitsVars) {
								cfg.setStopbits(aStopBitsVars);
								for (final int aParityVars : parityVars) {
									cfg.setParity(aParityVars);
									final StringBuilder outStr = new StringBuilder();
									outStr.append(cfg.getPortName()).append(",BR:").append(cfg.getBaudRateString()).append(",DB:").append(cfg.getDatabitsString()).append(",SB:").append(cfg.getStopbitsString()).append(",P:").append(cfg.getParityString());
									// The result string of each probe is logged next to the
									// settings that produced it; nothing is returned or stored.
									final String resStr = prn._touch();
									outStr.append(" -> ").append(resStr).append("\n");
									LOG.debug(outStr.toString());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Пискнуть динамиком принтера
	 */
	@Override
	public synchronized void buzzer(String passwordText) throws PrinterShtrihErrorException, PrinterConnectException, DriverException {
		// A password that fails to parse is handled by FrkUtils.parseInt before any port is
		// opened.
		int password = FrkUtils.parseInt(passwordText);
		ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			// If open returns false no command is sent, but close still runs in the finally block,
			// as in every operation here.
			if (prn.open()) {
				prn.buzzer();
			}
		} finally {
			prn.close();
		}
	}

	/**
	 * Напечатать текст
	 */
	@Override
	public synchronized void printtext(String... in) throws PrinterShtrihErrorException, PrinterConnectException, DriverException  {
		// in[0] is the password and every later element is one line of text.
		int password = FrkUtils.parseInt(in[0]);
		ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if (prn.open()) {
				// Waiting before the first line keeps the text from being sent while the device is
				// still printing a previous document.
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				// The loop starts at 1 to skip the password.
				for (int i = 1; i < in.length; i++) {
					// The "!CUT%)" marker line calls prn.cut() with no arguments instead of being
					// printed. When cutterDisabled is set, the marker is skipped.
					if ("!CUT%)".equals(in[i])) {
						if (!this.cutterDisabled)
							prn.cut();
					} else {
						// Text here is printed with false as the second argument, while check
						// prints its text lines with true.
						prn.printLine(in[i], false);
					}
				}
			}
		} finally {
			prn.close();
		}
	}

	/**
	 * Получить наименование и версию ПО ФР
	 */	@Override
	public synchronized String name(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		// Stays null when the port fails to open, so callers get null rather than an exception in
		// that case.
		String retStr = null;
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if (prn.open()) {
				retStr = prn.getName();
			}
		} finally {
			prn.close();
		}
		return retStr;
	}

	/**
	 * Получить статус текущий ККМ
	 */
	@Override
	public synchronized String status(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		// If open returns false the buffer stays empty and an empty string is returned.
		StringBuffer buff = new StringBuffer(1024);
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if (prn.open()) {
				PrinterStatus status = prn.getStatusShort();
				// A null status is turned into PrinterConnectException; close still runs through
				// the finally block.
				if (status == null)
					throw new PrinterConnectException("status command refused by device");
				// Each boolean flag is rendered as a Russian word pair, and modes and submodes are
				// shown as number plus text.
				buff.append("Порядковый номер оператора: ").append(status.operatorNum);
				buff.append("\nРулон операционного журнала: ").append(status.rulonOpJournal ? "есть" : "нет");
				buff.append("\nРулон чековой ленты: ").append(status.rulonVoucherTape ? "есть" : "нет");
				buff.append("\nЭКЛЗ: ").append(status.haveEKLZ ? "есть" : "нет");
				buff.append("\nОптический датчик операционного журнала: ").append(status.paperOpJournal ? "бумага есть" : "бумаги нет");
				buff.append("\nОптический датчик чековой ленты: ").append(status.paperVoucherTape ? "бумага есть" : "бумаги нет");
				buff.append("\nРычаг термоголовки контрольной ленты: ").append(status.leverPrintheadControlTape ? "опущен" : "поднят");
				buff.append("\nРычаг термоголовки чековой ленты: ").append(status.leverPrintheadVoucherTape ? "опущен" : "поднят");
				buff.append("\nКрышка корпуса ФР: ").append(status.coverCorpsFR ? "поднята" : "опущена");
				buff.append("\nДенежный ящик: ").append(status.moneyBox ? "открыт" : "закрыт");
				buff.append("\nЭКЛЗ почти заполнена: ").append(status.filledEKLZ ? "да" : "нет");
				buff.append("\nРежим ФР: ").append("#").append(status.modeNumString()).append(" : ").append(status.modeString());
				buff.append("\nПодрежим ФР: ").append("#").append(status.submode).append(" : ").append(status.submodeString());
				buff.append("\nКоличество операций в чеке: ").append(status.operationCount);
				buff.append("\nНапряжение резервной батареи: ").append(status.voltageBackupBattery);
				buff.append("\nНапряжение источника питания: ").append(status.voltagePowerSource);
				buff.append("\nКод ошибки ФП: ").append(status.errorFP);
				buff.append("\nКод ошибки ЭКЛЗ: ").append(status.errorEKLZ);
			}
		} finally {
			prn.close();
		}
		return buff.toString();
	}

	/**
	 * Напечатать выборочный X отчет (по всем отделам).
	 */
	@Override
	public synchronized void xreport(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if(prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				// The X report prints without resetting totals, so it can be repeated; the Z
				// report below uses the same wait-print-cut sequence.
				prn.xreport();
				// With cutterForceManual set, prn.cut() is called after the document is printed. The
				// same step follows the check, refund, emergency close, continue and repeat
				// operations.
				if(this.cutterForceManual) {
					prn.cut();
				}
			}
		} finally {
			prn.close();
		}
	}

	/**
	 * Напечатать суточный отчет без гашения (по отделам).
	 */
	@Override
	public synchronized void divreport(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if(prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				prn.divreport();
				if(this.cutterForceManual) {
					prn.cut();
				}
			}
		} finally {
			prn.close();
		}
	}

	/**
	 * Напечатать Zотчет
	 */
	@Override
	public synchronized void zreport(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if(prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				prn.zreport();
				if(this.cutterForceManual) {
					prn.cut();
				}
			}
		} finally {
			prn.close();
		}
	}

	/**
	 * Напечатать чек
	 */
	@Override
	public synchronized String check(String... in) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		// in[0] is the password and in[1] the amount tendered; the remaining elements are parsed
		// by processCommandCheckParameters.
		int password = FrkUtils.parseInt(in[0]);
		BigDecimal clientSumma = FrkUtils.processCommandCheckClientsumma(in[1]);
		// Amounts become whole hundredths: 12.34 × 100 = 1234; BigDecimal.longValue drops anything
		// finer, so 12.345 gives 1234.
		BigDecimal quotient = new BigDecimal(100);
		LOG.debug("Driver: check(clientsumma=" + clientSumma + "):");
		long resDouble = 0;
		long resbit = 0;
		// lines is passed empty to processCommandCheckParameters and iterated afterwards to send
		// positions to the device.
		final List<CheckLine> lines = new ArrayList<CheckLine>(); 
		FrkUtils.CommandCheckParameters pars = FrkUtils.processCommandCheckParameters(in, lines, LOG);
		Integer paymentType = pars.paymentType;
		// The tendered amount is compared with the total before the port is opened, so an
		// underpayment such as 10.00 against 12.50 is rejected without contacting the device.
		if (clientSumma.compareTo(pars.totalPositionSumma) < 0) {
			throw new PrinterShtrihErrorException("Денег внесено ("+clientSumma.toPlainString()+") меньше суммы чека ("+pars.totalPositionSumma.toPlainString()+")");
		}
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if(prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				for (final CheckLine line : lines) {
					// A line without a sum is printed as text; a line with a sum is registered as
					// a sale with 1000 as the first argument, its department and its text.
					if (line.getSumma() == null) {
						prn.printLine(line.getText(), true);
					} else {
						prn.sale(1000, line.getSumma().multiply(quotient).longValue(), line.getDep(), line.getText(), 0, 0, 0, 0);
					}
				}
				long cash = 0;
				long paymentTypeCard = 0;
				long paymentTypePart = 0;
				long paymentTypeCredit = 0;
				final long clientSummaInt = clientSumma.multiply(quotient).longValue();
				// The whole tendered amount goes into one payment slot: null or 1 means cash, 2, 3
				// and 4 the other three slots, so type 2 with 50.00 puts 5000 in paymentTypeCard.
				if ((paymentType == null) || (paymentType == 1)) {
					cash = clientSummaInt;
				} else if (paymentType == 2) {
					paymentTypeCard = clientSummaInt;
				} else if (paymentType == 3) {
					paymentTypePart = clientSummaInt;
				} else if (paymentType == 4) {
					paymentTypeCredit = clientSummaInt;
				} else {
					// This branch is reached after the sale lines have already been sent to the
					// device and before closeCheck.
					throw new DriverException("payment type must be 1..4");
				}
				// The value returned by closeCheck is kept and formatted into the method's result
				// after the port is closed.
				resbit = prn.closeCheck(cash, paymentTypeCard, paymentTypePart, paymentTypeCredit, 0, "", 0, 0, 0, 0);
				prn.buzzer();
				if(this.cutterForceManual) {
					prn.cut();
				}
			}
		} finally {
			prn.close();
		}
		resDouble = resbit;
		// Formats hundredths as units and two-digit cents: 1550 gives "15.50" and 5 gives "0.05";
		// if the port never opened the result is "0.00".
		return String.valueOf(resDouble/100) + "." + String.format("%02d", resDouble%100);
	}

	@Override
	public synchronized String checkreturn(String... in) throws NotImplementedException {
		// This entry point always throws; refunds go through returnscheck.
		throw new NotImplementedException();
	}

	/**
	 * Сделать возврат покупки
	 * 1 password - пароль оператора
	 * 2 sec - отдел возврата
	 * 3 sum - сумма возврата
	 */
	@Override
	public synchronized String returnscheck(String passwordText, String sec_str, String sum_str, String name_str) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		// A missing or unparsable department falls back to 0.
		int sec = FrkUtils.parseInt(sec_str, 0);
		long resDouble = 0;
		// The refund sum is parsed as a double and rounded to hundredths, so "10.5" becomes 1050.
		long sum = Math.round(Double.parseDouble(sum_str)*100);
		long resultChBit = 0;
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if(prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				// The refund position is registered first, and then the check is closed with the
				// same sum passed as the first amount argument of closeCheck.
				prn.saleback(1000, sum, sec, name_str, 0, 0, 0, 0);
				resultChBit = prn.closeCheck(sum, 0, 0, 0, 0, "", 0, 0, 0, 0);
				prn.buzzer();
				if(this.cutterForceManual) {
					prn.cut();
				}
			}
		} finally {
			prn.close();
		}
		resDouble = resultChBit;
		return String.valueOf(resDouble/100) + "." + String.format("%02d", resDouble%100);
	}

	@Override
	public synchronized String closecheck_fix(String passwordText, String sum_str) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		long resultChBit = 0;
		double sum = Double.parseDouble(sum_str);
		long resDouble = 0;
		try {
			if(prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				// Closes the check left open on the device, passing the given sum, rounded to
				// hundredths, as the first amount argument with a fixed text; no positions are
				// sent.
				resultChBit = prn.closeCheck(Math.round(sum*100),0, 0, 0, 0, "экстренное закрытие чека", 0, 0, 0, 0);
				if(this.cutterForceManual) {
					prn.cut();
				}
			}
		} finally {
			prn.close();
		}
		resDouble = resultChBit;
		return String.valueOf(resDouble/100) + "." + String.format("%02d", resDouble%100);
	}

	@Override
	public synchronized void continueprint(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if (prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				// The device is first allowed to finish its current printing, then told to resume
				// the interrupted document.
				prn.continuePrint();
				if(this.cutterForceManual) {
					prn.cut();
				}
			}
		} finally {
			prn.close();
		}
	}

	@Override
	public synchronized String purecommand(String passwordText, String command) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		// "?" is returned when the port does not open or pureCmd returns null; otherwise the
		// response buffer's own toString is returned.
		String res = "?";
		int password = FrkUtils.parseInt(passwordText);
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		BGByteBuffer out_pac;
		try {
			if (prn.open()) {
				if ((out_pac = prn.pureCmd(command)) != null) {
					res=out_pac.toString();
				}
			}
		} finally {
			prn.close();
		}
		return res;
	}

	/**
	 * Повторить последний чек
	 */
	@Override
	public synchronized void repeatcheck(final String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		final int password = FrkUtils.parseInt(passwordText);
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if(prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				// Repeats the last document the device printed; no data about it is passed from
				// here.
				prn.repeatDoc();
				if(this.cutterForceManual) {
					prn.cut();
				}
			}
		} finally {
			prn.close();
		}
	}

	/**
	 * Аннулировать текущий чек
	 */
	@Override
	public synchronized void cancelcheck(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		final int password = FrkUtils.parseInt(passwordText);
		final ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if(prn.open()) {
				// Unlike the printing operations, cancelcheck sends its command without waiting
				// for printing to stop first.
				prn.cancelCheck();
			}
		} finally {
			prn.close();
		}
	}

	@Override
	public void shutdown() {
		//nothing to do
	}

	@Override
	public String getStatus() {
		// Not synchronized and does not open the port; it only reports the configured port name
		// and baud rate.
		return "portName=" + this.portConfig.getPortName() + ", baudRate = " + this.portConfig.getBaudRate();
	}

	@Override
	public synchronized void openday(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException {
		int password = FrkUtils.parseInt(passwordText);
		ShtrihFRKPrinter prn = new ShtrihFRKPrinter(this.portConfig, this.oneByteTimeout, password, LOG);
		try {
			if (prn.open()) {
				prn._waitToNoPrint(this.waitNoprintTimeout, this.waitNoprintNumtry);
				// Opening the shift is not followed by a cut, even when cutterForceManual is set.
				prn.openDay();
			}
		} finally {
			prn.close();
		}
	}

}
