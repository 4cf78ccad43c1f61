/*
 * Emulates a cash-check printer: each command writes its name and arguments to standard output
 * through printCall and returns a fixed reply. No state is kept between calls. The one computed
 * result is in check, which reads the paid amount and the positions through FrkUtils and returns
 * the change.
 */
package ru.seltevo.frk.driver.emu;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.frk.driver.ICashCheckDriver;
import ru.seltevo.frk.server.DriverException;
import ru.seltevo.frk.server.FrkException;
import ru.seltevo.frk.server.PrinterErrorException;
import ru.seltevo.frk.utils.FrkUtils;

public class Driver implements ICashCheckDriver
{
	private static final Logger log = Logger.getLogger(Driver.class);

	@Override
	public void init(Map<String, String> params)
	{
		printCall("init");
	}

	@Override
	public void touchDriver()
	{
		log.debug("emulator is always ready (;");
	}

	@Override
	public synchronized void buzzer(String h )
	{
		printCall("buzzer", h);
	}

	@Override
	public synchronized void printtext( String... text )
	{
		// The cast passes the whole array as a single vararg element, so printCall prints it
		// through its String[] branch, e.g. check('pass','100').
		printCall("printtext", (Object) text);

		// Prints a fixed hint of the argument layout after the call line.
		System.out.println("#(pass,[lines,])");
	}

	@Override
	public synchronized String name( String h )
	{
		printCall("name", h);
		return "driver-emulator";
	}

	@Override
	public synchronized String status( String h )
	{
		printCall("status", h);
		return "Состояние: OK";
	}

	@Override
	public synchronized void xreport( String h )
	{
		printCall("xreport", h);
	}

	@Override
	public synchronized void zreport( String h )
	{
		printCall("zreport", h);
	}

	@Override
	public synchronized void divreport( String h )
	{
		printCall("divreport", h);
	}

	@Override
	public synchronized String check( String... params )
		throws PrinterErrorException, DriverException
	{
		printCall("check", (Object) params);

		System.out.println("#(pass,clientsumma,[summ|'STRING',text,division])");

		// params must hold at least two elements, because params[1] is read as the amount paid.
		BigDecimal clientsumma = FrkUtils.processCommandCheckClientsumma(params[1]);
		// Null is passed for the line list and the logger, so only the total is used here.
		FrkUtils.CommandCheckParameters commandCheckParameters = FrkUtils.processCommandCheckParameters(params, null, null);
		BigDecimal summa = commandCheckParameters.totalPositionSumma;
		// Change is paid minus total, e.g. 100.00 against 73.50 gives "26.50"; an equal amount
		// gives zero, and a smaller one throws.
		if (clientsumma.compareTo(summa) < 0)
		{
			throw new PrinterErrorException("Денег внесено ("+clientsumma.toPlainString()+") меньше суммы чека ("+summa.toPlainString()+")");
		}
		else
		{
			return clientsumma.subtract(summa).toPlainString();
		}
	}

	@Override
	public synchronized String checkreturn( String... text )
	{
		printCall("checkreturn", (Object) text);

		System.out.println("#(pass,clientsumma,[summ|'STRING',text,division])");

		return "?";
	}

	@Override
	public synchronized String returnscheck( String divisionNumber, String summa, String text, String idReturnCheck)
	{
		printCall("returnscheck", divisionNumber, summa, text, idReturnCheck );

		System.out.println("#(pass,divisionNumber,summa,text)");

		return "123456789.0";
	}

	@Override
	public String closecheck_fix( String summa, String text2)
	{
		printCall("closecheck_fix", summa, text2 );

		System.out.println("#(pass,summa)");

		return "123456789.0";
	}

	@Override
	public void continueprint( String cmdParams )
	{
		printCall("continueprint", cmdParams);
	}

	@Override
	public String purecommand( String cmdName, String cmdParams)
	{
		printCall("purecommand", cmdName, cmdParams);

		return "emulator ;)";
	}

	@Override
	public void repeatcheck( String text )
	{
		printCall("repeatcheck", text);
	}

	@Override
	public synchronized void cancelcheck( String cmdParams) throws FrkException
	{
		printCall("cancelcheck", cmdParams);
	}

	/**
	 * Prints one line such as "driver emulator: name('1')". String arguments and the elements of
	 * String[] arguments are quoted and joined by commas, and arguments of any other type,
	 * including null, are skipped. The first flag covers only top-level Strings, and each array
	 * has its own first2 flag.
	 */
	private static synchronized void printCall( String cmdName, Object... params )
	{
		System.out.print("driver emulator: " + cmdName+"(");

		if( params != null )
		{
			boolean first = true;
			for (Object param : params)
			{
				if( param instanceof String )
				{
					if( first )
					{
						first = false;
					}
					else
					{
						System.out.print(",");
					}

					System.out.print("'" + param + "'");
				}
				else
				{
					if( param instanceof String[] )
					{
						boolean first2 = true;
						for (String param2 : (String[]) param)
						{
							if (first2)
							{
								first2 = false;
							}
							else
							{
								System.out.print(",");
							}

							System.out.print("'" + param2 + "'");
						}
					}
				}
			}
		}

		System.out.println(")");
	}

	@Override
	public void shutdown()
	{
		// Called with no arguments, this prints "driver emulator: #shutdown()".
		printCall("#shutdown");
	}

	@Override
	public String getStatus()
	{
		return "good (:";
	}

	@Override
	public void openday( String cmdParams )
	{
		printCall("openday", cmdParams);
	}
}
