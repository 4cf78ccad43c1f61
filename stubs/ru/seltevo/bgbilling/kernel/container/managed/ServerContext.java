// Stand-in for the billing server's managed thread context (ServerContext): a DefaultContext
// whose commit() commits its ConnectionSet.
package ru.seltevo.bgbilling.kernel.container.managed;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.Commitable;

public class ServerContext extends DefaultContext implements Commitable
{
    public ServerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId )
    {
        super( connectionSet );
    }

    @Override
    public void commit()
        throws BGException
    {
        connectionSet.commit();
    }
}
