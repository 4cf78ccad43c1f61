// Stand-in for the billing server's fiscalizator (the cashcheck plugin's server part, not in this repo).
package ru.seltevo.bgbilling.plugins.cashcheck.server.fisc;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.plugins.cashcheck.common.Printer;

public abstract class Fiscalizator
{
	public static Fiscalizator getFiscalizatorImpl( Printer.FiscalizatorType type, Printer printer )
		throws BGException
	{
		throw new BGException( "Fiscalizator " + type + " is part of the billing server" );
	}
}
