/*
 * Message exception for a printer call refused because the user is not logged in on the printer.
 */
package ru.seltevo.bgbilling.plugins.cashcheck.common;

import ru.seltevo.bgbilling.common.BGMessageException;

/**
    Ошибка принтера: пользователь не авторизован на принтере.
 */
public class BGPrinterNotloggedMessageException extends BGMessageException
{
	public BGPrinterNotloggedMessageException()
	{
	}

	public BGPrinterNotloggedMessageException( String aMessage )
	{
		super( aMessage );
	}
}
