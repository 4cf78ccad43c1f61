/*
 * Tool bar that turns an Action into a button and returns it for further setup.
 */
package seltevo.billing.module.common;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Панель инструментов диалога
 */
public class DialogToolBar
	extends JToolBar
{
	public JButton addButton( Action action )
	{
		return add( action );
	}
}
