/*
 * Loads a module's properties file through the thread's context class loader and exposes its name,
 * version, build number and build time as strings. getVersionInfo tries several resource paths in
 * a fixed order and loads the first one found. If no class loader or file is found, or loading
 * fails, the returned object has no properties and every getter returns "". getVersionString joins
 * the version, build number and build time, or gives "?" when any of them is blank.
 */
package seltevo.billing.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ru.seltevo.common.Utils;

/**
 * Класс для получения информации о модуле системы
 */
public class VersionInfo
{
	private Properties properties;
	
	public void setProperties( Properties properties )
	{
		this.properties = properties;
	}
	
	private String getProperty( String name )
	{
		// A null property set or a missing key both read as "".
		return properties != null ? properties.getProperty( name, "" ) : "";
	}
	
	public String getModuleName()
	{
		return getProperty( "name" );
	}
	
	/**
	 * Возвращает версию
	 */
	public String getVersion()
	{
		return getProperty( "version" );
	}
	
	/**
	 * Возвращает номер билда
	 */
	public String getBuildNumber()
	{
		return getProperty( "build.number" );
	}
	
	/**
	 * Время билда
	 */	
	public String getBuildTime()
	{
		return getProperty( "build.time" );
	}
	
	/**
	 * Создает строку представляющую версию в виде version.build / time, либо "?".
	 */
	public static String formatVersionString( String version, String build, String time )
	{
		// For version "7.1", build "120" and time T, this gives "7.1.120 / T". Any blank part
		// gives "?".
		return Utils.notBlankString( version ) && Utils.notBlankString( build ) && Utils.notBlankString( time ) ?
			String.format( "%s.%s / %s", version, build, time ) : "?";
	}
	
	public String getVersionString()
	{
		return formatVersionString( getVersion(), getBuildNumber(), getBuildTime() );
	}
	
	/**
	 * Поиск файла свойств и возврат обертки
	 */
	public final static VersionInfo getVersionInfo( String moduleName )
	{
		VersionInfo info = new VersionInfo();
		
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Without a context class loader, an empty VersionInfo is returned.
		if( classLoader != null )
		{
			// The properties package path is tried first. For "server" only the kernel path
			// follows. Other names try modules/<name>/<name>.properties, then the module
			// subfolder, then for a dotted name like "a.b" the path
			// "modules/plugins.b/a.b.properties".
			InputStream in = classLoader.getResourceAsStream( "ru/seltevo/bgbilling/properties/" + moduleName + ".properties" );
			if( in == null )
			{
				if( "server".equals( moduleName ))
				{
					in = classLoader.getResourceAsStream( "modules/kernel/server.properties" );
				}
				else
				{
					in = classLoader.getResourceAsStream( "modules/" + moduleName + "/" + moduleName + ".properties" );
					if( in == null )
					{
						in = classLoader.getResourceAsStream( "modules/" + moduleName + "/module/" + moduleName + ".properties" );
						if( in == null )
						{
							int p = moduleName.lastIndexOf( '.' );
							if( p != -1 )
							{
								in = classLoader.getResourceAsStream( "modules/plugins." + moduleName.substring( p + 1 ) + "/" + moduleName + ".properties" );
							}
						}
					}
				}
			}

			if( in != null )
			{
				try
				{
					Properties properties = new Properties();
					properties.load( in );
					info.setProperties( properties );
				}
				catch( IOException e )
				{
					// On a read error the trace is printed and the info is returned without
					// properties. The finally block still closes the stream.
					e.printStackTrace();
				}
				finally
				{
					try
					{
						in.close();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
		}

		return info;
	}
}
