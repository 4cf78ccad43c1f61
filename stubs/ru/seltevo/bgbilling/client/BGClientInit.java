// Stand-in for the billing client application's start-up class (only the OS check the controls call).
package ru.seltevo.bgbilling.client;

public class BGClientInit
{
	public static boolean isMacOs()
	{
		return System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" );
	}
}
