// Stand-in for the billing server's fiscalizator (the cashcheck plugin's server part, not in this repo): its implementations
// are the billing server's, so every type gets a plain Fiscalizator for the printer, which does nothing.
package ru.seltevo.bgbilling.plugins.cashcheck.server.fisc;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.plugins.cashcheck.common.Printer;

public abstract class Fiscalizator
{
	public static Fiscalizator getFiscalizatorImpl( Printer.FiscalizatorType type, Printer printer )
		throws BGException
	{
		return new Fiscalizator()
		{
		};
	}
}
