/*
 * Tests the shared id-based DAO base class against a real database table, through a small subclass
 * that maps rows to IdTitle and writes them. Each test takes a pooled connection in setUp, which
 * also creates and empties the table, and tearDown closes that connection. The DAO is opened in
 * try-with-resources inside each test. The first test inserts six rows and then checks paged,
 * filtered and ordered listing, read-then-update, get and delete. The second checks that an ORDER
 * BY text outside the allowed pattern is refused with a BGException.
 */
package ru.seltevo.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

/**
 * Needs the MariaDB test database on 127.0.0.1 (see DefaultServerSetup stand-in).
 */
public class AbstractDaoTest {

    /**
     * Passes the connection, 1 and the base name "dao_test" to the base DAO, and supplies the row
     * mapping and the insert-or-update write for the inherited methods the tests call.
     */
    static class ItemDao extends ru.seltevo.common.model.AbstractIdDao<IdTitle> {
        ItemDao(Connection con) {
            super(con, 1, "dao_test");
        }

        @Override
        protected IdTitle getFromRS(ResultSet rs) throws SQLException {
            // Columns are read by name, so the table must have the id and title columns that setUp
            // creates.
            return new IdTitle(rs.getInt("id"), rs.getString("title"));
        }

        @Override
        protected void updateImpl(IdTitle bean) throws SQLException {
            // A positive id means the row exists and is updated in place. An id of 0, as the test
            // passes, means insert, and the generated id is then written back into the bean.
            if (bean.getId() > 0) {
                try (PreparedStatement ps = con.prepareStatement(SQL_UPDATE + tableName + SQL_SET + "title" + SQL_EQ + SQL_WHERE + "id" + SQL_EQ)) {
                    // Parameter 1 is the title in the SET part and parameter 2 the id in the WHERE
                    // part, in that order.
                    ps.setString(1, bean.getTitle());
                    ps.setInt(2, bean.getId());
                    ps.executeUpdate();
                }
            } else {
                // RETURN_GENERATED_KEYS is required for getGeneratedKeys to yield the
                // AUTO_INCREMENT id of the new row.
                try (PreparedStatement ps = con.prepareStatement(SQL_INSERT + tableName + SQL_SET + "title" + SQL_EQ, Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, bean.getTitle());
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();
                    // Moves to the single generated-key row; reading column 1 before next() would
                    // fail.
                    rs.next();
                    bean.setId(rs.getInt(1));
                }
            }
        }

        Result<IdTitle> find(Page page, String prefix, String orderBy) throws BGException {
            // The prefix is bound as a parameter with "%" appended, so "a" matches a1 to a5 but
            // not b1. orderBy goes to list as text, which checks it as the second test shows.
            return list(page, "title LIKE ?", orderBy, prefix + "%");
        }
    }

    private Connection con;

    @Before
    public void setUp() throws SQLException {
        con = Setup.getSetup().getDBConnectionFromPool();
        try (Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS dao_test_1 (id INT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(50))");
            // TRUNCATE also resets AUTO_INCREMENT, so the inserts below get ids 1 to 6 in order,
            // and the test relies on a2 having id 2.
            st.executeUpdate("TRUNCATE dao_test_1");
        }
    }

    @After
    public void tearDown() throws SQLException {
        con.close();
    }

    @Test
    public void pagedSelectInsertUpdateDelete() throws Exception {
        try (ItemDao dao = new ItemDao(con)) {
            for (String title : Arrays.asList("a1", "a2", "a3", "a4", "a5", "b1")) {
                dao.update(new IdTitle(0, title));
            }
            Page page = new Page();
            page.setPageSize(2);
            page.setPageIndex(2);
            // The five "a" rows sorted by id DESC are a5, a4, a3, a2, a1. With 2 rows per page,
            // page index 2 yields a3 and a2, so page indexes count from 1.
            Result<IdTitle> result = dao.find(page, "a", "id DESC");
            // list writes the total match count, 5, into the page, not the size of the returned
            // page.
            assertEquals(5, page.getRecordCount());
            assertEquals(Arrays.asList("a3", "a2"), Arrays.asList(result.getList().get(0).getTitle(), result.getList().get(1).getTitle()));

            // getAndUpdate returns the row as it was before the write, and the new title is
            // stored.
            IdTitle old = dao.getAndUpdate(new IdTitle(2, "c2"));
            assertEquals("a2", old.getTitle());
            assertEquals("c2", dao.get(2).getTitle());

            // delete returns the number of rows removed, and get of a missing id gives null.
            assertEquals(1, dao.delete(1));
            assertNull(dao.get(1));
            // After id 1 is deleted and id 2 is renamed to c2, only a3, a4 and a5 match. A default
            // Page and a null orderBy are accepted.
            assertEquals(3, dao.find(new Page(), "a", null).getList().size());
        }
    }

    @Test
    public void orderByOutsideThePatternIsRefused() throws Exception {
        try (ItemDao dao = new ItemDao(con)) {
            // The semicolon puts the text outside the allowed ORDER BY pattern. fail() is reached
            // only if no BGException is thrown.
            dao.find(new Page(), "a", "id; DROP TABLE dao_test_1");
            fail();
        } catch (BGException e) {
            assertEquals("Неправильный запрос", e.getMessage());
        }
    }
}
