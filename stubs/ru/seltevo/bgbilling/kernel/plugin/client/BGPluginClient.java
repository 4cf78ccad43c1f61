// Stand-in for the billing client application's plug-in: without its resource bundle a resource
// string is its key.
package ru.seltevo.bgbilling.kernel.plugin.client;

public class BGPluginClient
{
	public String getResourceString( String key )
	{
		return key;
	}
}
