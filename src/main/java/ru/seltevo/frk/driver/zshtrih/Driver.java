/*
 * Connects a fiscal cash register on a serial port to the cash-check driver interface. init copies
 * port and timing settings from a property map into fields, and each printing or query method then
 * drives the device through a ShtrihFRKPrinter built from those settings and a password parsed
 * from text. Money arrives as decimal strings, is scaled to hundredths for the device, and device
 * totals come back in hundredths and are formatted as "units.hundredths". Every method except
 * init, shutdown and getStatus is synchronized on the driver, so only one of them can use the port
 * at a time.
 */
package ru.seltevo.frk.driver.zshtrih;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.driver.shtrih.PrinterShtrihErrorException;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.BGByteBuffer;
import ru.seltevo.frk.utils.FrkUtils;
import ru.seltevo.frk.utils.SerialParameters;

/**
 * Each operation builds a new ShtrihFRKPrinter from serialParameters and the parsed password,
 * opens it, works only if open() returned true, and closes it in finally even when open() failed.
 */
public class Driver implements ICashCheckDriver
{
    /**
     * Connection settings shared by every operation and passed to each new printer; init changes
     * only the keys present in the map, so absent keys keep the values set when SerialParameters
     * is constructed.
     */
    private SerialParameters serialParameters = new SerialParameters ();
    /**
     * Passed to every ShtrihFRKPrinter constructor, including the probing printer in touchDriver.
     */
    private int oneByteTimeout = 100;
    
    /**
     * This value and waitNoprintNumtry are always passed together to _waitToNoPrint before any
     * operation that prints.
     */
    private int waitNoprintTimeout = 1000;
    private int waitNoprintNumtry = 20;
    /**
     * Read only by the cut marker in printtext; reports and checks ignore it and follow
     * cutterForceManual.
     */
    private boolean cutterDisabled = false;
    /**
     * When true, cutPaper runs after reports, checks, returns, emergency close, continueprint and
     * repeatcheck, but not after openday, buzzer or cancelcheck.
     */
    private boolean cutterForceManual = false;
    /**
     * When true, the device beeps after check, returnscheck and closecheck_fix succeed.
     */
    private boolean buzzerOnCheck = false;
    
    private static final Logger log = Logger.getLogger (Driver.class);
    
    /**
     * Serial keys go to the SerialParameters setters as raw strings; the numeric and boolean keys
     * go through FrkUtils, with the current field value passed as the second argument alongside
     * the map value, which is null when the key is absent.
     */
    @Override
    public void init(Map<String, String> props)
    {
        if (props.containsKey ("portName"))
        {
            serialParameters.setPortName(props.get ("portName"));
        }
        if (props.containsKey ("baudRate"))
        {
            serialParameters.setBaudRate (props.get ("baudRate"));
        }
        if (props.containsKey ("flowControlIn"))
        {
            serialParameters.setFlowControlIn (props.get ("flowControlIn"));
        }
        if (props.containsKey ("flowControlOut"))
        {
            serialParameters.setFlowControlOut (props.get ("flowControlOut"));
        }
        if (props.containsKey ("databits"))
        {
            serialParameters.setDatabits (props.get ("databits"));
        }
        if (props.containsKey ("stopbits"))
        {
            serialParameters.setStopbits (props.get ("stopbits"));
        }
        if (props.containsKey ("parity"))
        {
            serialParameters.setParity (props.get ("parity"));
        }
        oneByteTimeout = FrkUtils.parseInt (props.get ("oneByteTimeout"), oneByteTimeout);
        waitNoprintTimeout = FrkUtils.parseInt (props.get ("waitNoprintTimeout"), waitNoprintTimeout);
        waitNoprintNumtry = FrkUtils.parseInt (props.get ("waitNoprintNumtry"), waitNoprintNumtry);
        cutterDisabled = FrkUtils.parseBoolean (props.get ("cutterDisabled"), cutterDisabled);
        cutterForceManual = FrkUtils.parseBoolean (props.get ("cutterForceManual"), cutterForceManual);
        buzzerOnCheck = FrkUtils.parseBoolean (props.get ("buzzerOnCheck"), buzzerOnCheck);
    }
    
    /**
     * Only logs results and never changes serialParameters, so it is a diagnostic aid and not
     * auto-configuration.
     */
    @Override
    public synchronized void touchDriver()
    {
        // проверка доступности драйвера
        StringBuilder sb = new StringBuilder ();
        String portNames[] = SerialPortList.getPortNames();
        sb.append ("available serial ports:\n");
        for (String portName : portNames)
        {
            sb.append (portName).append ("\n");
        }
        // A returned array cannot have a negative length, so this test means no ports; the scan
        // loop below then runs zero times and only this note is logged.
        if (portNames.length <= 0)
        {
            sb.append ("not available com ports!\n");
        }
        log.debug (sb.toString ());
        
        // The probed space per port is 7 baud rates × 1 × 1 × 2 data-bit settings × 1 × 3 parities
        // = 42 attempts, each logged as one debug line.
        int baudRates[] = {2400, 4800, 9600, 19200, 38400, 57600, 115200};
		int flowControlInValues[] = {
			SerialPort.FLOWCONTROL_NONE,
		};
		int flowControlOutValues[] = {
			SerialPort.FLOWCONTROL_NONE,
		};
		int databitsValues[] = {
			SerialPort.DATABITS_7,
			SerialPort.DATABITS_8,
		};
		int stopbitsValues[] = {
			SerialPort.STOPBITS_1,
		};
		int parityValues[] = {
			SerialPort.PARITY_NONE,
			SerialPort.PARITY_EVEN,
			SerialPort.PARITY_ODD,
		};

		// One SerialParameters object is changed in place between attempts and one printer,
		// created with password 0, is reused for every combination.
		SerialParameters sp = new SerialParameters ();
		ShtrihFRKPrinter fp = new ShtrihFRKPrinter (sp, oneByteTimeout, 0, log);
		
		for (String portName : portNames)
		{
			sp.setPortName (portName);
			for (int baudRate : baudRates)
			{
				sp.setBaudRate (baudRate);
				for (int flowControlIn : flowControlInValues)
				{
					sp.setFlowControlIn (flowControlIn);
					for (int flowControlOut : flowControlOutValues)
					{
						sp.setFlowControlOut (flowControlOut);
						for (int databits : databitsValues)
						{
							sp.setDatabits (databits);
							for (int stopbits : stopbitsValues)
							{
								sp.setStopbits (stopbits);
								for (int parity : parityValues)
								{
									sp.setParity (parity);
									StringBuilder b = new StringBuilder ();
									b.append (sp.getPortName()).append (",BR:");
									b.append (sp.getBaudRateString()).append (",DB:");
									b.append (sp.getDatabitsString()).append (",SB:");
									b.append (sp.getStopbitsString()).append (",P:");
									b.append (sp.getParityString());
									// The result string of each attempt is only logged; nothing
									// here stops early when a combination answers.
									String res = fp._touch ();
									b.append (" -> ").append (res).append ("\n");
									log.debug (b.toString ());
								}
							}
						}
					}
				}
			}
		}
    }

    @Override
    public synchronized void buzzer(String passwordText) throws PrinterShtrihErrorException, PrinterConnectException, DriverException
    {
        // Unlike the printing operations, the beep is sent without waiting for printing to finish.
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
		        fp.buzzer();
            }
        }
        finally
        {
            fp.close ();
        }
    }

    @Override
    public synchronized void printtext(String... params) throws PrinterShtrihErrorException, PrinterConnectException, DriverException
    {
        // params[0] is always the password, so an empty params array throws before any printer is
        // created.
        int password = FrkUtils.parseInt (params[0]);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                // The wait runs once before the loop, not between the strings that follow.
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
                
                // Starts at 1 because params[0] is the password.
                for (int i = 1; i < params.length; i++)
                {
                    String str = params[i];
                    // The marker cuts only while the cutter is enabled; with cutterDisabled it
                    // is skipped.
                    if ("!CUT%)".equals (str))
                    {
                        // спец метка для отрезки
                        if (! cutterDisabled)
                            fp.cutPaper ();
                    }
                    else
                    {
                        // The false flag differs from check, which passes true for its text lines.
                        fp.printText (str, false);
                    }
                }
            }
        }
        finally
        {
            fp.close ();
        }
    }

    @Override
    public synchronized String name(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        // Stays null and is returned as null when open() returns false.
        String name = null;

        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
		        name = fp.getName();
            }
        }
        finally
        {
            fp.close ();
        }

        return name;
    }

    @Override
    public synchronized String status(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        // Remains empty, so an empty string is returned, when open() returns false.
        StringBuffer sb = new StringBuffer (1024);

        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
		        PrinterStatus ps = fp.getStatusShort();
                // Throwing here still runs the finally block, so the port is closed before the
                // exception leaves the method.
                if (ps == null) {
                    throw new PrinterConnectException("no valid status reply");
                }

                // Each flag is shown with its own Russian word pair, so the true word differs by
                // field; for example a true lever flag reads as lowered and a true cover flag as
                // raised.
                sb.append ("Порядковый номер оператора: ").append (ps.operatorNum);
                sb.append ("\nРулон операционного журнала: ").append (ps.rulonOpJournal ? "есть" : "нет");
                sb.append ("\nРулон чековой ленты: ").append (ps.rulonVoucherTape ? "есть" : "нет");
                sb.append ("\nЭКЛЗ: ").append (ps.haveEKLZ ? "есть" : "нет");
                sb.append ("\nОптический датчик операционного журнала: ").append (ps.paperOpJournal ? "бумага есть" : "бумаги нет");
                sb.append ("\nОптический датчик чековой ленты: ").append (ps.paperVoucherTape ? "бумага есть" : "бумаги нет");
                sb.append ("\nРычаг термоголовки контрольной ленты: ").append (ps.leverPrintheadControlTape ? "опущен" : "поднят");
                sb.append ("\nРычаг термоголовки чековой ленты: ").append (ps.leverPrintheadVoucherTape ? "опущен" : "поднят");
                sb.append ("\nКрышка корпуса ФР: ").append (ps.coverCorpsFR ? "поднята" : "опущена");
                sb.append ("\nДенежный ящик: ").append (ps.moneyBox ? "открыт" : "закрыт");
                sb.append ("\nЭКЛЗ почти заполнена: ").append (ps.filledEKLZ ? "да" : "нет");
                // Mode and submode are each shown as the number followed by its text description.
                sb.append ("\nРежим ФР: ").append ("#" + ps.modeNumString() + " : " + ps.modeString ());
                sb.append ("\nПодрежим ФР: ").append ("#" + ps.submode + " : " + ps.submodeString ());
                sb.append ("\nКоличество операций в чеке: ").append (ps.operationCount);
                sb.append ("\nНапряжение резервной батареи: ").append (ps.voltageBackupBattery);
                sb.append ("\nНапряжение источника питания: ").append (ps.voltagePowerSource);
                sb.append ("\nКод ошибки ФП: ").append (ps.errorFP);
                sb.append ("\nКод ошибки ЭКЛЗ: ").append (ps.errorEKLZ);
	        }
        }
        finally
        {
            fp.close ();
        }

        return sb.toString();
    }

    @Override
    public synchronized void xreport(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
		        fp.xreport();
                // Cuts only after the report call returns without throwing.
                if (cutterForceManual)
                {
                    fp.cutPaper ();
                }
            }
        }
        finally
        {
            fp.close ();
        }
    }

    @Override
    public synchronized void divreport(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
		        fp.divreport ();
                if (cutterForceManual)
                {
                    fp.cutPaper ();
                }
            }
        }
        finally
        {
            fp.close ();
        }
    }
    
    @Override
    public synchronized void zreport(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
                fp.zreport();
                if (cutterForceManual)
                {
                    fp.cutPaper ();
                }
            }
        }
        finally
        {
            fp.close ();
        }
    }

    /**
     * params[0] is the password, params[1] the amount the client handed over, and the remaining
     * entries are parsed by FrkUtils into checkLines and the totals in allPar.
     */
    @Override
    public synchronized String check(String... params) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (params[0]);
        BigDecimal clientsumma = FrkUtils.processCommandCheckClientsumma (params[1]);
        // Scales decimal amounts to hundredths; 12.34 becomes 1234, and since longValue drops the
        // fraction, 12.345 becomes 1234.
        BigDecimal fpMultiplier = new BigDecimal (100);
        log.debug ("Driver: check(clientsumma=" + clientsumma + "):");
        
        List<Check.CheckLine> checkLines = new ArrayList<Check.CheckLine> ();
        FrkUtils.CommandCheckParameters allPar = FrkUtils.processCommandCheckParameters (params, checkLines, log);
        
        Integer pt = allPar.paymentType;
        // The sufficiency check runs before the port is opened, so a short payment reaches the
        // device not at all; an exactly equal amount passes.
        if (clientsumma.compareTo (allPar.totalPositionSumma) < 0)
        {
            throw new PrinterShtrihErrorException ("Денег внесено (" + clientsumma.toPlainString() + ") меньше суммы чека (" + allPar.totalPositionSumma.toPlainString() + ")");
        }

        long res = 0;
	    
	    ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);

		        for (Check.CheckLine pos : checkLines)
                {
                    // A line without a sum is printed as text instead of being sold.
                    if (pos.getSumma () == null)
                    {
                        // текстовая строка
                        fp.printText (pos.getText (), true);
                    }
                    else
                    {
                        // позиция
                        fp.sale (
                            1000
                            , pos.getSumma ().multiply(fpMultiplier).longValue()
                            , pos.getDep ()
                            , pos.getText ()
                            , 0, 0, 0, 0);
                    }
                }

                long cash = 0;
                long terminal = 0;
                long noncash = 0;
                long credit = 0;

                // The whole amount handed over, not the check total, goes into the single slot
                // chosen by payment type; for a check total of 90.00 paid with 100.00 in cash,
                // cash is 10000.
                long sum = clientsumma.multiply (fpMultiplier).longValue ();
                // null is tested first because comparing a null Integer with 1 would unbox it and
                // throw NullPointerException.
                if (pt == null || pt == 1)
                {
                    cash = sum;
                }
                else if (pt == 2)
                {
                    terminal = sum;
                }
                else if (pt == 3)
                {
                    noncash = sum;
                }
                else if (pt == 4)
                {
                    credit = sum;
                }
                else
                {
                    throw new DriverException ("payment type must be 1..4");
                }

                // The value returned by closeCheck becomes the method's result; it stays 0 when
                // open() returned false.
                res = fp.closeCheck (cash, terminal, noncash, credit, 0, "", 0, 0, 0, 0);

                if (buzzerOnCheck)
                {
                    fp.buzzer ();
                }
                if (cutterForceManual)
                {
                    fp.cutPaper ();
                }
	        }
        }
        finally
        {
            fp.close ();
        }

		// Splits hundredths into whole and fractional parts: 1234 gives "12.34", 5 gives "0.05",
		// and the default 0 gives "0.00".
		return String.valueOf (res / 100) + "." + String.format ("%02d", res % 100);
    }

    @Override
    public synchronized String checkreturn(String... params) throws NotImplementedException
    {
        throw new NotImplementedException ();
    }

    @Override
    public synchronized String returnscheck(String passwordText, String sale, String clientsumma, String text) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        // The sale argument is parsed as the department passed to saleback, with 0 as the second
        // argument to parseInt.
        int dep = FrkUtils.parseInt (sale, 0);
        // Converts to hundredths, rounded; a null or non-numeric
        // string throws before the port is opened.
        long summa = Math.round (Double.parseDouble (clientsumma) * 100);
        
        long res = 0;
	    
	    ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
		        // One return line carries the full amount, and the check is then closed with that
		        // same amount as cash; "150.5" gives 15050 for both calls.
		        fp.saleback (1000, summa, dep, text, 0, 0, 0, 0);
                res = fp.closeCheck (summa, 0, 0, 0, 0, "", 0, 0, 0, 0);
                if (buzzerOnCheck)
                {
                    fp.buzzer ();
                }
                if (cutterForceManual)
                {
                    fp.cutPaper ();
                }
	        }
        }
        finally
        {
            fp.close ();
        }

		return String.valueOf (res / 100) + "." + String.format ("%02d", res % 100);
    }

    @Override
    public synchronized String closecheck_fix(String passwordText, String clientsumma) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        // Closes a check left open on the device, paying the given amount as cash with a fixed
        // text line.
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        long res = 0;
        
        // Parsing happens before the try, so a null or non-numeric amount throws before open or
        // close is called.
        double sum = Double.parseDouble (clientsumma);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
                // Rounding instead of casting matters here: 19.99 × 100 is 1998.9999999999998 in
                // double arithmetic, which Math.round turns into 1999 while a cast would give
                // 1998.
                res = fp.closeCheck (Math.round (sum * 100), 0, 0, 0, 0, "экстренное закрытие чека", 0, 0, 0, 0);
                if (buzzerOnCheck)
                {
                    fp.buzzer ();
                }
                if (cutterForceManual)
                {
                    fp.cutPaper ();
                }
	        }
        }
        finally
        {
            fp.close ();
        }

		return String.valueOf (res / 100) + "." + String.format ("%02d", res % 100);
    }
    
    @Override
	public synchronized void continueprint(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
	{
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
        		// Runs only after the wait, so the device is no longer printing when asked to
        		// resume.
        		fp.continuePrint ();
                if (cutterForceManual)
                {
                    fp.cutPaper ();
                }
            }
        }
        finally
        {
            fp.close ();
        }
	}

	@Override
	public synchronized String purecommand(String passwordText, String command) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
	{
        int password = FrkUtils.parseInt (passwordText);
        // Returned unchanged when open() returns false or pureCmd returns null.
        String result = "?";
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
        		// The command string is passed through to pureCmd, and the reply is returned as
        		// the BGByteBuffer string form.
        		BGByteBuffer buf = fp.pureCmd (command);
                if (buf != null)
                {
                    result = buf.toString ();
                }
            }
        }
        finally
        {
            fp.close ();
        }
        return result;
	}
    
	@Override
	public synchronized void repeatcheck(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
        		// The repeated document is cut afterwards only under cutterForceManual.
        		fp.repeatDoc ();
                if (cutterForceManual)
                {
                    fp.cutPaper ();
                }
            }
        }
        finally
        {
            fp.close ();
        }
    }

	@Override
	public synchronized void cancelcheck(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
        		// Cancels without first waiting for printing to end, unlike the other check
        		// operations.
        		fp.cancelCheck ();
            }
        }
        finally
        {
            fp.close ();
        }
    }

    /**
     * Nothing is kept open between calls, since each operation closes its own printer in finally.
     */
    @Override
    public void shutdown()
    {
    }

    @Override
    public String getStatus()
    {
        // Reports only the configured port and baud rate without contacting the device, and is not
        // synchronized.
        return "portName=" + serialParameters.getPortName() + ", baudRate = " + serialParameters.getBaudRate();
    }

    @Override
    public synchronized void openday(String passwordText) throws PrinterConnectException, PrinterShtrihErrorException, DriverException
    {
        int password = FrkUtils.parseInt (passwordText);
        ShtrihFRKPrinter fp = new ShtrihFRKPrinter (serialParameters, oneByteTimeout, password, log);
        try
        {
            if (fp.open ())
            {
                fp._waitToNoPrint (waitNoprintTimeout, waitNoprintNumtry);
		        // No paper cut follows here, even when cutterForceManual is set.
		        fp.openDay ();
            }
        }
        finally
        {
            fp.close ();
        }
    }
}
