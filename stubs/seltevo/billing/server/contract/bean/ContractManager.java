// Stand-in for the billing server's contract manager (ContractManager): reads table contract.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGRuntimeException;

public class ContractManager
{
    private static final String SELECT = "SELECT id, super_id, status, date2 FROM contract WHERE ";

    private final Connection con;

    public ContractManager( Connection con )
    {
        this.con = con;
    }

    public Contract getContractById( int id )
    {
        List<Contract> list = select( SELECT + "id=?", id );
        return list.isEmpty() ? null : list.get( 0 );
    }

    public List<Contract> getSubContracts( int superId )
    {
        return select( SELECT + "super_id=? ORDER BY id", superId );
    }

    private List<Contract> select( String sql, int param )
    {
        try( PreparedStatement ps = con.prepareStatement( sql ) )
        {
            ps.setInt( 1, param );
            ResultSet rs = ps.executeQuery();
            List<Contract> result = new ArrayList<>();
            while( rs.next() )
            {
                result.add( new Contract( rs.getInt( 1 ), rs.getInt( 2 ), rs.getInt( 3 ), rs.getDate( 4 ) ) );
            }
            return result;
        }
        catch( SQLException e )
        {
            throw new BGRuntimeException( e );
        }
    }
}
