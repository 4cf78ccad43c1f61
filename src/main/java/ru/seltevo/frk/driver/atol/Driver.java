/*
 * Drives an ATOL-protocol cash register over a serial port. init sets the framing to 8 data bits,
 * 1 stop bit, no parity and no flow control, and reads the port, baud rate, printer type, access
 * password and cutter flags from a map. Each device method builds a new AtolPrinter from those
 * settings and the operator password parsed from its first argument, opens it, sends its commands
 * and then closes it. No connection is kept between calls. Device methods and touchDriver are
 * synchronized on the Driver instance, so two command sequences on one Driver never run at once.
 * touchDriver does not use the configuration: it scans every port and baud rate and only writes
 * the results to the log.
 */
package ru.seltevo.frk.driver.atol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check.CheckLine;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.driver.atol3.PrinterAtolErrorException;
import ru.seltevo.frk.driver.zatol.AtolPrinterType;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.FrkException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.server.PrinterErrorException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

/**
 * Holds only configuration, which init fills in. Every device method opens and closes its own
 * AtolPrinter, so no link to the device survives between calls.
 */
public class Driver implements ICashCheckDriver
{

	/**
	 * Shared by every device method, which passes it to AtolPrinter as init left it; touchDriver
	 * uses its own SerialParameters instead.
	 */
	private SerialParameters serialParams = new SerialParameters();

	private final static Logger log = Logger.getLogger(Driver.class);

	/**
	 * Stays UNKNOWN until init succeeds; status also uses its sensor flags to mark readings from
	 * sensors the model lacks.
	 */
	private AtolPrinterType printerType = AtolPrinterType.UNKNOWN;
	/**
	 * Stays 0 when the map has no accessPassword key. It is sent to every AtolPrinter together
	 * with the operator password parsed on each call.
	 */
	private int accessPassword = 0; 
	private boolean cutterDisabled = false;
	/**
	 * When true, check, xreport, divreport, zreport and returnscheck each issue a cut after
	 * printing.
	 */
	private boolean cutterForceManual = false;

	public Driver()
	{
	}

	/**
	 * Настроечные параметры драйвера.
	 */
	@Override
	public void init(Map<String, String> params) throws Exception {

		// Жестко определенные параметры
		serialParams.setFlowControlIn(SerialPort.FLOWCONTROL_NONE);
		// The map cannot change these framing values, because they are set here and never read
		// from params.
		serialParams.setFlowControlOut(SerialPort.FLOWCONTROL_NONE);
		serialParams.setDatabits(SerialPort.DATABITS_8);
		serialParams.setStopbits(SerialPort.STOPBITS_1);
		serialParams.setParity(SerialPort.PARITY_NONE);

		// Настраиваемые параметры
		if (params.containsKey("portName"))
			serialParams.setPortName(params.get("portName"));
		// portName and baudRate are optional. A missing key leaves the value already in
		// serialParams, so calling init again keeps the earlier port and speed.
		if (params.containsKey("baudRate"))
			serialParams.setBaudRate( params.get("baudRate"));

		// The type key is mandatory. A missing key or a name that is not an AtolPrinterType
		// constant aborts init, but the port name and baud rate set above stay applied.
		if (params.containsKey("type")) {
			try {
				// Enum.valueOf needs the exact constant name, case included. A null value for a
				// present key also throws, and the catch turns it into the same message.
				printerType = AtolPrinterType.valueOf(params.get("type"));
			} catch ( Exception e ) {
				throw new Exception("parameter 'type' error (" + params.get("type") + ")");
			}
		} else {
			throw new Exception("parameter 'type' must be specified");
		}
		if ( params.containsKey("accessPassword") )
			accessPassword = FrkUtils.parseInt(params.get("accessPassword")); 
		// The field's current value is passed as the fallback, so a repeated init without these
		// keys keeps the earlier flags.
		cutterDisabled = FrkUtils.parseBoolean(params.get("cutterDisabled"), cutterDisabled);
		cutterForceManual = FrkUtils.parseBoolean(params.get("cutterForceManual"), cutterForceManual);
	}

	/**
	 * Проверка доступности ККМ: перебор доступных портов и скоростей с записью результата в лог.
	 */
	@Override
	public synchronized void touchDriver() throws Exception {

        StringBuilder s = new StringBuilder();
        // When no port is found, the probing loops below do nothing and only the port list message
        // is logged.
        String[] portNames = SerialPortList.getPortNames();
        s.append("available serial ports:\n");
        for (String portName : portNames) {
            s.append(portName).append("\n");
        }
        if (portNames.length <= 0) s.append("not available com ports!\n");
        log.debug(s.toString());

        // Only the baud rate list has more than one value, so the number of probes is ports × 8.
        // For example, 2 ports give 16 open/touch/close attempts, each with its own log line.
        int baudRates[] = { 1200, 2400, 4800, 9600, 14400, 38400, 57600, 115200 };
        int flowControlIn[] = { SerialPort.FLOWCONTROL_NONE };
        int flowControlOut[] = { SerialPort.FLOWCONTROL_NONE };
        int databits[] = { SerialPort.DATABITS_8 };
        int stopbits[] = { SerialPort.STOPBITS_1 };
        int parity[] = { SerialPort.PARITY_NONE };

		SerialParameters sp = new SerialParameters();
        // The probe uses type UNKNOWN, access password 0 and operator password 0, not the configured values.
        AtolPrinter printer = new AtolPrinter(sp, AtolPrinterType.UNKNOWN, 0, 0, log);
        // The single printer is built around sp, and the nested loops change sp in place before
        // each attempt.
        for (String portName : portNames) {
            sp.setPortName(portName);
            for (int baudRate : baudRates) {
                sp.setBaudRate(baudRate);
                for (int flowcontrol : flowControlIn) {
                    sp.setFlowControlIn(flowcontrol);
                    // Runs once, with index 0 only, which matches the one-element flowControlOut
                    // array.
                    for (int i1 = 0; i1 <= 0; i1++) {
                        sp.setFlowControlOut(flowControlOut[i1]);
                        for (int databit : databits) {
                            sp.setDatabits(databit);
                            for (int stopbit : stopbits) {
                                sp.setStopbits(stopbit);
                                for (int parityValue : parity) {
                                    sp.setParity(parityValue);
                                    s = new StringBuilder();
                                    s.append(sp.getPortName());
                                    s.append(",BR:").append(sp.getBaudRateString());
                                    s.append(",DB:").append(sp.getDatabitsString());
                                    s.append(",SB:").append(sp.getStopbitsString());
                                    s.append(",P:").append(sp.getParityString());
                                    String touchResult = "";
                                    // Throwable is caught so that a failing port or speed is
                                    // logged as its result and the scan moves on. The finally
                                    // closes the printer before the next attempt.
                                    try {
                                        printer.open();
                                        touchResult = printer.touch();
                                    } catch (Throwable th) {
                                        touchResult = "device touch error: " + th.toString();
                                    } finally {
                                        printer.close();
                                    }
                                    s.append(" -> ").append(touchResult).append("\n");
                                    log.debug(s.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
	}

	/**
	 * Завершить функционирование драйвера.
	 */
	@Override
	public void shutdown() {
	}

	/**
	 * Получение информации о текущем состоянии драйвера. Используется для отладки.
	 */
	@Override
	public String getStatus() {
		// Reports the configured values only and does not talk to the device.
		StringBuilder s = new StringBuilder();
		s.append("portName=");
		s.append(serialParams.getPortName());
		s.append(", baudRate=");
		s.append(serialParams.getBaudRate());
		s.append(", printerType=");
		s.append(printerType);
		return s.toString();
	}


	/* ------------------------------------------------------------------------------------------------- *
	 *	Методы управления  ККМ
	 *	Аргументы: password -- пароль оператора, с которым выполняется команда.
	 * ------------------------------------------------------------------------------------------------- */


	/* 
	 * Звуковой сигнал устройства 
	 * Примечание: Жесткая привязка к протоколу АТОЛ
	 */
	@Override
	public synchronized void buzzer(String password) throws PrinterAtolErrorException, PrinterConnectException, DriverException {
		// The password string is parsed on every call, and a new connection is opened just for
		// this one command.
		int operatorPassword = FrkUtils.parseInt(password);
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			printer.buzzer();
		} finally {
			printer.close();
		}
	}

	/*
	 * name   Команда запроса типа устройства 
	 */
	@Override
	public synchronized String name(String password) throws PrinterConnectException, PrinterErrorException, DriverException {
		int operatorPassword = FrkUtils.parseInt(password);
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			return printer.getName();
		} finally {
			printer.close();
		}
	}

	/*
	 * status получить исчерпывающий статус устройства
	 */
	@Override
	public synchronized String status(String password) throws PrinterConnectException, PrinterErrorException, DriverException {
		int operatorPassword = FrkUtils.parseInt(password);
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			// Every field of the text below comes from this one status read; the connection is
			// closed in the finally even if formatting fails.
			PrinterStatus s = printer.getStatus();

			StringBuffer sb = new StringBuffer(1024);
			sb.append("Кассир: ").append(s.cashier);
			sb.append("\nНомер в зале: ").append(s.hallNumber);
			sb.append("\nПоказания внутренних часов ККМ: ").append(s.datetime);
			sb.append("\nККМ фискализирована: ").append(s.isFiscal ? "да" : "нет");
			sb.append("\nСмена открыта: ").append(s.isDayOpen ? "да" : "нет");
			// The field is named isCashBoxNotOpen, so true prints "нет" (the drawer is not open)
			// and false prints "да".
			sb.append("\nДенежный ящик открыт: ").append(s.isCashBoxNotOpen ? "нет" : "да");
			sb.append("\nВесовой датчик ЧЛ: ").append(s.isWeightPaperHave ? "есть бумага":"нет бумаги");
			// The sensor line is still printed, but a note is added when the configured type
			// reports that the model has no such sensor.
			if (!printerType.isSensorPaperWeight())
				sb.append(" (модель не содержит датчика)"); 
			sb.append("\nСостояние датчика крышки: крышка ").append(s.isCoverOpen ? "открыта":"закрыта");
			if (!printerType.isSensorCover())
				sb.append(" (модель не содержит датчика)"); 
			sb.append("\nНапряжение батарейки: ").append(s.isBatteriesLow ? "НИЗКО":"нормально");
			if (!printerType.isSensorBatteries())
				sb.append(" (модель не содержит датчика)"); 
			sb.append("\nЗаводской номер: ").append(s.serial);
			sb.append("\nМодель: ").append(s.modelName);
			sb.append("\nСостояние (режим): ").append(s.mode.toString());
			sb.append("\nНомер чека (номер последнего+1): ").append(s.checkNumber);
			sb.append("\nНомер смены (последней закрытой): ").append(s.dayNumber);
			sb.append("\nСумма чека: ").append( FrkUtils.formatMDE(s.checkSum) );
			sb.append("\nПоложение десятичной точки: ").append(s.decimalDot);
			sb.append("\nНомер порта ККМ: ").append(s.port);
			sb.append("\nСумма наличных: ").append(FrkUtils.formatMDE(s.cashTotal));
			sb.append("\nСумма последнего сменного итога продаж: ").append(FrkUtils.formatMDE(s.lastShiftSalesTotal));
			return sb.toString();
		} finally {
			printer.close();
		}
	}


	/**
	 * Распечатка фискального чека для указанной кассовой машины. 
	 * Возвращает сдачу с чека.
	 */
	@Override
	public synchronized String check(String... commands) throws PrinterConnectException, PrinterAtolErrorException, DriverException {

		// commands[0] is the operator password and commands[1] is the amount the client paid. The
		// rest is parsed by processCommandCheckParameters into commandsTail, and it also returns
		// the position total and payment type.
		int operatorPassword = FrkUtils.parseInt(commands[0]);
		BigDecimal summa = FrkUtils.processCommandCheckClientsumma(commands[1]); 

		BigDecimal hundred = new BigDecimal(100);
		log.debug("Driver: check(clientsumma=" + summa +"):");

		List<CheckLine> commandsTail = new ArrayList<CheckLine>();
		FrkUtils.CommandCheckParameters processCommandCheckParameters = FrkUtils.processCommandCheckParameters(commands, commandsTail, log);
		BigDecimal totalPositionSumma = processCommandCheckParameters.totalPositionSumma;
		// paymentType can be null; closeCheck below then uses 1.
		Integer impulse = processCommandCheckParameters.paymentType;

		// Checked before the device is opened, so an underpayment prints nothing. For example,
		// paying 100 against a total of 150 throws here.
		if (summa.compareTo( totalPositionSumma) < 0) {
			throw new PrinterAtolErrorException("Денег внесено ("+summa.toPlainString()+") меньше суммы чека ("+totalPositionSumma.toPlainString()+")");
		}

		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			printer.openCheck();
			for (CheckLine line : commandsTail) {
				// A line without a sum is printed as plain text; a line with a sum becomes a sale
				// position.
				if (line.getSumma() == null) {
					printer.printLine( line.getText() );
				} else {
					// Amounts go to the device in hundredths, and longValue drops any smaller
					// fraction. For example, 12.34 becomes 1234 and 12.345 becomes 1234 (from
					// 1234.5).
					printer.sale( line.getSumma().multiply( hundred ).longValue(), 1000, line.getDep(), line.getText() );
				}
			}

			long sum = summa.multiply( hundred ).longValue(); // внесенная сумма в копейках
			
			// The paid amount, not the position total, is sent when closing, so the device works
			// out the change.
			printer.closeCheck( sum , impulse != null ? impulse : 1 );
			if (cutterForceManual) printer.cut();

		} catch (Exception e) {
			Exception error = e;
			if (printer.testOnOpenCheckAndNulled()) {
				error = new PrinterAtolErrorException("Чек был аннулирован ввиду ошибки: " + error.toString());
			}
			printer.close();
			if (error instanceof PrinterConnectException) {
				throw (PrinterConnectException)error;
			} else if (error instanceof PrinterAtolErrorException) {
				throw (PrinterAtolErrorException)error;
			} else {
				throw new PrinterAtolErrorException(error.toString());
			}
		} catch (Throwable th) {
			Exception error = null;
			if (printer.testOnOpenCheckAndNulled()) {
				error = new PrinterAtolErrorException("После успешного закрытия чек остался открыт. Чек был аннулирован.");
			}
			printer.close();
			if (error != null) {
				if (error instanceof PrinterConnectException) {
					throw (PrinterConnectException)error;					
				} else if (error instanceof PrinterAtolErrorException) {
					throw (PrinterAtolErrorException)error;
				} else {
					throw new PrinterAtolErrorException(error.toString());
				}
			} else {
				throw th;
			}
		}
		// Reached only after closeCheck succeeds. A check that is still open at this point is
		// annulled and reported as an error instead of returning change.
		Exception error = null;
		if (printer.testOnOpenCheckAndNulled()) {
			error = new PrinterAtolErrorException("После успешного закрытия чек остался открыт. Чек был аннулирован.");
		}
		printer.close();
		if (error != null) {
			if (error instanceof PrinterConnectException) {
				throw (PrinterConnectException)error;					
			} else {
				throw (PrinterAtolErrorException)error;
			}
		}

		// The change is the paid amount minus the position total. For example, 500.00 paid against
		// 437.50 gives "62.50".
		return summa.subtract(totalPositionSumma).toPlainString();
	}

	/**
	 * Распечатка X-отчета для указанной кассовой машины. 
	 */
	@Override
	public synchronized void xreport(String password) throws PrinterConnectException, PrinterErrorException, DriverException {
		int operatorPassword = FrkUtils.parseInt(password);
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			// Argument 1 gives the plain X-report; divreport passes 2 for the department report.
			printer.xreport(1);
			if (cutterForceManual) printer.cut();
		} finally {
			printer.close();
		}
	}

	/**
	 * Распечатка X-отчета по отделам для указанной кассовой машины. 
	 */
	@Override
	public synchronized void divreport(String password) throws PrinterConnectException, PrinterErrorException, DriverException {
		int operatorPassword = FrkUtils.parseInt(password);
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			printer.xreport(2);
			if (cutterForceManual) printer.cut();
		} finally {
			printer.close();
		}
	}

	/**
	 * Распечатка Z-отчета для указанной кассовой машины. 
	 */
	@Override
	public synchronized void zreport(String password) throws PrinterConnectException, PrinterErrorException, DriverException {
		int operatorPassword = FrkUtils.parseInt(password);
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			// The operator password parsed above is the only thing that changes between calls; the
			// report itself takes no arguments.
			printer.zreport();
			if (cutterForceManual) printer.cut();
		} finally {
			printer.close();
		}
	}
	
	/**
	 * Распечатка нефискального документа для указанной ККМ. 
	 */
	@Override
	public synchronized void printtext(String... commands) throws PrinterErrorException, PrinterConnectException, DriverException {
		// Index 0 is parsed as the operator password, as in check.
		int operatorPassword = FrkUtils.parseInt(commands[0]);
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			// Index 0 holds the operator password, so the text lines start at 1.
			for (int i = 1; i < commands.length; i++) {
				// The "!CUT%)" marker cuts only while the cutter is enabled; with cutterDisabled it
				// is skipped. This is the only place cutterDisabled is consulted; checks and
				// reports look only at cutterForceManual.
				if ("!CUT%)".equals(commands[i])) {
					if (!cutterDisabled)
						printer.cut();
				} else {
					printer.printLine( commands[i] );
				}	
			}
		} finally {
			printer.close();
		}
	}

	/**
	 * Передача указанной чистой команды для указанной кассовой машины.
	 */
	@Override
	public synchronized String purecommand(String password, String command) throws PrinterConnectException, PrinterErrorException, DriverException {
		int operatorPassword = FrkUtils.parseInt(password);
		// "?" is returned when pureCmd gives back null; otherwise the answer buffer's toString is
		// returned.
		String result = "?";
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			BGByteBuffer answer = printer.pureCmd(command);
			if (answer != null) {
				result = answer.toString();
			}
		} finally {
			printer.close();
		}
		return result;
	}
	
	/**
	 * Повторение предыдущего чека для указанной ККМ (если это возможно). 
	 */
	@Override
	public synchronized void repeatcheck(String password) throws NotImplementedException {
		throw new NotImplementedException();
	}

	
	/**
	 * Возврат чека указаной ККМ на основании чека, с которого делается возврат.
	 */
	@Override
	public synchronized String checkreturn(String... commands) throws NotImplementedException {
		throw new NotImplementedException();
	}
	

	/**
	 * Чек возврата на указанную сумму для указанной ККМ.
	 * Возвращает строку с суммой возврата.
	 */
	@Override
	public synchronized String returnscheck(String password, String command, String amount, String devname)
			throws PrinterConnectException, PrinterAtolErrorException, DriverException {
		int operatorPassword = FrkUtils.parseInt(password);
		// The amount is parsed before the device is touched, so a string BigDecimal cannot read
		// fails without opening the port.
		BigDecimal summa = new BigDecimal(amount);

		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		// open is called outside the try, so if it fails, this method does not call close.
		printer.open();
		try {
			printer.openCheck();
			// The amount goes to the device in hundredths, as in check. For example, "250.5"
			// becomes 25050, and devname is the third argument.
			printer.saleBack(
					summa.multiply(new BigDecimal(100)).longValue(),
					1000,
					devname
					);
			// Closes with a paid amount of 0 and payment type 1, since nothing is handed over on a
			// return.
			printer.closeCheck(0, 1);
			if (cutterForceManual) printer.cut();
		} finally {
			// если чек всё ещё открыт, то он аннулируется
			try {
				// Any check left open is annulled, but the result is not checked. The nested
				// finally still closes the port if the annulment throws.
				printer.testOnOpenCheckAndNulled();
			} finally {
				printer.close();
			}
		}

		// The result repeats the amount string exactly as the caller passed it, not the parsed
		// value.
		StringBuilder s = new StringBuilder();
		s.append("(сумма возврата: ");
		s.append(amount);
		s.append(")");

		return s.toString();
	}

	
	/**
	 * Закрытие чека на указанной ККМ. 
	 */
	@Override
	public synchronized String closecheck_fix(String password, String closecheck_payload) throws NotImplementedException {
		throw new NotImplementedException();
	}

	/**
	 * Возобновить печать.
	 */
	@Override
	public synchronized void continueprint(String password) throws NotImplementedException {
		throw new NotImplementedException();
	}

	
	/*
	 * отменить чек, печатаемый на текущий момент.
	 */
	@Override
	public synchronized void cancelcheck(String password) throws FrkException {
		throw new NotImplementedException();
		
	}

	@Override
	public synchronized void openday(String password) throws FrkException {
		// Opens a shift with the fixed text "Открытие смены"; the connection is closed in the
		// finally whether or not the device accepts it.
		int operatorPassword = FrkUtils.parseInt(password);
		AtolPrinter printer = new AtolPrinter(serialParams, printerType, accessPassword, operatorPassword, log);
		try {
			printer.open();
			printer.openDay("Открытие смены");
		} finally {
			printer.close();
		}
	}

}
