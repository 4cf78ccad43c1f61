// Stand-in for the billing server's global settings (Setup): one instance over the JVM's system
// properties (see DefaultServerSetup for the database keys).
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class Setup extends DefaultServerSetup
{
    private static Setup setup;

    public Setup( Map<String, String> data )
    {
        super( data );
    }

    public static synchronized Setup getSetup()
    {
        if( setup == null )
        {
            Map<String, String> data = new HashMap<>();
            for( String name : System.getProperties().stringPropertyNames() )
            {
                data.put( name, System.getProperty( name ) );
            }
            setup = new Setup( data );
        }
        return setup;
    }

    public Connection getDBSlaveConnectionFromPool()
    {
        String url = get( "db.slave.url", null );
        return url != null ? connect( url, true ) : getDBConnectionFromPool();
    }
}
