/*
 * Holds the connections of one unit of work: a master connection, a read connection and one
 * connection per module name, each opened through the abstract factory methods on first request.
 * Commit and rollback act only when autoCommit is off, and they touch the master and module
 * connections but not the read connection. Recycle rolls back, closes every open connection and
 * clears the fields, so the same set can reopen connections lazily afterwards. Nothing here is
 * synchronized.
 */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Набор соединений одного контекста: основное (master), для чтения (slave) и соединения к
 * базам модулей (trash). Соединения открываются при первом запросе; {@link #commit()} и
 * {@link #rollback()} действуют на основное и trash-соединения, {@link #recycle()} закрывает все.
 */
public abstract class ConnectionSet
{
    private static final Logger logger = Logger.getLogger( ConnectionSet.class );

    /**
     * When true, commit and rollback skip every connection.
     */
    protected boolean autoCommit;

    /**
     * May start null; getConnection opens it on demand and recycle sets it back to null.
     */
    private Connection connection;
    /**
     * Closed on its own in recycle only when it is a different object from the master.
     */
    private Connection slaveConnection;
    /**
     * Keyed by module name; each module has at most one connection per set until recycle clears
     * the map.
     */
    private final Map<String, Connection> trashConnections = new HashMap<>();

    protected ConnectionSet( Connection connection, boolean autoCommit )
    {
        this.connection = connection;
        this.autoCommit = autoCommit;
    }

    /**
     * Always builds the pool-backed set; the caller's autoCommit decides whether commit and
     * rollback act.
     */
    public static ConnectionSet newInstance( DefaultServerSetup setup, boolean autoCommit )
    {
        return new PoolConnectionSet( setup, autoCommit );
    }

    /**
     * Called whenever getConnection finds the master null, so a null result is requested again on
     * the next call.
     */
    protected abstract Connection newMasterConnection();

    protected abstract Connection newSlaveConnection();

    /**
     * Called through computeIfAbsent; a null result stores no entry, so the next request for that
     * module calls it again.
     */
    protected abstract Connection newTrashConnection( String module );

    public Connection getConnection()
    {
        if( connection == null )
        {
            connection = newMasterConnection();
        }
        return connection;
    }

    public Connection getSlaveConnection()
    {
        if( slaveConnection == null )
        {
            slaveConnection = newSlaveConnection();
        }
        return slaveConnection;
    }

    public Connection getTrashConnection( String module )
    {
        return trashConnections.computeIfAbsent( module, this::newTrashConnection );
    }

    public void commit()
        throws BGException
    {
        try
        {
            // With autoCommit on, nothing is committed here, module connections included.
            if( !autoCommit )
            {
                if( connection != null )
                {
                    connection.commit();
                }
                // Module connections commit after the master; if one of them fails, the master is
                // already committed and the modules after it are not.
                for( Connection con : trashConnections.values() )
                {
                    con.commit();
                }
            }
        }
        catch( SQLException e )
        {
            // Any SQLException from the commits leaves as a BGException built from it.
            throw new BGException( e );
        }
    }

    public void rollback()
    {
        try
        {
            if( !autoCommit )
            {
                if( connection != null )
                {
                    connection.rollback();
                }
                for( Connection con : trashConnections.values() )
                {
                    con.rollback();
                }
            }
        }
        catch( SQLException e )
        {
            // Failures are only logged, so rollback never throws; a failure on one connection
            // skips the module connections after it.
            logger.error( e.getMessage(), e );
        }
    }

    /**
     * Закрывает все соединения; незафиксированные изменения откатываются.
     */
    public void recycle()
    {
        // Rolls back first so uncommitted work is discarded before any connection is closed.
        rollback();
        // Skips the read connection when it is the master object itself, so that object is closed
        // only once below.
        if( slaveConnection != connection )
        {
            close( slaveConnection );
        }
        close( connection );
        for( Connection con : trashConnections.values() )
        {
            close( con );
        }
        // Clearing the fields makes the getters open fresh connections instead of returning closed
        // ones.
        connection = null;
        slaveConnection = null;
        trashConnections.clear();
    }

    private static void close( Connection con )
    {
        try
        {
            // Null means the connection was never opened; a failed close is logged and the
            // remaining closes still run.
            if( con != null )
            {
                con.close();
            }
        }
        catch( SQLException e )
        {
            logger.error( e.getMessage(), e );
        }
    }
}
