// Stand-in for the billing application's plug-in manager: no plug-ins are installed here, so no
// extension point has extensions.
package ru.seltevo.bgbilling.kernel.plugin.common;

import java.util.ArrayList;
import java.util.List;

public class BGPluginManagerBase
{
	private static final BGPluginManagerBase manager = new BGPluginManagerBase();

	public static BGPluginManagerBase getManager()
	{
		return manager;
	}

	public List<BGPlugInElement> getExtensions( String point, boolean all )
	{
		return new ArrayList<BGPlugInElement>();
	}
}
