// Stand-in for the billing client application's table renderer of periods: "dd.MM.yyyy - dd.MM.yyyy".
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.common.model.Period;

public class PeriodTableCellRenderer
	extends DefaultTableCellRenderer.UIResource
{
	@Override
	protected void setValue( Object value )
	{
		if( value instanceof Period )
		{
			Period period = (Period)value;
			setText( format( period.getDateFrom() ) + " - " + format( period.getDateTo() ) );
		}
		else
		{
			setText( value == null ? "" : value.toString() );
		}
	}

	private static String format( Date date )
	{
		return date == null ? "" : new SimpleDateFormat( "dd.MM.yyyy" ).format( date );
	}
}
