// Stand-in for the billing application's plug-in extension element (its XML and the plug-in that
// declares it); no plug-ins are loaded here.
package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

public class BGPlugInElement
{
	public Element getElement()
	{
		return null;
	}

	public Object getPlugin()
	{
		return null;
	}
}
