// Stand-in for the billing server's contract bean (Contract): a row of table contract
// (stubs/bgbilling/schema.sql).
package seltevo.billing.server.contract.bean;

import java.util.Date;

public class Contract
{
    private final int id;
    private final int superId;
    private final int status;
    private final Date dateTo;

    public Contract( int id, int superId, int status, Date dateTo )
    {
        this.id = id;
        this.superId = superId;
        this.status = status;
        this.dateTo = dateTo;
    }

    public int getId()
    {
        return id;
    }

    public int getSuperId()
    {
        return superId;
    }

    public int getStatus()
    {
        return status;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public boolean isIndepend()
    {
        return superId == 0;
    }

    public boolean isSuper()
    {
        return superId == -1;
    }
}
