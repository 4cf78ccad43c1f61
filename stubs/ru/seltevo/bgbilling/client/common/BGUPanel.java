// Stand-in for the billing client application's panel with named actions: outside the client it
// performs none.
package ru.seltevo.bgbilling.client.common;

import javax.swing.JPanel;

public class BGUPanel
	extends JPanel
{
	public boolean performAction( String actionName )
	{
		return false;
	}
}
