/*
 * Base DAO for one table on one JDBC connection; the subclass's getFromRS turns rows into beans.
 * The table name is resolved once at construction from the base name, the module id and an
 * optional date. listImpl builds a SELECT and keeps the last prepared statement cached, along with
 * the query parts it was built from. getById keeps its own cached statement. recycle, which close
 * also calls, releases both. SQLExceptions are turned into BGException through processException.
 */
package ru.seltevo.common.dao;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

public abstract class AbstractDao<B> extends AbstarctDaoConstant implements AutoCloseable {
    static final private Logger logger = Logger.getLogger(AbstractDao.class);

    /**
     * Allows only word characters, whitespace, commas, hyphens and dots from start to end. An
     * orderBy containing quotes, parentheses, semicolons or similar characters is rejected by
     * listImplPS.
     */
    protected static final Pattern orderByPattern = Pattern.compile("\\A[\\w\\s\\d,_\\-\\.]+\\z");

    /**
     * установленное соединение
     */
    protected final Connection con;
    
    /**
     * идентификатор модуля
     * @deprecated
     */
    @Deprecated
    protected final int mid;

    /**
     * идентификатор модуля
     */
    protected final int moduleId;
    
    /**
     * наименование основной таблицы
     */
    protected final String tableName;

    public AbstractDao(Connection con, int moduleId, String tableName) {
        this(con, moduleId, tableName, null);
    }

    /**
     * With a non-null date the DAO works on a per-month table, whose name ServerUtils builds.
     */
    public AbstractDao(Connection con, int moduleId, String tableName, Date date) {
        this.con = con;
        this.moduleId = moduleId;
        this.mid = moduleId;
        this.tableName = getTableName(tableName, moduleId, date);
    }

    /**
     * There are four cases; a moduleId of 0 or below counts as no module. Example: base "log" with
     * moduleId 3 and no date gives "log_3", and with moduleId 0 it gives "log".
     */
    protected String getTableName(String tableBaseName, int moduleId, Date date) {
        if (moduleId > 0) {
            if (date != null) {
                return ServerUtils.getModuleMonthTableName(tableBaseName, date, moduleId);
            } else {
                return tableBaseName + '_' + moduleId;
            }
        } else {
            if (date != null) {
                return ServerUtils.getMonthTableName(tableBaseName, date);
            } else {
                return tableBaseName;
            }
        }
    }

    /**
     * Always throws, so the return statements after its calls in callers are never reached. The
     * message appends the SQLState and the vendor error code in brackets.
     */
    protected void processException(SQLException e) throws BGException {
        throw new BGException(e.getMessage() + " [" + e.getSQLState() + ", " + e.getErrorCode() + "]", e);
    }
    
    /**
     * Реализация создания модели
     * 
     * @param rs
     * @return
     * @throws SQLException
     */
    protected abstract B getFromRS(ResultSet rs) throws SQLException, BGException;

    protected PreparedStatement listImplPS(String what, String where, String orderBy, int pageIndex, int pageSize) throws SQLException, BGException {
        return listImplPS(what, null, where, orderBy, pageIndex, pageSize);
    }

    /**
     * Builds the clauses in this order: SELECT what FROM table [join] [WHERE where] [ORDER BY
     * orderBy] [LIMIT ?, ?]. The what, join and where strings are inserted as given; only orderBy
     * is checked against orderByPattern.
     */
    protected PreparedStatement listImplPS(String what, String join, String where, String orderBy, int pageIndex, int pageSize) throws SQLException, BGException {
        StringBuilder sql = new StringBuilder();
        sql.append(SQL_SELECT);
        sql.append(what);
        sql.append(SQL_FROM);
        sql.append(tableName);

        if (join != null && join.length() > 0) {
            sql.append(" ").append(join);
        }
        if (where != null && where.length() > 0) {
            sql.append(SQL_WHERE);
            sql.append(where);
        }
        if (orderBy != null && orderBy.length() > 0) {
            if (!orderByPattern.matcher(orderBy).matches()) {
                throw new BGException("Неправильный запрос");
            }
            sql.append(SQL_ORDER);
            sql.append(orderBy);
        }
        // The two LIMIT placeholders are added only when both values are positive. listImpl binds
        // them after the caller's parameters, so they must stay last in the SQL.
        if (pageSize > 0 && pageIndex > 0) {
            sql.append(SQL_LIMIT);
            sql.append("?, ?");
        }
        return con.prepareStatement(sql.toString());
    }

    /**
     * Reads every remaining row through getFromRS and leaves the result set open for the caller to
     * close.
     */
    protected List<B> getListFromRS(ResultSet rs) throws SQLException, BGException {
        List<B> list = new ArrayList<B>();
        while (rs.next()) {
            list.add(getFromRS(rs));
        }
        return list;
    }

    /**
     * Null-aware equality used for cache matching: two nulls are equal, and one null never equals
     * a non-null value.
     */
    protected boolean eq(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    /**
     * Cache for listImpl, holding the last statement and the query parts it was built from. It is
     * reused only when every part matches the next call.
     */
    protected PreparedStatement cachePS;
    protected String cacheWhat, cacheJoin, cacheFilter, cacheOrderBy;
    protected boolean cachePaged;

    protected List<B> listImpl(Page page, String what, String join,
            String where, String orderBy, Object... params) throws BGException, SQLException {
        List<B> result = new ArrayList<B>();
        int pageSize = page != null ? page.getPageSize() : 0;
        int pageIndex = page != null ? page.getPageIndex() : 0;
        // A page index of zero or below turns paging off even when a page size is set, so the
        // statement is built without LIMIT.
        if (pageIndex <= 0) {
            pageSize = 0;
        }

        PreparedStatement ps;
        // Paged and unpaged statements differ in their count of placeholders, so a cached one is
        // reused only when the paging mode matches as well.
        if (cachePS != null &&
                eq(what, cacheWhat) &&
                eq(join, cacheJoin) &&
                eq(where, cacheFilter) &&
                eq(orderBy, cacheOrderBy) &&
                (pageSize > 0 == cachePaged)) {
            ps = cachePS;
        } else {
            // The old statement is closed before it is replaced, so at most one cached list
            // statement is open per DAO.
            if (cachePS != null) {
                cachePS.close();
                cachePS = null;
            }
            ps = listImplPS(what, join, where, orderBy, pageIndex, pageSize);
            cachePS = ps;
            cacheWhat = what;
            cacheFilter = where;
            cacheOrderBy = orderBy;
            cachePaged = pageSize > 0;
            cacheJoin = join;
        }
        // Caller parameters are bound from index 1, in the order the ? marks appear in join and
        // where.
        int paramIndex = 0;
        for (int i = 0; i < params.length; i++) {
            paramIndex++;
            setStatementParam(ps, paramIndex, params[i]);
        }
        if (pageSize > 0) {
            paramIndex++;
            // Offset is (pageIndex - 1) * pageSize. Example: page 3 with size 20 binds LIMIT 40,
            // 20.
            ps.setInt(paramIndex, (pageIndex - 1) * pageSize);
            paramIndex++;
            ps.setInt(paramIndex, pageSize);
        }
        ResultSet rs = ps.executeQuery();
        // The total row count is read only when the select list contains SQL_CALC_FOUND_ROWS. It
        // is fetched on the same connection right after the query and before any rows are read.
        if (page != null && what.contains("SQL_CALC_FOUND_ROWS")) {
            page.setRecordCount(ServerUtils.foundRows(con));
        }
        while (rs.next()) {
            result.add(getFromRS(rs));
        }
        rs.close();
        return result;
    }

    /**
     * Binds a Calendar as its Date from getTime, and logs an error with a stack trace when that
     * happens. Any other value goes to setObject unchanged.
     */
    protected static void setStatementParam(PreparedStatement ps, int paramIndex,
            Object param) throws SQLException {
        if (param instanceof Calendar) {
            logger.error("param #" + paramIndex + " has type Calendar", new BGException());
            param = ((Calendar) param).getTime();
        }
        ps.setObject(paramIndex, param);
    }

    /**
     * Selects all columns with no join.
     */
    protected List<B> listImpl(Page page, String where, String orderBy,
            Object... params) throws BGException, SQLException {
        return listImpl(page, "*", null, where, orderBy, params);
    }

    /**
     * processException always throws, so the empty list is never actually returned.
     */
    protected List<B> list(String where, String orderBy, Object... params)
            throws BGException {
        try {
            return listImpl(new Page(), where, orderBy, params);
        } catch (SQLException e) {
            processException(e);
            return Collections.emptyList();
        }
    }

    protected Result<B> list(Page page, String where, String orderBy,
            Object... params) throws BGException {
        try {
            int pageSize = page != null ? page.getPageSize() : 0;
            int pageIndex = page != null ? page.getPageIndex() : 0;
            // The SQL_CALC_FOUND_ROWS prefix makes listImpl store the total count in page, which
            // Result then carries with the rows.
            List<B> list = listImpl(page, SQL_CALC_FOUND_ROWS + "*", null, where, orderBy, params);
            return new Result<B>(list, page);
        } catch (SQLException e) {
            processException(e);
            return new Result<B>(Collections.<B>emptyList());
        }
    }

    /**
     * Prepares a new statement on each call and closes it through try-with-resources. Returns only
     * the first matching row, or null if none matches.
     */
    protected B get(String where, Object... params) throws BGException {
        try (PreparedStatement ps = con.prepareStatement(
                    SQL_SELECT + "* FROM " + tableName + " WHERE " + where)) {
            for (int i = 0; i < params.length; i++) {
                setStatementParam(ps, i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            B result = null;
            if (rs.next()) {
                result = getFromRS(rs);
            }
            rs.close();
            return result;
        } catch (SQLException e) {
            processException(e);
            return null;
        }
    }

    /**
     * Returns the number of rows deleted, as reported by executeUpdate.
     */
    protected int delete(String where, Object... params) throws BGException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + tableName + " WHERE " + where)) {
            for (int i = 0; i < params.length; i++) {
                setStatementParam(ps, i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            processException(e);
            return 0;
        }
    }

    /**
     * Single-pass iterator over an open result set. iterator() returns this same object, so one
     * instance serves only one for-each loop. The constructor reads the first row ahead, and
     * hasNext reports that look-ahead.
     */
    public final class ResultSetIterator implements Closeable, Iterable<B>, Iterator<B> {
        private final ResultSet resultSet;
        private final Statement statement;
        private boolean hasMore;

        public ResultSetIterator(ResultSet resultSet) throws BGException {
            this(resultSet, null);
        }

        public ResultSetIterator(ResultSet resultSet, Statement statement) throws BGException {
            this.resultSet = resultSet;
            this.statement = statement;
            try {
                // On failure the iterator is marked empty before the error is rethrown as
                // BGException.
                this.hasMore = resultSet.next();
            } catch (SQLException e) {
                hasMore = false;
                throw new BGException(e);
            }
        }

        @Override
        public boolean hasNext() {
            return hasMore;
        }

        @Override
        public B next() {
            try {
                B result = getFromRS(resultSet);
                // The cursor is advanced only after the current row is mapped. Reaching the end
                // closes the resources, so a loop that runs to the end needs no explicit close,
                // but one that stops early does.
                this.hasMore = resultSet.next();
                if (!this.hasMore){
                	close();
                }
                return result;
            } catch (Exception e) {
                this.hasMore = false;
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() {
            try {
                // Closing a JDBC statement closes its result sets too, so the result set is closed
                // on its own only when it belongs to a different statement.
                if (this.statement != null) {
                    this.statement.close();
                    if (this.statement != resultSet.getStatement())
                        resultSet.close();
                } else {
                    resultSet.close();
                }
            } catch (SQLException e) {
                // Errors while closing are logged and not thrown.
                logger.error(e.getMessage(), e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<B> iterator() {
            return this;
        }
    }

    /**
     * Hook for reading by id; by default it uses the cached getById statement.
     */
    protected B getImpl(int id) throws BGException, SQLException {
        return getById(id);
    }

    /**
     * Created lazily on the first getById call, reused afterwards, and released by recycle.
     */
    protected PreparedStatement getByIdPS = null;

    protected B getById(int id) throws BGException, SQLException {
        PreparedStatement ps;
        ps = getByIdPS;
        if (ps == null) {
            // Expects the table to have an integer id column.
            ps = getByIdPS = con.prepareStatement(SQL_SELECT + "* FROM " + tableName + " WHERE id=?");
        }
        // Only the id is rebound on each call; the SQL text is fixed after the first call.
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        B result = null;
        if (rs.next()) {
            result = getFromRS(rs);
        }
        rs.close();
        return result;
    }

    /**
     * Deletes by the id column through delete, which uses a new statement each time.
     */
    protected int deleteImpl(int id) throws BGException, SQLException {
        return delete("id=?", id);
    }

    /**
     * Subclasses write the bean to the table here; update wraps any SQLException into BGException.
     */
    protected abstract void updateImpl(B bean) throws BGException, SQLException;

    public void update(B bean) throws BGException {
        try {
            updateImpl(bean);
        } catch (SQLException e) {
            processException(e);
        }
    }

    /**
     * Освобождение используемых ресуров
     * 
     * @throws BGException
     */
    public void recycle() throws BGException {
        // Clearing the cache fields as well makes the next listImpl call build a new statement.
        try {
            if (getByIdPS != null) {
                getByIdPS.close();
                getByIdPS = null;
            }
            if (cachePS != null) {
                cachePS.close();
                cachePS = null;
                cacheWhat = null;
                cacheJoin = null;
                cacheFilter = null;
                cacheOrderBy = null;
                cachePaged = false;
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Получить строку сортировки
     * 
     * @param orderArray
     * @param fields
     * @return
     */
    public String getSQLOrder(List<String> orderArray, String[] fields) {
        // Here fields is an array of allowed names, and a request key is used as the column name
        // only if it equals one exactly. fields must be non-null whenever an item splits into two
        // parts. Example: ["id:1"] with {"id","name"} gives " ORDER BY id DESC".
        StringBuilder orderSQL = new StringBuilder();
        if (orderArray != null) {
            for (String orderItem : orderArray) {
                String[] orderItems = orderItem.split(":");
                if (orderItems.length == 2) {
                    for (String fieldName : fields) {
                        if (fieldName.equals(orderItems[0])) {

                            if (orderSQL.length() > 0) {
                                orderSQL.append(", ");
                            }
                            orderSQL.append(fieldName);
                            orderSQL.append("0".equals(orderItems[1]) ? "" : " DESC");
                            break;
                        }
                    }
                }
            }
        }
        return orderSQL.length() > 0 ? SQL_ORDER + orderSQL.toString() : "";
    }

    /**
     * Releases the cached statements only; the connection passed to the constructor is not closed
     * here.
     */
    @Override
    public void close() throws BGException {
        recycle();
    }
}
