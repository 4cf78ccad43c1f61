// Stand-in for the billing server's event of a contract's web-cabinet login (ContractWebLoginEvent).
package ru.seltevo.bgbilling.kernel.event.events;

import javax.servlet.http.HttpServletRequest;

public class ContractWebLoginEvent
{
    private final String ip;
    private final int contractId;

    public ContractWebLoginEvent( HttpServletRequest request, int contractId )
    {
        this.ip = request.getRemoteAddr();
        this.contractId = contractId;
    }

    @Override
    public String toString()
    {
        return "ContractWebLoginEvent contractId=" + contractId + "; ip=" + ip;
    }
}
