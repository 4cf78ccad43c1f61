/*
 * Drives an ATOL fiscal cash register over a serial port for the ICashCheckDriver interface. init
 * fills serialParams, printerType and the cutting and width options from a config map. Each device
 * operation then builds a fresh AtolPrinter from those settings and the caller's operator
 * password, opens the port, sends its commands and closes the port in a finally block. Every
 * device operation is synchronized on the driver, so only one of them talks to the register at a
 * time. printCheck carries most of the logic: it parses the check arguments, sends tags and sale
 * lines, closes the check, and annuls a check that is still open before rethrowing any failure.
 */
package ru.seltevo.frk.driver.atol3;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.driver.zatol.AtolPrinterType;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.server.PrinterErrorException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

public class Driver
    implements ICashCheckDriver
{
	/**
	 * Port settings shared by every operation except touchDriver. init fixes the framing to 8 data
	 * bits, 1 stop bit, no parity and no flow control; only the port name and baud rate come from
	 * config.
	 */
	private SerialParameters serialParams = new SerialParameters();
	private final static Logger log = Logger.getLogger(Driver.class);

	/**
	 * Stays UNKNOWN until init succeeds. It also decides which "model has no sensor" notes
	 * formatStatus appends.
	 */
	private AtolPrinterType printerType = AtolPrinterType.UNKNOWN;
	/**
	 * Read from config only inside the branch where "type" is present. Without "type", init throws
	 * anyway, so the default 0 is kept only if "accessPassword" is absent.
	 */
	private int passwordForAccess = 0; //пароль доступа к ККМ
	/**
	 * Only printtext reads this flag, to skip its cut markers. Other operations cut according to
	 * forceCuttingManual alone.
	 */
	private boolean cutterDisabled = false;
	/**
	 * Следует ли отрезать вручную - влияет на вызовы функции <code>cut()</code>.
	 */
	private boolean forceCuttingManual = false;

	/**
	 * Line width passed to printLine for every text line in printCheck and printtext.
	 */
	private int checkWidth = -1;

	/**
	 * "type" is required and must exactly match an AtolPrinterType constant name. A missing or
	 * unknown value makes init throw a plain Exception, leaving later options unread. The last
	 * three options get their current field values as the second argument of the FrkUtils parsers.
	 */
	@Override
    public void init(Map<String, String> config)
        throws Exception
    {
		serialParams.setFlowControlIn(SerialPort.FLOWCONTROL_NONE);
		serialParams.setFlowControlOut(SerialPort.FLOWCONTROL_NONE);
		serialParams.setDatabits(SerialPort.DATABITS_8);
		serialParams.setStopbits(SerialPort.STOPBITS_1);
		serialParams.setParity(SerialPort.PARITY_NONE);

		if (config.containsKey("portName"))
			serialParams.setPortName(config.get("portName"));
		if (config.containsKey("baudRate"))
			serialParams.setBaudRate(config.get("baudRate"));
		if (config.containsKey("type"))
		{
			try
			{
				// valueOf fails on a name that is not a constant or on a null value. Either
				// failure is caught and rethrown with the offending value in the message.
				printerType = AtolPrinterType.valueOf(config.get("type"));
			}
			catch (Exception e)
			{
		        throw new Exception("parameter 'type' error (" + config.get("type") + ")");
			}
			if (config.containsKey("accessPassword"))
				passwordForAccess = FrkUtils.parseInt(config.get("accessPassword"));
		}
		else
		{
	        throw new Exception("parameter 'type' must be specified");
		}

        cutterDisabled = FrkUtils.parseBoolean(config.get("cutterDisabled"), cutterDisabled);
        forceCuttingManual = FrkUtils.parseBoolean(config.get("cutterForceManual"), forceCuttingManual);
        checkWidth = FrkUtils.parseInt(config.get("checkWidth"), checkWidth);
    }

	/** перебирает COM-порты и параметры связи, опрашивая устройство и записывая отклик в лог */
	@Override
	public synchronized void touchDriver()
		throws Exception
	{
    	// One builder serves both for the port list and, after being reset with setLength(0), for
    	// each probe line.
    	StringBuilder msg = new StringBuilder();
		String[] portNames = SerialPortList.getPortNames();
    	if (true)
    	{
    		msg.append("available serial ports:").append("\n");
    		for (String portName : portNames)
    		{
        		msg.append(portName).append("\n");
    		}
    		if (portNames.length <= 0)
    		{
        		msg.append("not available com ports!").append("\n");
    		}
			log.debug(msg.toString());
    	}

    	//пробуем всевозможные параметры и логируем отклик устройства на каждом наборе
    	int[] baudRates = {1200, 2400, 4800, 9600, 14400, 38400, 57600, 115200};
    	// Only the baud rate really varies, because each other array holds one value. Each port
    	// therefore gets 8 probes, so two ports yield 16 log lines.
    	int[] flowInCombinations = {SerialPort.FLOWCONTROL_NONE};
    	int[] flowOutCombinations = {SerialPort.FLOWCONTROL_NONE};
    	int[] databitsCombinations = {SerialPort.DATABITS_8};
    	int[] stopbitsCombinations = {SerialPort.STOPBITS_1};
    	int[] parityCombinations = {SerialPort.PARITY_NONE};
		// A separate settings object, so probing never changes serialParams, which the other
		// operations use.
		SerialParameters localSerialParams = new SerialParameters();

        // One AtolPrinter is reused for all probes, with an unknown type and zero passwords. It is
        // built on localSerialParams, which the loops change before each open.
        AtolPrinter printer = new AtolPrinter(localSerialParams, AtolPrinterType.UNKNOWN, 0, 0, log);

    	for (String portName : portNames)
    	{
    		localSerialParams.setPortName(portName);
    		for (int baudRate : baudRates)
    		{
    			localSerialParams.setBaudRate(baudRate);
        		for (int flowInCombination : flowInCombinations)
        		{
        			localSerialParams.setFlowControlIn(flowInCombination);
                	for (int flowOutCombination : flowOutCombinations)
                	{
            			localSerialParams.setFlowControlOut(flowOutCombination);
                        for (int databitsCombination : databitsCombinations)
                        {
                			localSerialParams.setDatabits(databitsCombination);
	                		for (int stopbitsCombination : stopbitsCombinations)
	                		{
	                			localSerialParams.setStopbits(stopbitsCombination);
	                    		for (int parityCombination : parityCombinations)
	                    		{
	                    			localSerialParams.setParity(parityCombination);
	                    			msg.setLength(0);
	                    	    	msg.append(localSerialParams.getPortName())
	                    	    		.append(",BR:").append(localSerialParams.getBaudRateString())
	                    	    		.append(",DB:").append(localSerialParams.getDatabitsString())
	                    	    		.append(",SB:").append(localSerialParams.getStopbitsString())
	    	                    	    .append(",P:").append(localSerialParams.getParityString())
	                    	    		;
	                    			
	                        		String result = null;
	                        		// Any Throwable, including a failed open, becomes the result
	                        		// text so the scan goes on. The close in finally frees the
	                        		// port before the next combination opens it.
	                        		try
	                        		{
		                        		printer.open();
		                        		result = printer.touch();
	                        		}
	                        		catch (Throwable t)
	                        		{
	                        			result = "device touch error: " + t.toString();
	                        		}
	                        		finally
	                        		{
	                        			printer.close();
	                        		}
	                                // Each probe logs one line: port, baud rate, data bits, stop
	                                // bits and parity, then " -> " and the device reply or the
	                                // error.
	                                msg.append(" -> ").append(result).append("\n");
				    				log.debug(msg.toString());
	                    		}
	                		}
                        }
                	}
        		}
    		}
    	}
	}

	/**
	 * Nothing needs releasing here, because each operation closes its own port before returning.
	 */
	@Override
    public void shutdown()
    {
    }

    @Override
    public String getStatus()
    {
    	// Reports only the configured settings and type; the device is not contacted.
    	return serialParams.getStringStatus() + ", printerType: " + printerType;
    }

    @Override
    public synchronized void buzzer(String password)
    	throws PrinterAtolErrorException, PrinterConnectException, DriverException
    {
    	final int operatorPassword = FrkUtils.parseInt(password);

    	// Same pattern as the other operations: open, run one command, and always close.
    	// Exceptions from open or the command propagate after the port is closed.
    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
    		printer.open();
    		printer.buzzer();
        }
        finally
        {
            printer.close();
        }
    }

    @Override
    public synchronized String name(String password)
     throws PrinterConnectException, PrinterErrorException, DriverException
    {
    	final int operatorPassword = FrkUtils.parseInt(password);
    	String result = null;
    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
    		printer.open();
    		result = printer.getName();
        }
        finally
        {
            printer.close();
        }
   		return result;
    }

    @Override
    public synchronized String status(String password)
    	throws PrinterConnectException, PrinterErrorException, DriverException
    {
    	final int operatorPassword = FrkUtils.parseInt(password);
    	String result = null;

    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
            printer.open();
            // The raw PrinterStatus is turned into readable text by formatStatus before the port
            // is closed.
            result = formatStatus(printer.getStatus());
        }
        finally
        {
            printer.close();
        }
   		return result;
    }

	/**
	 * Renders each status flag as Russian text. Where printerType says the model lacks the
	 * matching sensor or FN, a note is appended because that reading cannot be relied on.
	 */
	private String formatStatus(PrinterStatus fiscReg)
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append("Кассир: ").append(fiscReg.cashier);
		sb.append("\nНомер в зале: ").append(fiscReg.hallNumber);
		sb.append("\nПоказания внутренних часов ККМ: ").append(fiscReg.datetime);
		sb.append("\nККМ фискализирована: ").append((fiscReg.isFiscal) ? "да" : "нет");
		sb.append("\nСмена открыта: ").append((fiscReg.isDayOpen) ? "да" : "нет");
		// The flag is inverted: isCashBoxNotOpen true prints "нет" (not open).
		sb.append("\nДенежный ящик открыт: ").append((fiscReg.isCashBoxNotOpen) ? "нет" : "да");
		sb.append("\nВесовой датчик ЧЛ: ").append((fiscReg.isWeightPaperHave)
			? "есть бумага"
			: "нет бумаги");
		if (!printerType.isSensorPaperWeight())
			sb.append(" (модель не содержит датчика)");

		sb.append("\nСостояние датчика крышки: крышка ").append((fiscReg.isCoverOpen) ? "открыта" : "закрыта");
		if (!printerType.isSensorCover())
			sb.append(" (модель не содержит датчика)");

		sb.append("\nНапряжение батарейки: ").append((fiscReg.isBatteriesLow) ? "НИЗКО" : "нормально");
		if (!printerType.isSensorBatteries())
			sb.append(" (модель не содержит датчика)");
		sb.append("\nСостояние ФН: ").append((fiscReg.isActiveFN) ? "активизирован" : "не активизирован");
		if (!printerType.isFN()) sb.append(" (модель не содержит ФН?)");
		sb.append("\nЗаводской номер: ").append(fiscReg.serial);
		sb.append("\nМодель: ").append(fiscReg.modelName);
		sb.append("\nСостояние (режим): ").append(fiscReg.mode.toString());
		sb.append("\nНомер чека (номер последнего+1): ").append(fiscReg.checkNumber);
		sb.append("\nНомер смены (последней закрытой): ").append(fiscReg.dayNumber);
		// Money values go through FrkUtils.formatMDE, while counters and numbers are appended as
		// they are.
		sb.append("\nСумма чека: ").append(FrkUtils.formatMDE(fiscReg.checkSum));
		sb.append("\nПоложение десятичной точки: ").append(fiscReg.decimalDot);
		sb.append("\nНомер порта ККМ: ").append(fiscReg.port);

		sb.append("\nСумма наличных: ").append(FrkUtils.formatMDE(fiscReg.cashTotal));

		sb.append("\nСумма последнего сменного итога продаж: ").append(FrkUtils.formatMDE(fiscReg.lastShiftSalesTotal));

		return sb.toString();
	}

    /**
     * checkType arrives as 1 (sale) or 2 (refund), but a type parsed from the arguments overrides
     * it. The method returns the change as a plain decimal string.
     */
    private String printCheck(int checkType, String... checkArgs)
    		throws PrinterConnectException, PrinterErrorException, DriverException
    {
		List<Check.CheckLine> checkLines = new ArrayList<Check.CheckLine>();
		// Fills the empty checkLines list and returns the other parsed options: type, sums, tax,
		// pay method, tags and e-mail.
		FrkUtils.CommandCheckParameters commandCheckParameters = FrkUtils.processCommandCheckParameters(checkArgs, checkLines, log);
		if (commandCheckParameters.checkType != null)
		{
			// Maps the parsed type to device codes: PAYMENT 1, PAYMENTREFUND 2, PAYMENTCORRECTION
			// 7. Any other value leaves -1, which then replaces checkType.
			int newCheckType = -1;
			switch (commandCheckParameters.checkType)
			{
			case PAYMENT: newCheckType = 1; //кассовый чек
				break;
			case PAYMENTREFUND: newCheckType = 2; //кассовый чек возврата
				break;
			case PAYMENTCORRECTION: newCheckType = 7; //чек коррекции
				break;
			}
			// Example: check() passes 1, but the arguments parse as PAYMENTREFUND, so checkType
			// becomes 2. kkmSumma is then zero and the sufficiency test below is skipped.
			if (newCheckType != checkType)
			{
				log.debug("Driver: overwrite check type from " + checkType + " to " + newCheckType);
				checkType = newCheckType;
			}
		}
		// checkArgs[0] is the operator password and checkArgs[1] the client sum. With fewer than two
		// arguments this throws ArrayIndexOutOfBoundsException before the port is opened.
		final int operatorPassword = FrkUtils.parseInt(checkArgs[0]);
		BigDecimal cashSumma = FrkUtils.processCommandCheckClientsumma(checkArgs[1]);
		/**
		 * Сумма, внесённая покупателем (учитывается только для чека прихода).
		 */
		final BigDecimal kkmSumma = (checkType == 1) ? cashSumma : BigDecimal.ZERO, cent100 = new BigDecimal(100);
		// kkmSumma is the client sum only for type 1; refunds and corrections close with zero.
		// cent100 turns rubles into kopecks, so 12.34 becomes 1234.
		log.debug("Driver: check/checkreturn(clientsumma=" + kkmSumma + ",type="+checkType+"):");
		BigDecimal totalPositionSumma = commandCheckParameters.totalPositionSumma;
		
		// Per-line payMethod, payObject and tax override these check-wide defaults. paymentType0
		// picks the payment type passed to closeCheck.
		Integer _tax = commandCheckParameters.tax, 
				defaultPayMethod = commandCheckParameters.payMethod,
				defaultPayObject = commandCheckParameters.payObject,
				paymentType0 = commandCheckParameters.paymentType;
        // Checked before the port is opened. A client sum of 100 against a total of 150 throws at
        // once; equal sums pass, giving change 0.
        if (checkType == 1 && kkmSumma.compareTo(totalPositionSumma) < 0)
        {
            throw new PrinterAtolErrorException("Денег внесено ("+kkmSumma.toPlainString()+") меньше суммы чека ("+totalPositionSumma.toPlainString()+")");
        }
		
    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        // Holds the failure so the finally block can annul an open check first and only then
        // rethrow.
        Exception brokenCheckAfterException = null;
        try
        {
    		printer.open();
    		
    		// The check is opened before anything else is sent. Then the customer e-mail, cashier
    		// name and cashier INN go as tags 1008, 1021 and 1203, each only when present, encoded
    		// with OFD_TAG_ENCODING.
    		printer.openCheck();
    		printer.opencheck(checkType, commandCheckParameters.onlyElCheck);
    	    if (commandCheckParameters.customerEmail != null)
    	    {
            	printer.sendTLV(1008, commandCheckParameters.customerEmail.getBytes(OFD_TAG_ENCODING));
    	    }
    	    if (commandCheckParameters.cashierName != null)
            	printer.sendTLV(1021, commandCheckParameters.cashierName.getBytes(OFD_TAG_ENCODING));

    	    if (commandCheckParameters.cashierINN != null)
            	printer.sendTLV(1203, commandCheckParameters.cashierINN.getBytes(OFD_TAG_ENCODING));

            for (Check.CheckLine line : checkLines)
    		{
        		// A line without a sum is printed as text only. checkWidth stays -1 unless checkWidth
        		// is configured.
        		if (line.getSumma() == null)
            	{
            		printer.printLine(line.getText(), checkWidth);
            	}
            	else
            	{
                	// Each line's own setting wins; otherwise the check-wide default is used,
                	// which may also be null.
                	Integer payMethod = (line.payMethod != null) ? line.payMethod : defaultPayMethod;
                	Integer payObject = (line.payObject != null) ? line.payObject : defaultPayObject;
                	Integer tax = ((line.tax != null) ? line.tax : _tax);

                	// sale is used when neither pay method nor pay object is known; otherwise
                	// sale_EBh is used with a missing one sent as 0. Quantity is 1000 and a null
                	// tax is sent as 0. longValue drops any fraction of a kopeck: 1.005 becomes
                	// 100.5 and is sent as 100.
                	if (payMethod == null && payObject == null)
                	{
                		printer.sale(line.getText(),
                				line.getSumma().multiply(cent100).longValue(),
                				1000,
                				(tax != null) ? tax.intValue() : 0,
                				line.getDep()
                				);
                	}
                	else
                	{
                		printer.sale_EBh(line.getText(),
                				line.getSumma().multiply(cent100).longValue(),
                				1000,
                				(tax != null) ? tax.intValue() : 0,
                				line.getDep(),
                				(payMethod != null) ? payMethod.intValue() : 0,
                				(payObject != null) ? payObject.intValue() : 0
                				);
                	}
            	}
    		}

    		// Custom tags go after all lines and before closing. A byte[] is sent as is and a
    		// String is encoded, while a Long is sent as one byte holding its low eight bits (300
    		// is sent as 44). Values of any other type are skipped.
    		for (Map.Entry<Integer, Object> entry : commandCheckParameters.customTags.entrySet())
    		{
    			Object value = entry.getValue();
    			if (value instanceof byte[])
    			{
    				printer.sendTLV(entry.getKey(), (byte[]) value);
    			}
    			else if (value instanceof Long)
    			{
    				printer.sendTLV(entry.getKey(), new byte[]{((Long) value).byteValue()});
    			}
    			else if (value instanceof String)
    			{
    				printer.sendTLV(entry.getKey(), ((String) value).getBytes(OFD_TAG_ENCODING));
    			}
    		}
    		
			// closeCheck receives the client sum in kopecks (0 unless a sale) and the payment
			// type, 1 by default. A manual cut follows only when forceCuttingManual is set.
			printer.closeCheck(kkmSumma.multiply(cent100).longValue(), paymentType0 != null ? paymentType0.intValue() : 1);
			if (forceCuttingManual)
				printer.cut();
        }
        catch(Exception e)
        {
            // Not rethrown here, so the finally block can first deal with a check left open.
            brokenCheckAfterException = e;
        }
        finally
        {
            // When the printer reports a check still open, the error is replaced by an annulment
            // message. That message wraps the original error text, or states that the check stayed
            // open even though closing seemed to succeed.
            if(printer.testOnOpenCheckAndNulled())
            {
                // чек не закрыт
                if (brokenCheckAfterException == null)
                {
                	brokenCheckAfterException = new PrinterAtolErrorException("После успешного закрытия чек остался открыт. Чек был аннулирован.");
                }
                else
                {
                	brokenCheckAfterException = new PrinterAtolErrorException("Чек был аннулирован ввиду ошибки: " + brokenCheckAfterException.toString());
                }
            }
    		printer.close();
            // PrinterConnectException and PrinterAtolErrorException are rethrown unchanged. Any
            // other exception is wrapped in PrinterAtolErrorException through its toString.
            if (brokenCheckAfterException != null)
            {
            	if (brokenCheckAfterException instanceof PrinterConnectException)
            	{
                    throw (PrinterConnectException)brokenCheckAfterException;
            	}
            	else if (brokenCheckAfterException instanceof PrinterAtolErrorException)
	           	{
                    throw (PrinterAtolErrorException)brokenCheckAfterException;
	           	}
                throw new PrinterAtolErrorException(brokenCheckAfterException.toString());
            }
        }
   		// Change equals client sum minus total: 200 against 150.50 gives "49.50". For refunds
   		// kkmSumma is zero, so 150.50 gives "-150.50".
   		return kkmSumma.subtract(totalPositionSumma).toPlainString(); //сдача
    }

    @Override
    public synchronized String check(final String... checkArgs)
    	throws PrinterConnectException, PrinterErrorException, DriverException
    {
   		// Sale check, device code 1, unless the arguments carry another type.
   		return printCheck(1, checkArgs);
    }

    @Override
    public synchronized String checkreturn(final String... checkreturnArgs)
    	throws PrinterConnectException, PrinterErrorException, DriverException
    {
   		// Refund check, device code 2, unless the arguments carry another type.
   		return printCheck(2, checkreturnArgs);
    }

    @Override
    public synchronized void xreport(String password)
    	throws PrinterConnectException, PrinterErrorException, DriverException
    {
    	final int operatorPassword = FrkUtils.parseInt(password);
    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
            printer.open();
    		// xreport and divreport send the same command and differ only in its argument: 1 here,
    		// 2 there.
    		printer.xreport(1);
        	if (forceCuttingManual) printer.cut();
        }
        finally
        {
            printer.close();
        }
    }

    @Override
    public synchronized void divreport(String password)
    	throws PrinterConnectException, PrinterErrorException, DriverException
    {
    	final int operatorPassword = FrkUtils.parseInt(password);
    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
            printer.open();
    		printer.xreport(2);
        	if (forceCuttingManual) printer.cut();
        }
        finally
        {
            printer.close();
        }
    }
    
    @Override
    public synchronized void zreport(String password)
    		throws PrinterConnectException, PrinterErrorException, DriverException
    {
    	final int operatorPassword = FrkUtils.parseInt(password);
    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
            printer.open();
    		// Runs the shift-closing report, followed by a cut when manual cutting is forced.
    		printer.zreport();
        	if (forceCuttingManual) printer.cut();
        }
        finally
        {
            printer.close();
        }
    }

    @Override
    public synchronized void printtext(String... printtextArgs)
    		throws PrinterErrorException, PrinterConnectException, DriverException
    {
		// printtextArgs[0] is the operator password and every later element is one line. An empty
		// array throws before the port is opened.
		final int operatorPassword = FrkUtils.parseInt(printtextArgs[0]);

    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
    		printer.open();
            // Starts at index 1 to skip the password.
            for (int ai = 1; ai < printtextArgs.length; ai++)
            {
            	// When cutterDisabled is set, the "!CUT%)" marker is skipped.
            	if ("!CUT%)".equals(printtextArgs[ai]))
            	{
            		if (!cutterDisabled)
            			printer.cut();
            	}
            	else
            	{
            		// Each line is printed with the configured checkWidth, -1 by default.
            		printer.printLine(printtextArgs[ai], checkWidth);
            	}
            }
        }
        finally
        {
            printer.close();
        }
    }
    
    @Override
    public synchronized String purecommand(String password,  String command)
    		throws PrinterConnectException, PrinterErrorException, DriverException
    {
    	final int operatorPassword = FrkUtils.parseInt(password);
        // Stays "?" when pureCmd returns no buffer; otherwise it is the reply buffer's text.
        String result = "?";
    	AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
            printer.open();
            BGByteBuffer in = printer.pureCmd(command);
            if (in != null)
            	result = in.toString();
        }
        finally
        {
            printer.close();
        }
    	return result;
    }

    @Override
    public synchronized void repeatcheck(String password)
    		throws NotImplementedException
    {
    	// This and the next four operations throw NotImplementedException without opening the
    	// port.
    	throw new NotImplementedException();
    }

    @Override
    public synchronized String returnscheck(String password, String sumValueS, String paperType, String checkType)
    		throws PrinterConnectException, PrinterAtolErrorException, DriverException
    {
    	throw new NotImplementedException();
    }

    @Override
    public synchronized String closecheck_fix(String paymentType, String checkClosingType)
    	throws NotImplementedException
    {
    	throw new NotImplementedException();
    }

    @Override
    public synchronized void continueprint(String password)
    	throws NotImplementedException
    {
    	throw new NotImplementedException();
    }

    @Override
    public synchronized void cancelcheck(String password)
    	throws NotImplementedException
    {
    	throw new NotImplementedException();
    }

    @Override
    public synchronized void openday(String password)
            throws DriverException, PrinterConnectException, PrinterErrorException
    {
        final int operatorPassword = FrkUtils.parseInt(password);
        AtolPrinter printer = new AtolPrinter(serialParams, printerType, passwordForAccess, operatorPassword, log);
        try
        {
            printer.open();
    		// Opens the shift with the fixed text "Открытие смены", then cuts only when manual
    		// cutting is forced.
    		printer.openDay("Открытие смены");
    		if (forceCuttingManual)
    			printer.cut();
        }
        finally
        {
            printer.close();
        }
    }
}
