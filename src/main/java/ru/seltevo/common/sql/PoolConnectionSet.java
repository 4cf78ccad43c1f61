/*
 * Connection set whose master, slave and trash connections are all taken from the pools of a
 * DefaultServerSetup. It overrides the three factory methods of ConnectionSet. The set's
 * autoCommit mode is passed to the master pool and forced onto trash connections, and the slave is
 * requested with the current master connection.
 */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Реализация набора соединений {@link ConnectionSet} на основе пула соединений. <br>
 */

final class PoolConnectionSet
    extends ConnectionSet
{
    private static final Logger logger = Logger.getLogger( PoolConnectionSet.class );
    
    private final DefaultServerSetup setup;
    
    public PoolConnectionSet( DefaultServerSetup setup, boolean autoCommit )
    {
        // A null connection means the set starts without a ready master connection.
        this( setup, null, autoCommit );
    }
    
    public PoolConnectionSet( DefaultServerSetup setup, Connection connection, boolean autoCommit )
    {
        super( connection, autoCommit );
        this.setup = setup;
        // Assigned again after super so the inherited autoCommit field that the factory methods
        // read holds this value.
        this.autoCommit = autoCommit;
    }
    
    @Override
    protected Connection newMasterConnection()
    {
        return setup.getDBConnectionFromPool( autoCommit );
    }

    @Override
    protected Connection newSlaveConnection()
    {
        // getConnection() is the base class's current connection, and the slave pool receives it
        // as an argument.
        return setup.getDBSlaveConnectionFromPool( getConnection() );
    }
    
    @Override
    protected Connection newTrashConnection( String module )
    {
        Connection trashConnection = setup.getDBTrashConnectionFromPool( module, -1 );
        // учитываем autoCommit
        try {
            // The mode is only changed when it differs, and a null from the pool is passed through
            // untouched; a failure to switch is logged and the connection is still returned.
            if( trashConnection != null && trashConnection.getAutoCommit() != autoCommit ) {
                trashConnection.setAutoCommit( autoCommit );
            }
        } catch( SQLException e ) {
            logger.error( e.getMessage(), e );
        }
        return trashConnection;
    }

    
}
