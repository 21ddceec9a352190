/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.util;

import com.solvovex.framework.exception.AppException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/** The database clock (sysdate). */
	public static Date getDBDate() throws AppException {
		Sql sql = new Sql();
		sql.setSql("select sysdate dbdate from dual");
		return sql.executeQuery().getDate(0, "dbdate");
	}

	public static String FormatDate(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
