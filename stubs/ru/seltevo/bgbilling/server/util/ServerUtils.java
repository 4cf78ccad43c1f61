// Stand-in for the billing server's utility class (ServerUtils): month table names, FOUND_ROWS()
// and closing a pooled connection.
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ServerUtils
{
    private static final Logger logger = Logger.getLogger( ServerUtils.class );

    /**
     * ("account", May 2024) -> "account_202405".
     */
    public static String getMonthTableName( String table, Date date )
    {
        return table + "_" + new SimpleDateFormat( "yyyyMM" ).format( date );
    }

    /**
     * ("account", May 2024, 5) -> "account_5_202405".
     */
    public static String getModuleMonthTableName( String table, Date date, int moduleId )
    {
        return getMonthTableName( table + "_" + moduleId, date );
    }

    public static int foundRows( Connection con )
        throws SQLException
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
        {
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    public static void closeConnection( Connection con )
    {
        try
        {
            if( con != null )
            {
                con.close();
            }
        }
        catch( SQLException e )
        {
            logger.error( e.getMessage(), e );
        }
    }
}
