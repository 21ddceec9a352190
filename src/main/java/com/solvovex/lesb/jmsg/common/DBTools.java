/*
 * Deletes the rows of a named table whose id column equals the given value, and returns the
 * affected row count from Sql.executeUpdate.
 */
package com.solvovex.lesb.jmsg.common;

import com.solvovex.framework.exception.AppException;
import com.solvovex.framework.util.Sql;

public class DBTools {
	public DBTools() {
	}

	public static int deleteTableRows(String tableName, String idColumnName, String idValue) throws AppException {
		Sql sql = new Sql();
		sql.setSql("delete from " + tableName + " where " + idColumnName + " = " + idValue);

		return sql.executeUpdate();
	}
}
