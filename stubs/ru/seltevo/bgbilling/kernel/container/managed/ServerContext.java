// Stand-in for the billing server's managed thread context (ServerContext): a DefaultContext
// whose commit() commits its ConnectionSet and whose recycle() rolls back what a failed task left uncommitted.
package ru.seltevo.bgbilling.kernel.container.managed;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.common.worker.Recyclable;

public class ServerContext extends DefaultContext implements Commitable, Recyclable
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

    @Override
    public void recycle()
    {
        connectionSet.rollback();
    }
}
