/*
 * Titled border whose frame is always an etched border carrying the given title.
 */
package seltevo.billing.module.common;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Рамка с заголовком
 */
public class BGTitleBorder
	extends TitledBorder
{
	public BGTitleBorder( String title )
	{
		super( BorderFactory.createEtchedBorder(), title );
	}
}
