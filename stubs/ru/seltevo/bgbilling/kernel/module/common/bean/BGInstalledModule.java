// Stand-in for the billing server's installed-module bean: its server extensions by extension point.
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.HashMap;
import java.util.Map;

public class BGInstalledModule
{
	private final Map<String, Object> serverExtensionMap = new HashMap<String, Object>();

	public Map<String, Object> getServerExtensionMap()
	{
		return serverExtensionMap;
	}
}
