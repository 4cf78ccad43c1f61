/*
 * Checks transaction handling against a live database through ConnectionSet and
 * PreparedStatementCache, both built from the global Setup. Work committed on a ConnectionSet
 * survives recycle, while work that is not committed is rolled back. The statement cache reopens
 * its connection after recycle and passes SQL errors through. A connection that is already closed
 * ends in an SQLException whose state is in the connection class. setUp provides an empty sql_test
 * table before each test.
 */
package ru.seltevo.common.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Needs the MariaDB test database on 127.0.0.1 (see DefaultServerSetup stand-in).
 */
public class ConnectionSetTest {

    @Before
    public void setUp() throws SQLException {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement()) {
            // Truncating removes the previous test's rows, so the fixed ids 1, 2 and 3 never
            // collide.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS sql_test (id INT PRIMARY KEY, title VARCHAR(50))");
            st.executeUpdate("TRUNCATE sql_test");
        }
    }

    @Test
    public void commitKeepsAndRecycleRollsBack() throws Exception {
        // Opened with false; committing by hand is what keeps row 1, and the test expects the
        // trash connection to have autocommit off too.
        ConnectionSet set = ConnectionSet.newInstance(Setup.getSetup(), false);
        PreparedStatement ps = set.getConnection().prepareStatement("INSERT INTO sql_test VALUES (?, ?)");
        ps.setInt(1, 1);
        ps.setString(2, "kept");
        ps.executeUpdate();
        set.commit();
        // The same prepared statement is reused after commit; row 2 is never committed.
        ps.setInt(1, 2);
        ps.setString(2, "lost");
        ps.executeUpdate();
        assertFalse(set.getTrashConnection("module").getAutoCommit());
        // Recycling without a commit drops row 2, so a fresh cache sees only the kept row.
        set.recycle();

        PreparedStatementCache cache = new PreparedStatementCache(Setup.getSetup());
        ResultSet rs = cache.execute("SELECT title FROM sql_test ORDER BY id");
        assertTrue(rs.next());
        assertEquals("kept", rs.getString(1));
        assertFalse(rs.next());
    }

    @Test
    public void statementCacheReconnectsAfterRecycleAndRethrowsAfterRetries() throws Exception {
        PreparedStatementCache cache = new PreparedStatementCache(Setup.getSetup());
        // The varargs bind to the placeholders in order: 3, then three.
        cache.update("INSERT INTO sql_test VALUES (?, ?)", 3, "three");
        cache.recycle();
        // After recycle the next call must get a connection again, and row 3 is still readable.
        ResultSet rs = cache.execute("SELECT title FROM sql_test WHERE id=?", 3);
        assertTrue(rs.next());
        assertEquals("three", rs.getString(1));
        try {
            // Inserting id 3 again breaks the primary key. The SQLException comes through with
            // state 23000, the integrity constraint class, instead of being retried away.
            cache.update("INSERT INTO sql_test VALUES (?, ?)", 3, "duplicate");
            fail();
        } catch (SQLException e) {
            assertEquals("23000", e.getSQLState());
        }
        cache.recycle();
    }

    @Test(timeout = 30000)
    public void statementCacheGivesUpOnALostConnection() throws Exception {
        // A pooled connection closed at once, so every use of it fails.
        final Connection lost = Setup.getSetup().getDBConnectionFromPool();
        lost.close();
        // A Setup whose pool always returns the same closed connection, so every reconnect attempt
        // fails again.
        PreparedStatementCache cache = new PreparedStatementCache(new Setup(new HashMap<String, String>()) {
            @Override
            public Connection getDBConnectionFromPool() {
                return lost;
            }
        });
        try {
            cache.execute("SELECT 1");
            fail();
        } catch (SQLException e) {
            // SQLState class 08 is the standard connection exception class; the 30-second timeout
            // above makes endless retrying fail the test.
            assertTrue(e.getSQLState(), e.getSQLState().startsWith("08"));
        }
    }
}
