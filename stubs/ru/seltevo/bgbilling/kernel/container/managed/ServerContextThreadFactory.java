// Stand-in for the billing server's context factory (ServerContextThreadFactory): a new
// ServerContext over a fresh ConnectionSet (autoCommit off) for each thread.
package ru.seltevo.bgbilling.kernel.container.managed;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContextFactory;

public class ServerContextThreadFactory implements ThreadContextFactory<ServerContext>
{
    private final Setup setup;
    private final int moduleId;

    public ServerContextThreadFactory( Setup setup, int moduleId, String name, Object parent )
    {
        this.setup = setup;
        this.moduleId = moduleId;
    }

    @Override
    public ServerContext newThreadContext()
    {
        return new ServerContext( setup, ConnectionSet.newInstance( setup, false ), moduleId, 0 );
    }
}
