/*
 * Specialises the base DAO for beans that have an id, adding public read and delete by that id. It
 * also adds combined operations that return a row's previous state while updating or deleting it.
 */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

public abstract class AbstractIdDao<B extends Id> extends AbstractDao<B> {
    public AbstractIdDao(Connection con, int moduleId, String tableName, Date date) {
        super(con, moduleId, tableName, date);
    }

    public AbstractIdDao(Connection con, int moduleId, String tableName) {
        super(con, moduleId, tableName);
    }

    public B get(int id) throws BGException {
        try {
            return getImpl(id);
        } catch (SQLException e) {
            processException(e);
            return null;
        }
    }

    /**
     * Unlike get, this wraps the SQLException straight into BGException without the SQLState and
     * error-code details.
     */
    public int delete(int id) throws BGException {
        try {
            return deleteImpl(id);
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Returns the stored state read before the update runs. It is null when the bean's id is 0 or
     * below or when no row exists.
     */
    public B getAndUpdate(B bean) throws BGException {
        B result = null;
        if (bean.getId() > 0) {
            result = get(bean.getId());
        }
        update(bean);
        return result;
    }

    /**
     * Returns the row as it was before deletion, or null if it was absent; the delete runs in
     * either case.
     */
    public B getAndDelete(int id) throws BGException {
        B bean = get(id);
        delete(id);
        return bean;
    }
}
