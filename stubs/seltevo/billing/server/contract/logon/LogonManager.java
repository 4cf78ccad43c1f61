// Stand-in for the billing server's web logon log (LogonManager): tables contract_logon_log and
// contract_logon_last (stubs/bgbilling/schema.sql).
package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public class LogonManager
{
    private final Connection con;

    public LogonManager( Connection con )
    {
        this.con = con;
    }

    public void saveLogonOk( int contractId, String ip, String sessionId, String authType )
        throws SQLException
    {
        update( "INSERT INTO contract_logon_log (cid, dt, ip, session_id, auth_type, ok) VALUES (?, NOW(), ?, ?, ?, 1)", contractId, ip, sessionId, authType );
    }

    public void saveLogonError( int contractId, String ip, HttpServletRequest request )
        throws SQLException
    {
        update( "INSERT INTO contract_logon_log (cid, dt, ip, session_id, ok) VALUES (?, NOW(), ?, ?, 0)", contractId, ip, request.getSession().getId() );
    }

    public ContractLogonLast getContractLogonLast( int contractId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT dt FROM contract_logon_last WHERE cid=?" ) )
        {
            ps.setInt( 1, contractId );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new ContractLogonLast( rs.getTimestamp( 1 ) ) : null;
        }
    }

    /**
     * Deletes records older than days, keeping the newest limit.
     */
    public void clearLogonOkLog( int contractId, int limit, int days )
        throws SQLException
    {
        clear( 1, contractId, limit, days );
    }

    public void clearLogonErrorLog( int contractId, int limit, int days )
        throws SQLException
    {
        clear( 0, contractId, limit, days );
    }

    /**
     * add &lt; 0: a successful logon resets the error count; otherwise add is added to it.
     */
    public void updateContractLogonLast( int contractId, int add, String ip )
        throws SQLException
    {
        update( "INSERT INTO contract_logon_last (cid, dt, ip, errors) VALUES (?, NOW(), ?, GREATEST(?, 0)) "
                + "ON DUPLICATE KEY UPDATE dt=NOW(), ip=VALUES(ip), errors=IF(? < 0, 0, errors + ?)", contractId, ip, add, add, add );
    }

    private void clear( int ok, int contractId, int limit, int days )
        throws SQLException
    {
        update( "DELETE FROM contract_logon_log WHERE ok=? AND cid=? AND dt < DATE_SUB(NOW(), INTERVAL ? DAY) AND id < "
                + "(SELECT id FROM (SELECT id FROM contract_logon_log WHERE ok=? AND cid=? ORDER BY id DESC LIMIT 1 OFFSET ?) t)",
                ok, contractId, days, ok, contractId, limit - 1 );
    }

    private void update( String sql, Object... params )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( sql ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            ps.executeUpdate();
        }
    }
}
