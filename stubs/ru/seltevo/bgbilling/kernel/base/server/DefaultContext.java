// Stand-in for the billing server's thread context (DefaultContext): holds the thread's
// ConnectionSet and closes its connections on destroy().
package ru.seltevo.bgbilling.kernel.base.server;

import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class DefaultContext extends ThreadContext
{
    protected final ConnectionSet connectionSet;

    public DefaultContext( ConnectionSet connectionSet )
    {
        this.connectionSet = connectionSet;
    }

    public ConnectionSet getConnectionSet()
    {
        return connectionSet;
    }

    @Override
    public void destroy()
    {
        connectionSet.recycle();
    }
}
