/*
 * Holds SQL keyword fragments that DAO subclasses join into statements. It also has a helper that
 * turns "field:direction" sort requests into an ORDER BY clause, using a map of allowed keys to
 * column names.
 */
package ru.seltevo.common.dao;

import java.util.Map;

public class AbstarctDaoConstant {
	
	protected static final String SQL_INSERT  = "INSERT INTO ";
	protected static final String SQL_SELECT  = "SELECT ";
	protected static final String SQL_DISTINCT  = "DISTINCT ";
	protected static final String SQL_UPDATE  = "UPDATE ";
	protected static final String SQL_DELETE  = "DELETE ";
	protected static final String SQL_VALUES  = " VALUES ";
	protected static final String SQL_WHERE   = " WHERE ";
	protected static final String SQL_ORDER   = " ORDER BY ";
	protected static final String SQL_GROUP   = " GROUP BY ";
	protected static final String SQL_LIMIT   = " LIMIT ";
	protected static final String SQL_FROM    = " FROM ";
	protected static final String SQL_SET     = " SET ";
	protected static final String SQL_IN      = " IN ";
	protected static final String SQL_EQ      = "=?";
	protected static final String SQL_EQCS    = "=?, ";
	protected static final String SQL_CALC_FOUND_ROWS    = "SQL_CALC_FOUND_ROWS ";
	protected static final String SQL_ON_DUPLICATE_KEY_UPDATE = " ON DUPLICATE KEY UPDATE ";

	public static final String ERROR = "error";	

	
	/**
     * Получить строку сортировки
     * 
     * @param orderArray
     * @param fields
     * @return
     */
    public String getSQLOrder(String[] orderArray, Map<String, String> fields) {
        StringBuilder orderSQL = new StringBuilder();
        if (orderArray != null && fields != null) {
            for (String orderItem : orderArray) {
                // Each item must split into exactly two parts. Items with no colon or with extra
                // colons are skipped, and so are keys missing from fields.
                String[] orderItems = orderItem.split(":");
                if (orderItems.length == 2) {

                    // The mapped column name, not the raw request key, is what goes into the SQL.
                    String fieldName = fields.get(orderItems[0]);
                    if (fieldName != null) {
                        if (orderSQL.length() > 0) {
                            orderSQL.append(", ");
                        }
                        orderSQL.append(fieldName);
                        // Direction "0" means ascending and any other value gives DESC. Example:
                        // ["name:0","date:1"] with {name→n, date→d} gives " ORDER BY n, d DESC".
                        orderSQL.append("0".equals(orderItems[1]) ? "" : " DESC");
                    }
                }
            }
        }
        // Returns an empty string when nothing matched, so callers can append the result without
        // checking it.
        return orderSQL.length() > 0 ? SQL_ORDER + orderSQL.toString() : "";
    }

}
