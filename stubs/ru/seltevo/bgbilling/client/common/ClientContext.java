// Stand-in for the billing client application's context of the open module: outside the client
// there is none, so get() returns null.
package ru.seltevo.bgbilling.client.common;

public class ClientContext
{
	public static ClientContext get()
	{
		return null;
	}

	public String getModule()
	{
		return null;
	}
}
