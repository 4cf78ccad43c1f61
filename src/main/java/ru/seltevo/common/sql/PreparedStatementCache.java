/*
 * Keeps one pooled connection plus a map from SQL text to its prepared statement, so repeated
 * queries reuse statements instead of preparing them again. get lazily takes a new connection,
 * emptying the map, whenever the current one is absent or closed. Every execute overload and
 * update binds its parameters by position on the cached statement and runs it inside the same
 * retry loop. That loop calls recycle on each failure, so the next attempt starts from a new
 * connection and new statements. None of the members are synchronized, and the connection and map
 * are plain shared fields.
 */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Кэш преподготовленных запросов.
 * Может быть переиспользован после закрытия соединения.
 * Созданные соединения живут вечно, пока не вызывать {@link #recycle()}.
 */
public class PreparedStatementCache
{
    private final DefaultServerSetup setup;
    /**
     * Null before the first get and after recycle.
     */
    private Connection connection;
    /**
     * Entries are only valid for the current connection; keys are exact query strings, so
     * differently spaced text gets its own statement.
     */
    private final Map<String, PreparedStatement> statements = new HashMap<>( 8 );

    public PreparedStatementCache( DefaultServerSetup setup )
    {
        this.setup = setup;
    }

    public PreparedStatement get( String query )
        throws SQLException
    {
        // Statements from an earlier connection can't be used on a new one, so the map is cleared
        // together with fetching the replacement; isClosed can itself throw, which the callers'
        // retry loops catch.
        if( connection == null || connection.isClosed() ) {
            this.connection = setup.getDBConnectionFromPool();
            statements.clear();
        }

        // A second call with the same text returns the same statement object, so executing it
        // again closes the ResultSet it returned before (JDBC keeps one open result per
        // statement); finish reading a result before running its query again.
        PreparedStatement result = statements.get( query );
        if( result == null ) {
            result = connection.prepareStatement( query );
            statements.put( query, result );
        }

        return result;
    }

    /**
     * Разрываем все созданные ранее соединения и prepared statements.
     * Использовать при ошибках соединения.
     */
    public void recycle()
    {
        // Dropping the reference makes the next get fetch a new pooled connection; the statements
        // are only removed from the map here.
        if( connection != null ) {
            ServerUtils.closeConnection( connection );
            connection = null;
        }
        statements.clear();
    }

    /**
     * Binds two ints to placeholders 1 and 2 and returns the query's ResultSet.
     */
    public ResultSet execute( String query, int parameter1, int parameter2 )
        throws SQLException
    {

        // This retry loop is shared by every execute and update overload. Any SQLException is
        // retried while i < 10, which gives up to 11 attempts before the last error is
        // rethrown, whatever its class.
        for(int i=0;;i++) {

            try {
                // get is inside the try, so failing to obtain a connection or prepare the
                // statement is retried like an execution error.
                PreparedStatement ps = this.get( query );
                ps.setInt( 1, parameter1 );
                ps.setInt( 2, parameter2 );
                return ps.executeQuery();
            } catch(SQLException e) {
                // минимально структурный анализ ошики
                // класс ошибки '08' - что то не так со связью
                this.recycle();
                // Trace: a failure at i=0 recycles, then i=1 calls get, which prepares the
                // statement on a fresh connection; at i=10 the check is false and the exception
                // leaves the method.
                if( 
                    (   e.getSQLState() != null &&
                        e.getSQLState().startsWith( "08" ) && i < 10
                    )
                    || i < 10
                ) {
                    // The next attempt starts at once, without any pause.
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Выполнение запроса на выборку, с контролем ошибок связи с базой и повторами.
     *
     */
    public ResultSet execute( String query, Object... parameters )
        throws SQLException
    {
        // Binds the array in order to placeholders 1..n with setObject, so its length must match
        // the placeholder count; an empty array binds nothing.
        for(int i=0;;i++) {

            try {
                PreparedStatement ps = this.get( query );
                for( int j=0; j<parameters.length; j++) {
                    ps.setObject( j+1, parameters[j] );
                }
                return ps.executeQuery();
            } catch(SQLException e) {
                // минимально структурный анализ ошики
                // класс ошибки '08' - что то не так со связью
                this.recycle();
                if( 
                    (   e.getSQLState() != null &&
                        e.getSQLState().startsWith( "08" ) && i < 10
                    )
                    || i < 10
                ) {
                    continue;
                }
                throw e;
            }
        }
    }

    public ResultSet execute( String query, int parameter )
        throws SQLException
    {
        // Used for a single int argument, since Java prefers an exact fixed-arity match over the
        // Object and varargs overloads.
        for(int i=0;;i++) {
            try {
                PreparedStatement ps = this.get( query );
                ps.setInt( 1, parameter );
                return ps.executeQuery();
            } catch(SQLException e) {
                // Same recovery as the other overloads: recycle first, so the retry does not reuse
                // a statement from the failed connection.
                this.recycle();
                if(
                    (   e.getSQLState() != null &&
                        e.getSQLState().startsWith( "08" ) && i < 10
                    )
                    || i < 10
                ) {
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Binds an int to placeholder 1 and longs to 2 and 3, e.g. an id followed by two numeric
     * bounds.
     */
    public ResultSet execute( String query, int parameter1, long parameter2, long parameter3 )
        throws SQLException
    {

        for(int i=0;;i++) {

            try {
                PreparedStatement ps = this.get( query );
                ps.setInt( 1, parameter1 );
                ps.setLong( 2, parameter2 );
                ps.setLong( 3, parameter3 );
                return ps.executeQuery();
            } catch(SQLException e) {
                // минимально структурный анализ ошики
                // класс ошибки '08' - что то не так со связью
                this.recycle();
                if( 
                    (   e.getSQLState() != null &&
                        e.getSQLState().startsWith( "08" ) && i < 10
                    )
                    || i < 10
                ) {
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * A single non-int argument comes here, not to the varargs overload, because fixed-arity
     * methods are chosen first.
     */
    public ResultSet execute( String query, Object parameter )
        throws SQLException
    {

        for(int i=0;;i++) {

            try {
                PreparedStatement ps = this.get( query );
                ps.setObject( 1, parameter );
                return ps.executeQuery();
            } catch(SQLException e) {
                // минимально структурный анализ ошики
                // класс ошибки '08' - что то не так со связью
                this.recycle();
                if( 
                    (   e.getSQLState() != null &&
                        e.getSQLState().startsWith( "08" ) && i < 10
                    )
                    || i < 10
                ) {
                    continue;
                }
                throw e;
            }
        }
    }
    /**
     * Two non-int arguments come here; two ints go to the int,int overload instead.
     */
    public ResultSet execute( String query, Object parameter1, Object parameter2 )
        throws SQLException
    {

        for(int i=0;;i++) {

            try {
                PreparedStatement ps = this.get( query );
                ps.setObject( 1, parameter1 );
                ps.setObject( 2, parameter2 );
                return ps.executeQuery();
            } catch(SQLException e) {
                // минимально структурный анализ ошики
                // класс ошибки '08' - что то не так со связью
                this.recycle();
                if( 
                    (   e.getSQLState() != null &&
                        e.getSQLState().startsWith( "08" ) && i < 10
                    )
                    || i < 10
                ) {
                    continue;
                }
                throw e;
            }
        }
    }
    /**
     * Three arguments that don't fit the int,long,long overload are bound here with setObject.
     */
    public ResultSet execute( String query, Object parameter1, Object parameter2, Object parameter3 )
        throws SQLException
    {

        for(int i=0;;i++) {

            try {
                PreparedStatement ps = this.get( query );
                ps.setObject( 1, parameter1 );
                ps.setObject( 2, parameter2 );
                ps.setObject( 3, parameter3 );
                return ps.executeQuery();
            } catch(SQLException e) {
                // минимально структурный анализ ошики
                // класс ошибки '08' - что то не так со связью
                this.recycle();
                if( 
                    (   e.getSQLState() != null &&
                        e.getSQLState().startsWith( "08" ) && i < 10
                    )
                    || i < 10
                ) {
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Same binding and retry loop as the varargs execute, but runs executeUpdate and discards the
     * affected-row count, so callers can't see how many rows changed.
     */
    public void update( String query, Object... parameters )
        throws SQLException 
    {

        for(int i=0;;i++) {

            try {
                PreparedStatement ps = this.get( query );
                for( int j=0; j<parameters.length; j++) {
                    ps.setObject( j+1, parameters[j] );
                }
                ps.executeUpdate();
                // Returning from inside the try is the only way the loop ends successfully; every
                // failure goes through recycle.
                return;
            } catch(SQLException e) {
                // минимально структурный анализ ошики
                // класс ошибки '08' - что то не так со связью
                this.recycle();
                if( 
                    (   e.getSQLState() != null &&
                        e.getSQLState().startsWith( "08" ) && i < 10
                    )
                    || i < 10
                ) {
                    continue;
                }
                throw e;
            }
        }
    }
}
