// Stand-in for the billing server's one-time password store (PasswordManager): table
// contract_password_once.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PasswordManager
{
    private final Connection con;

    public PasswordManager( Connection con )
    {
        this.con = con;
    }

    public String findContractTitle( String token )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM contract_password_once WHERE token=?" ) )
        {
            ps.setString( 1, token );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString( 1 ) : null;
        }
    }

    public void deleteContractTitle( String token )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_password_once WHERE token=?" ) )
        {
            ps.setString( 1, token );
            ps.executeUpdate();
        }
    }
}
