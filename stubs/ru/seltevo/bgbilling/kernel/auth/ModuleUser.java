// Stand-in for the billing server's web-cabinet user (ModuleUser): a contract with its password.
package ru.seltevo.bgbilling.kernel.auth;

public class ModuleUser
{
    private final int contractId;
    private final String contractTitle;
    private final String password;

    public ModuleUser( int contractId, String contractTitle, String password )
    {
        this.contractId = contractId;
        this.contractTitle = contractTitle;
        this.password = password;
    }

    public int getContractId()
    {
        return contractId;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public String getPassword()
    {
        return password;
    }

    @Override
    public String toString()
    {
        return "contractId=" + contractId + "; title=" + contractTitle;
    }
}
