// Stand-in for the billing client application's plug-in manager: no plug-ins are installed here,
// so no extension point has extensions.
package ru.seltevo.bgbilling.kernel.plugin.client;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;

public class BGPluginManagerClient
	extends BGPluginManagerBase
{
	private static final BGPluginManagerClient manager = new BGPluginManagerClient();

	public static BGPluginManagerClient getManager()
	{
		return manager;
	}
}
