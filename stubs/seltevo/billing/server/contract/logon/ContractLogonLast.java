// Stand-in for the billing server's last web logon of a contract (ContractLogonLast).
package seltevo.billing.server.contract.logon;

import java.util.Date;

public class ContractLogonLast
{
    private final Date dateTime;

    public ContractLogonLast( Date dateTime )
    {
        this.dateTime = dateTime;
    }

    public Date getDateTime()
    {
        return dateTime;
    }
}
