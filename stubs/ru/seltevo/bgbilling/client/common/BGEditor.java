// Stand-in for the billing client application's editor panel: outside the client it has no
// actions and is never in edit mode.
package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class BGEditor
	extends JPanel
{
	public void addActionListener( String command, ActionListener listener )
	{
	}

	public boolean isEdit()
	{
		return false;
	}

	public boolean performAction( String actionName )
	{
		return false;
	}
}
