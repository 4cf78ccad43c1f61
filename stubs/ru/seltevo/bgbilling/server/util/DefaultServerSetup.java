// Stand-in for the billing server's settings and connection pool (DefaultServerSetup): settings from a
// map; each "pool" call opens a real JDBC connection from the keys db.url, db.user, db.pswd
// (default: MariaDB bgbilling on 127.0.0.1, user bill/bill), db.slave.url and db.trash.url.
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.ParameterMap;

public class DefaultServerSetup extends ParameterMap
{
    protected final Map<String, String> data;

    public DefaultServerSetup( Map<String, String> data )
    {
        this.data = data;
    }

    @Override
    public String get( String name, String defaultValue )
    {
        String value = data.get( name );
        return value != null ? value : defaultValue;
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet()
    {
        return data.entrySet();
    }

    @Override
    protected void extract( Map<String, String> result )
    {
        result.putAll( data );
    }

    protected Connection connect( String url, boolean autoCommit )
    {
        try
        {
            Connection con = DriverManager.getConnection( url, get( "db.user", "bill" ), get( "db.pswd", "bill" ) );
            con.setAutoCommit( autoCommit );
            return con;
        }
        catch( SQLException e )
        {
            throw new BGRuntimeException( e );
        }
    }

    public Connection getDBConnectionFromPool()
    {
        return getDBConnectionFromPool( true );
    }

    public Connection getDBConnectionFromPool( boolean autoCommit )
    {
        return connect( get( "db.url", "jdbc:mariadb://127.0.0.1:3306/bgbilling" ), autoCommit );
    }

    /**
     * Without db.slave.url the master connection itself serves reads.
     */
    public Connection getDBSlaveConnectionFromPool( Connection master )
    {
        String url = get( "db.slave.url", null );
        return url != null ? connect( url, true ) : master;
    }

    public Connection getDBTrashConnectionFromPool( String module, int timeout )
    {
        return connect( get( "db.trash.url", get( "db.url", "jdbc:mariadb://127.0.0.1:3306/bgbilling" ) ), true );
    }
}
