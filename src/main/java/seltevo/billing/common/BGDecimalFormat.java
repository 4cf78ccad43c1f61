/*
 * Builds a DecimalFormat from the given pattern, then replaces its decimal separator, minus sign
 * and grouping separator with a dot, a hyphen and a space.
 */
package seltevo.billing.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class BGDecimalFormat extends DecimalFormat 
{
	public BGDecimalFormat(String pattern)
	{
		super(pattern);
		// The symbols start from the default locale, so only these three are fixed and the others
		// stay locale-dependent.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	    symbols.setDecimalSeparator('.');
	    symbols.setMinusSign('-');
	    symbols.setGroupingSeparator(' ');
	    setDecimalFormatSymbols(symbols);
	}
}
