/*
 * JButton that can be built with its text, action command and listener in one call; a null
 * listener is simply not added.
 */
package seltevo.billing.module.common;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Кнопка
 */
public class BGButton
	extends JButton
{
	public BGButton()
	{
	}

	public BGButton( String text, String command, ActionListener listener )
	{
		super( text );
		setActionCommand( command );
		if( listener != null )
			addActionListener( listener );
	}
}
