// Stand-in for the billing client application's table renderer of dates: formats a Date or
// Calendar with the given pattern.
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

public class DatetimeTableCellRenderer
	extends DefaultTableCellRenderer.UIResource
{
	private final String pattern;

	public DatetimeTableCellRenderer( String pattern )
	{
		this.pattern = pattern;
	}

	@Override
	protected void setValue( Object value )
	{
		if( value instanceof Calendar )
			value = ((Calendar)value).getTime();
		setText( value instanceof Date ? new SimpleDateFormat( pattern ).format( (Date)value ) : value == null ? "" : value.toString() );
	}
}
