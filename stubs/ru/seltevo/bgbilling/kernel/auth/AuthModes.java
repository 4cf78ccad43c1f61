// Stand-in for the billing server's authentication modes (AuthModes): no module auth modes are
// configured; a login is the contract title of table contract (stubs/bgbilling/schema.sql).
package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class AuthModes
{
    /**
     * Nothing to reload: the timestamp comes back unchanged.
     */
    public static long loadConfig( Setup setup, long timestamp, Map<Integer, Integer> moduleUserCache )
    {
        return timestamp;
    }

    public static ModuleUser findModuleUserUserByLogin( String login, String moduleId, Map<Integer, Integer> moduleUserCache )
    {
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, pswd FROM contract WHERE title=?" ) )
        {
            ps.setString( 1, login );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new ModuleUser( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) : null;
        }
        catch( SQLException e )
        {
            throw new BGRuntimeException( e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * The password a login by address is checked with.
     */
    public static String passwordless()
    {
        return "";
    }
}
