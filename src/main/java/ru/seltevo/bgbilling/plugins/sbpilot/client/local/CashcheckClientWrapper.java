/*
 * Sends text to a cash register print server through CmdProtocolClient: the constructor parses the
 * address once, and each print call opens its own connection, sends the text with the stored
 * password and closes it.
 */
package ru.seltevo.bgbilling.plugins.sbpilot.client.local;

import java.io.IOException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.frk.client.CmdProtocolClient;

public class CashcheckClientWrapper
{
	private String host;
	private int port;
	private String password;

	public CashcheckClientWrapper( String address, String password )
		throws BGException
	{
		try
		{
			// Expects "host:port"; without a colon parts[1] throws, a non-numeric port makes
			// parseInt throw, and both end as the BGException below.
			String parts[] = address.split(":");
			this.host = parts[0];
			this.port = Integer.parseInt(parts[1]);
			this.password = password;
		}
		catch (Exception e)
		{
			throw new BGException("Ошибка конфигурации соединения с cashcheckserver", e);
		}
	}

	public void print( String printString, boolean doCut, String pattern ) throws BGException
	{
		try (CmdProtocolClient client = new CmdProtocolClient(host, port))
		{
			if ( pattern != null ) {
				// Every regex match of pattern becomes a cut marker on its own line, so one string
				// can give several cut receipts; a null pattern leaves the text as is.
				printString = printString.replaceAll( pattern, "\n!CUT%)\n" );
			}
			if ( doCut ) printString += "\n!CUT%)";
			client.connect();
			// A false result from send is reported together with the server's reply text.
			if ( !client.send("printtext", password, printString) )
				throw new BGException("Ошибка! ККМ сказала: "+client.getReply());
		}
		catch (IOException e)
		{
			throw new BGException("Ошибка обмена с сервером печати ККМ:\n"+e.getMessage(), e);
		}
	}
}
